package com.sysavio.workflow.resourcemanager;

/**
 * The exception being thrown when data related operations fail.
 * 
 */
public class DataOperationException extends ResourceManagementException {

	private static final long serialVersionUID = -825231698444685567L;

	/**
	 * Instantiates a new data operation exception.
	 */
	public DataOperationException() {
		initializeErrorCode();
	}

	/**
	 * Instantiates a new data operation exception.
	 * 
	 * @param message
	 *            the message.
	 * @param cause
	 *            the cause.
	 */
	public DataOperationException(String message, Throwable cause) {
		super(message, cause);
		initializeErrorCode();
	}

	/**
	 * Instantiates a new data operation exception.
	 * 
	 * @param message
	 *            the message.
	 */
	public DataOperationException(String message) {
		super(message);
		initializeErrorCode();
	}

	/**
	 * Instantiates a new data operation exception.
	 * 
	 * @param cause
	 *            the cause.
	 */
	public DataOperationException(Throwable cause) {
		super(cause);
		initializeErrorCode();
	}

	/**
	 * Every constructor ends here after its super call, so each instance carries "DO-100",
	 * replacing anything the superclass set. No constructor accepts another code.
	 */
	private void initializeErrorCode() {
		setErrorCode("DO-100");
	}
}
