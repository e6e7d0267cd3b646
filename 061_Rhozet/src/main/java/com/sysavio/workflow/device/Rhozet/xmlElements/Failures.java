package com.sysavio.workflow.device.Rhozet.xmlElements;

/**
 * Errors and warnings both stay null until filled in; there are no setters here.
 */
public class Failures
{
	private Errors Errors = null;
	private Errors Warnings = null;

	/**
	 * @return the errors
	 */
	public Errors getErrors()
	{
		return Errors;
	}

	/**
	 * @return the warnings
	 */
	public Errors getWarnings()
	{
		return Warnings;
	}
}
