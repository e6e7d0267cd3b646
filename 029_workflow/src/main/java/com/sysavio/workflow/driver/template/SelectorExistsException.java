/*
 * DriverException subtype with no state of its own; each of its four constructors passes its
 * arguments unchanged to the matching DriverException constructor.
 */
package com.sysavio.workflow.driver.template;

import com.sysavio.workflow.driver.DriverException;

public class SelectorExistsException extends DriverException
{
	/**
	 * Fixed serialization version, so serialized instances stay compatible while this value is
	 * unchanged.
	 */
	private static final long serialVersionUID = -3332349693283952510L;

	public SelectorExistsException()
	{
		super();
	}
	
	public SelectorExistsException(final String msg)
	{
		super(msg);
	}
	
	public SelectorExistsException(final String msg, final Throwable t)
	{
		super(msg, t);
	}
	
	public SelectorExistsException(final Throwable t)
	{
		super(t);
	}

}
