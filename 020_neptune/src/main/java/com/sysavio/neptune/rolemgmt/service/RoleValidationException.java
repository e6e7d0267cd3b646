/*
 * A checked exception for role create, update and delete failures that keeps its own copy of the
 * message, separate from the one Throwable stores.
 */
package com.sysavio.neptune.rolemgmt.service;

/**
 * Exception thrown by role manager's create, update, delete functions
 *
 */
public class RoleValidationException extends Exception
{
	private static final long serialVersionUID = -2374450518055526625L;

	private String message = null;
	
	public RoleValidationException() {
		super();
	}

	public RoleValidationException(String message, Throwable cause) {
		super(message, cause);
		this.message = message;
	}

	public RoleValidationException(String message) {
		super(message);
		this.message = message;
	}

	public RoleValidationException(Throwable cause) {
		super(cause);
	}

	/**
	 * Returns the local field, not Throwable's message, so after the no-argument or cause-only
	 * constructor this is null unless setMessage is called.
	 */
	public String getMessage(){
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
