package com.sysavio.workflow.sanmanager;

/**
 * An exception occurred performing a normal SAN management operation.
 * 
 */
public class SANManagementException extends Exception {

	/**
	 * Keep this value fixed so serialized instances stay readable across builds; changing it makes
	 * older serialized copies fail to deserialize.
	 */
	private static final long serialVersionUID = 4246754665698178166L;

	/**
	 * Creates an new instance.
	 */
	public SANManagementException() {
	}

	/**
	 * Creates an new instance with the given detail message.
	 * 
	 * @param message
	 *            The detail message.
	 */
	public SANManagementException(String message) {
		super(message);
	}

	/**
	 * Creates an new instance with the given detail message and underlying
	 * cause.
	 * 
	 * @param message
	 *            The detail message.
	 * @param cause
	 *            The underlying cause.
	 */
	public SANManagementException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates an new instance with the given underlying cause.
	 * 
	 * @param cause
	 *            The underlying cause.
	 */
	public SANManagementException(Throwable cause) {
		// Throwable fills the detail message from cause.toString() when the cause is not null.
		super(cause);
	}
}
