package com.sysavio.workflow.webservice.common.exception;

/**
 *    Exception class that represents a failed file operation of a content device service
 *    (a missing or invalid path, a failed copy, move, transfer or check). Its message is the
 *    error returned to the caller in the nack response.
 *    @see Exception
 */
public class FileManagementException extends Exception {

	private static final long serialVersionUID = 6177291620593432127L;

	public FileManagementException() {
		super();
	}

	public FileManagementException(String message) {
		super(message);
	}

	public FileManagementException(String message, Throwable cause) {
		super(message, cause);
	}

	public FileManagementException(Throwable cause) {
		super(cause);
	}
}
