/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * 加载数据前，插件在此补充需要加载的字段。
 */
public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
