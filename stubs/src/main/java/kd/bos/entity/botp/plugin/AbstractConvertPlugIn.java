/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

/**
 * 单据转换插件基类，平台在下推转换后调用 afterConvert。
 */
public abstract class AbstractConvertPlugIn {
    public void afterConvert(AfterConvertEventArgs e) {
    }
}
