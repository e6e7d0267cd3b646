/*
 * Collects RhozetError reasons in the order added; getReasons returns the live list, not a copy.
 */
package com.sysavio.workflow.device.Rhozet.xmlElements;

import java.util.ArrayList;

public class Errors
{
	private ArrayList<RhozetError> reasons = new ArrayList<RhozetError>();

	public Errors()
	{
		super();
	}

	/**
	 * @return the reasons
	 */
	public ArrayList<RhozetError> getReasons()
	{
		return reasons;
	}

	
	public void addreason(RhozetError re)
	{
		this.reasons.add(re);
	}
}
