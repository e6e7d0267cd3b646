package com.sysavio.workflow.resourcemanager;

/**
 * The exception being thrown when action fails.
 * 
 */
public class ActionException extends ResourceManagementException {

	private static final long serialVersionUID = 4964560263547208158L;

	/**
	 * Instantiates a new action exception.
	 */
	public ActionException() {

	}

	/**
	 * Instantiates a new action exception.
	 * 
	 * @param message
	 *            the message.
	 * @param errorCode
	 *            the error code.
	 */
	public ActionException(String message, String errorCode) {
		super(message);
		// errorCode is the inherited field, set directly to the caller's code. The no-arg and
		// cause-only constructors leave it as the superclass sets it.
		this.errorCode = errorCode;
	}

	/**
	 * Instantiates a new action exception.
	 * 
	 * @param message
	 *            the message.
	 * @param errorCode
	 *            the error code.
	 * @param cause
	 *            the cause.
	 */
	public ActionException(String message, String errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	/**
	 * Instantiates a new action exception.
	 * 
	 * @param cause
	 *            the cause.
	 */
	public ActionException(Throwable cause) {
		super(cause);
	}
}
