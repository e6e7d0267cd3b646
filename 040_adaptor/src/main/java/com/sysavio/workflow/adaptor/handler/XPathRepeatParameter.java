/*
 * Groups a source and destination XPath with an ordered list of child pairs, and is itself a pair,
 * so repeat parameters can nest inside one another.
 */
package com.sysavio.workflow.adaptor.handler;

import java.util.ArrayList;
import java.util.List;

public class XPathRepeatParameter implements IXPathPairParameter {

	/**
	 * Starts empty and is never reassigned, so it is never null.
	 */
	private List<IXPathPairParameter> pairs = new ArrayList<IXPathPairParameter>();

	private String sourceXPath;

	private String destinationXPath;

	/**
	 * Both XPaths stay null until the setters are called.
	 */
	public XPathRepeatParameter() {

	}

	public XPathRepeatParameter(String source, String destination) {
		
		this();
		
		sourceXPath = source;

		destinationXPath = destination;
	}

	public List<IXPathPairParameter> getXPathPairParameters() {

		// Returns the live internal list, not a copy, so a caller's changes alter this object.
		return pairs;

	}

	public void addXPathPairParameter(IXPathPairParameter pair) {

		// Keeps insertion order and accepts nulls and duplicates unchecked.
		pairs.add(pair);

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

	public void setDestinationXPath(String destination) {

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

	public void setSourceXPath(String source) {

		sourceXPath = source;

	}
}
