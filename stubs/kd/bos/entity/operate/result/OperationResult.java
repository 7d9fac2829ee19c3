/*
 * Stand-in for the platform's result of an operation.
 */
package kd.bos.entity.operate.result;

public class OperationResult {

	private final String message;

	/**
	 * A null message means the operation succeeded.
	 */
	public OperationResult(String message) {
		this.message = message;
	}

	public boolean isSuccess() {
		return message == null;
	}

	public String getMessage() {
		return message;
	}
}
