/*
 * Stand-in for the platform's business exception, whose message is that of its error code.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDBizException(ErrorCode errorCode) {
		super(errorCode.getMessage());
	}
}
