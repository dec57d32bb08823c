/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.exception;

/**
 * 业务异常，消息直接展示给用户。
 */
public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage(), cause);
    }
}
