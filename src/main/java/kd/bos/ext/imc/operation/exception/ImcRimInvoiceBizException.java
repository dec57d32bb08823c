/*
 * A checked exception holding only a message, so callers must declare or catch it.
 */
package kd.bos.ext.imc.operation.exception;

/**
 * 发票云服务返回失败时的业务异常
 */
public class ImcRimInvoiceBizException extends Exception {

	private static final long serialVersionUID = 1L;

	public ImcRimInvoiceBizException(String message) {
		super(message);
	}
}
