/*
 * A checked exception for user validation failures whose message is held in its own field and can
 * be replaced after construction.
 */
package com.sysavio.neptune.usermgmt.service;

/**
 * Exception thrown by user management validation
 *
 */
public class UserValidationException extends Exception
{
	private static final long serialVersionUID = -2374450518055526625L;

	private String message = null;
	
	public UserValidationException() {
		super();
	}

	public UserValidationException(String message, Throwable cause) {
		super(message, cause);
		this.message = message;
	}

	public UserValidationException(String message) {
		super(message);
		this.message = message;
	}

	public UserValidationException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Overrides Throwable's message, so the cause-only and no-argument constructors yield null
	 * here.
	 */
	public String getMessage(){
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}


}
