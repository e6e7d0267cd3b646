/*
 * Signals that a new password equals the current one; it carries no message.
 */
package com.evtario.security;

public class IdenticalPasswordException extends Exception {

	public IdenticalPasswordException() {
		super();
	}

}
