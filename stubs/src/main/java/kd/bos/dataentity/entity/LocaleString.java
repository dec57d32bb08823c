/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * 多语言文本：语言 -> 文本，取值以 zh_CN 为先。
 */
public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString localeString = new LocaleString();
        localeString.putAll(map);
        return localeString;
    }

    public String getLocaleValue() {
        String value = get("zh_CN");
        if (value == null && !isEmpty()) {
            value = values().iterator().next();
        }
        return value;
    }
}
