/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 附件面板：按表单、单据（文本比较）与面板标识存放附件（uid、name、type、url、relativeUrl）。
 */
public class AttachmentServiceHelper {
    private static final Map<String, List<Map<String, Object>>> ATTACHMENTS = new ConcurrentHashMap<>();

    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        ATTACHMENTS.computeIfAbsent(key(formId, pkId, attachKey), k -> new ArrayList<>()).addAll(attachments);
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        return new ArrayList<>(ATTACHMENTS.getOrDefault(key(formId, pkId, attachKey), new ArrayList<>()));
    }

    /** includeTemp：替身中没有临时附件，与不含临时附件相同 */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey, boolean includeTemp) {
        return getAttachments(formId, pkId, attachKey);
    }

    private static String key(String formId, Object pkId, String attachKey) {
        return formId + "|" + pkId + "|" + attachKey;
    }
}
