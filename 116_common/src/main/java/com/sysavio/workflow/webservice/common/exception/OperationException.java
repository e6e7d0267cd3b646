package com.sysavio.workflow.webservice.common.exception;

/**
 *    Exception class that represents an error while reading or processing the request of a
 *    content device service (for instance a SOAP request that holds no Workflow Message).
 *    @see Exception
 */
public class OperationException extends Exception {

	private static final long serialVersionUID = -4830173650418824410L;

	public OperationException() {
		super();
	}

	public OperationException(String message) {
		super(message);
	}

	public OperationException(String message, Throwable cause) {
		super(message, cause);
	}

	public OperationException(Throwable cause) {
		super(cause);
	}
}
