/*
 * Unchecked exception thrown by CustomToken when a lifecycle call finds the token or its process
 * in a status that call does not accept.
 */
package com.sysavio.workflow.core;

public class InvalidProcessStateException extends RuntimeException {

	private static final long serialVersionUID = 7336308366333809082L;

	public InvalidProcessStateException() {
		super();
	}
	
	public InvalidProcessStateException(String message) {
		super(message);
	}
	
	public InvalidProcessStateException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public InvalidProcessStateException(Throwable cause) {
		super(cause);
	}
}
