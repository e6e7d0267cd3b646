package com.sysavio.workflow.webservice.common.exception;

/**
 *    Exception class that represents any kind of error with the XML configuration
 *    or the usage of the Message Handlers in the service.
 *    @see Exception
 */
public class MessageHandlerConfigurationException extends Exception {
	/**
	 * Checked exception, so every caller of the reader and factory must catch or declare it. Each
	 * constructor passes its arguments straight to Exception.
	 */
	private static final long serialVersionUID = -2426886815530225477L;

	public MessageHandlerConfigurationException() {
		super();
	}

	public MessageHandlerConfigurationException(String message) {
		super(message);
	}

	public MessageHandlerConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	public MessageHandlerConfigurationException(Throwable cause) {
		super(cause);
	}	
}
