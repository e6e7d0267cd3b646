package com.sysavio.workflow.adaptor.handler;

/**
 * Class represents a source and destination XPath location
 * 
 *
 */
public class XPathPairParameterImpl implements IXPathPairParameter {

	/**
	 * Values are fixed at construction, since this class has no setters.
	 */
	private String sourceXPath = null;
	private String destinationXPath = null;

	public XPathPairParameterImpl(String source, String destination) {

		sourceXPath = source;

		destinationXPath = destination;

	}

	/**
	 * Return the source xpath
	 * 
	 * @return String
	 */
	@Override
	public String getSourceXPath() {
		return sourceXPath;
	}

	/**
	 * Return the destination xpath
	 * 
	 * @return String
	 */
	@Override
	public String getDestinationXPath() {
		return destinationXPath;
	}

}
