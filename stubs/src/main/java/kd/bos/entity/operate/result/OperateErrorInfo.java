/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {
    private final String errorCode;
    private final ErrorLevel level;
    private final Object pkValue;
    private String message;
    private String title;

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        this.errorCode = errorCode;
        this.level = level;
        this.pkValue = pkValue;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return level + "[" + errorCode + "] " + title + " " + pkValue + ": " + message;
    }
}
