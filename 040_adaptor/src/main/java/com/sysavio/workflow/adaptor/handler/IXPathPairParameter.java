package com.sysavio.workflow.adaptor.handler;

/**
 * Defines methods that a mapping parameter should have.
 * 
 * 
 */
public interface IXPathPairParameter {
	/**
	 * Gets the source xpath.
	 * 
	 * @return the source xpath
	 */
	public String getSourceXPath();
	
	/**
	 * Gets the destination xpath.
	 * 
	 * @return the destination xpath
	 */
	public String getDestinationXPath();
}
