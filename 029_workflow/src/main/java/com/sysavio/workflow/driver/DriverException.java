package com.sysavio.workflow.driver;

/**
 * Checked exception for driver failures (templates, variables, process lifecycle), which callers
 * have to declare or handle.
 */
public class DriverException extends Exception {

	private static final long serialVersionUID = -2873912034517708119L;

	public DriverException() {
	}

	public DriverException(String message) {
		super(message);
	}

	public DriverException(String message, Throwable exception) {
		super(message, exception);
	}

	public DriverException(Throwable exception) {
		super(exception);
	}
}
