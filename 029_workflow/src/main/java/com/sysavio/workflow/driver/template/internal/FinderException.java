package com.sysavio.workflow.driver.template.internal;

import com.sysavio.workflow.driver.DriverException;

/**
 * Thrown when a template, or a version of it, that a call names cannot be found.
 */
public class FinderException extends DriverException {

	private static final long serialVersionUID = 5284430965237771953L;

	public FinderException() {
	}

	public FinderException(String message) {
		super(message);
	}

	public FinderException(String message, Throwable exception) {
		super(message, exception);
	}

	public FinderException(Throwable exception) {
		super(exception);
	}
}
