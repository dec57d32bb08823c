/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.form;

public enum ShowType {
    Modal
}
