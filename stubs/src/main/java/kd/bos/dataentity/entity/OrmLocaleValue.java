/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.dataentity.entity;

/**
 * 多语言字段的值。
 */
public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;
}
