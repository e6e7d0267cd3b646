package com.sysavio.workflow.device.Rhozet.xmlElements;

/**
 * One error or warning text of the Failures of a QueryInfo reply.
 */
public class RhozetError
{
	private final String error;

	public RhozetError(String error)
	{
		this.error = error;
	}

	/**
	 * @return the error text
	 */
	public String getError()
	{
		return this.error;
	}
}
