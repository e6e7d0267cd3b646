package com.sysavio.workflow.auth;

/**
 * Thrown when the credentials of a principal cannot be built.
 */
public class CredentialException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CredentialException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
