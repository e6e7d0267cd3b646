/*
 * Unchecked exception for the workflow driver; each constructor passes its message and cause
 * straight to RuntimeException.
 */
package com.sysavio.workflow.driver;

public class DriverRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 9007762056127749718L;

	public DriverRuntimeException() {
	}
	
	/**
	 * The parameter named String is the detail message.
	 */
	public DriverRuntimeException(String String) {
		super(String);
	}
	
	public DriverRuntimeException(String message, Throwable exception) {
		super(message, exception);
	}
	
	public DriverRuntimeException(Throwable exception) {
		super(exception);
	}
}
