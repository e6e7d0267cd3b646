/*
 * Checked exception whose reported message comes only from constructors given a message string.
 */
package com.sysavio.amsadi;

public class AmsAdiException extends Exception {
	
	private String message = null;
	
	public AmsAdiException() {
		
	}

	public AmsAdiException(String message, Throwable cause) {
		super(message, cause);
		this.message = message;
	}

	public AmsAdiException(String message) {
		super(message);
		this.message = message;
	}

	public AmsAdiException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Returns null after the no-argument or cause-only constructors, hiding the cause text that
	 * Throwable would otherwise report.
	 */
	@Override
	public String getMessage() {
		return this.message;
	}
}
