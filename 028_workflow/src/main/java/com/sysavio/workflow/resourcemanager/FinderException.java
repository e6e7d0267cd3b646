package com.sysavio.workflow.resourcemanager;

/**
 * The exception being thrown when finder operations fail.
 * 
 */
public class FinderException extends ResourceManagementException {

	private static final long serialVersionUID = 4964560263547208158L;

	/**
	 * Instantiates a new finder exception.
	 */
	public FinderException() {
		initializeErrorCode();
	}

	/**
	 * Instantiates a new finder exception.
	 * 
	 * @param message
	 *            the message.
	 */
	public FinderException(String message) {
		super(message);
		initializeErrorCode();
	}

	/**
	 * Instantiates a new finder exception.
	 * 
	 * @param message
	 *            the message.
	 * @param cause
	 *            the cause.
	 */
	public FinderException(String message, Throwable cause) {
		super(message, cause);
		initializeErrorCode();
	}

	/**
	 * Instantiates a new finder exception.
	 * 
	 * @param cause
	 *            the cause.
	 */
	public FinderException(Throwable cause) {
		super(cause);
		initializeErrorCode();
	}

	/**
	 * All four constructors call this after super, so every instance carries "FE-100", replacing
	 * any code the superclass set.
	 */
	private void initializeErrorCode() {
		setErrorCode("FE-100");
	}
}
