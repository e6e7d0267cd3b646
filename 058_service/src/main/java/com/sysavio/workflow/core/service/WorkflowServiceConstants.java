package com.sysavio.workflow.core.service;

/**
 * Service name strings. A lookup by name needs the exact spelling, spaces included.
 */
public class WorkflowServiceConstants {

	/** Bytearray service name */
	public static final String BYTEARRAY_PARSER_SERVICE="ByteArray Parser Service";
	/** JpdlXML service name */
	public static final String JPDLXML_PARSER_SERVICE="JpdlXml Parser Service";
	
}
