/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
