package com.sysavio.workflow.device.Rhozet.xmlElements;

/**
 * Empty filter element; no filter criteria are set.
 */
class Filter
{
	/**
	 * Kept so an empty filter element can be created.
	 */
	public Filter()
	{

	}

}
