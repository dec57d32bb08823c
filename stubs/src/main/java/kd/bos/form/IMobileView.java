/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.form;

/**
 * 移动端视图。
 */
public interface IMobileView extends IFormView {
}
