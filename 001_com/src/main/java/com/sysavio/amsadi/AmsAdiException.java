/*
 * Checked exception whose getMessage returns only text given to a constructor; one built with no
 * arguments or from a cause alone reports null, even if the cause has a message.
 */
package com.sysavio.amsadi;

public class AmsAdiException extends Exception {

	private static final long serialVersionUID = -3881523623841232275L;
	private String message = null;

	public AmsAdiException() {
		super();
	}

	public AmsAdiException(final String message, final Throwable cause) {
		super(message, cause);
		this.message = message;
		
	}

	public AmsAdiException(final String message) {
		super(message);
		this.message = message;
	}

	public AmsAdiException(final Throwable cause) {
		super(cause);
	}
	
	@Override
	public String getMessage() {
		return message;
	}

}
