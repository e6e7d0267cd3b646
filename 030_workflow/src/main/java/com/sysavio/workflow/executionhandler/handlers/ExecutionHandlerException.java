/*
 * An unchecked exception for execution handlers. Its four constructors pass the message and cause
 * straight to RuntimeException, so execute can throw it without declaring it.
 */
package com.sysavio.workflow.executionhandler.handlers;

/**
 * A custom exception to be thrown from the execution handlers.
 */
public class ExecutionHandlerException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ExecutionHandlerException() {

	}

	public ExecutionHandlerException(String exceptionMessage) {
		super(exceptionMessage);
	}

	public ExecutionHandlerException(String exceptionMessage, Throwable exception) {
		super(exceptionMessage, exception);
	}

	public ExecutionHandlerException(Throwable exception) {
		super(exception);
	}

}
