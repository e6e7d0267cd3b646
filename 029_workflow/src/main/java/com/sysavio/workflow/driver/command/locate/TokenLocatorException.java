/*
 * Checked exception declared by ITokenLocatorStrategy.locate, so any caller looking up a token for
 * a message must catch or declare it.
 */
package com.sysavio.workflow.driver.command.locate;

public class TokenLocatorException extends Exception {

	private static final long serialVersionUID = 5711725749651130012L;
	
	public TokenLocatorException() {
		
	}
	
	public TokenLocatorException(String message) {
		super(message);
	}
	
	public TokenLocatorException(String message, Throwable exception) {
		super(message, exception);
	}
	
	public TokenLocatorException(Throwable exception) {
		super(exception);
	}

}
