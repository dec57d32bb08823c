/* Stand-in for the invoice cloud (发票云) service, not the product's code. */
package kd.imc.bds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 影像服务：按单据 id 保存单据的影像（封面、附件列表），可删除整个影像或只删附件。
 */
public class YXZSService {
    private static final Map<String, Map<String, Object>> IMAGES = new ConcurrentHashMap<>();

    public static Map<String, Object> saveImage(Map<String, Object> param) {
        if (StringUtils.isBlank(param.get("billId"))) {
            return answer("1001", "单据id为空");
        }
        if (StringUtils.isBlank(param.get("billImageNo"))) {
            return answer("1002", "影像编号为空");
        }
        String billId = param.get("billId").toString();
        List<Object> attachList = new ArrayList<>((Collection<?>) param.get("attachList"));
        Map<String, Object> image = IMAGES.get(billId);
        if (image != null && "1".equals(String.valueOf(param.get("appendAttachOnly")))) {
            getAttachList(image).addAll(attachList);
        } else {
            image = new HashMap<>(param);
            image.put("attachList", attachList);
            IMAGES.put(billId, image);
        }
        return answer("0000", "保存成功");
    }

    public static Map<String, Object> deleteImage(Map<String, Object> param) {
        if (StringUtils.isBlank(param.get("billId"))) {
            return answer("1001", "单据id为空");
        }
        String billId = param.get("billId").toString();
        if ("1".equals(String.valueOf(param.get("deleteAttachmentOnly")))) {
            Map<String, Object> image = IMAGES.get(billId);
            Collection<?> files = (Collection<?>) param.get("attachmentFile");
            if (image != null) {
                getAttachList(image).removeIf(attach -> files.contains(((Map<?, ?>) attach).get("filePath")));
            }
        } else {
            IMAGES.remove(billId);
        }
        return answer("0000", "删除成功");
    }

    /** 单据保存的影像，没有时为 null */
    public static Map<String, Object> getImage(String billId) {
        return IMAGES.get(billId);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> getAttachList(Map<String, Object> image) {
        return (List<Object>) image.get("attachList");
    }

    private static Map<String, Object> answer(String errcode, String description) {
        Map<String, Object> result = new HashMap<>();
        result.put("errcode", errcode);
        result.put("description", description);
        return result;
    }
}
