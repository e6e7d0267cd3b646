package com.sysavio.workflow.webservice.common.messagehandler;

/**
 *     Class that represents any of the common message parameters that
 *     will be handled by the services.
*/
public final class MessageParameters {
	/**
	 *  Constant name for the source path input parameter expected from the Workflow message for all services.
	 */
	public static final String SOURCE_PATH  = "SourcePath";
	/**
	 *  Constant name for the source files input parameter expected from the Workflow message for all services.
	 */
	public static final String SOURCE_FILES  = "SourceFiles";
	/**
	 *  Generic name of the path output parameter for all services
	 */
	public static final String PATH             = "Path";
	// Error Status values in the message
	/**
	 *  Indicates the message should send back Error Message/Text
	 */
	public static final String ERROR_MESSAGE    = "error-message";
	/**
	 *  Indicates the message should send back Error Stack Trace
	 */
	public static final String ERROR_STACK      = "error-stack";
	
	
	/**
	 *     Private default constructor, this will never be instantiated.
	 */
	private MessageParameters() {
		// default private constructor
	}
}
