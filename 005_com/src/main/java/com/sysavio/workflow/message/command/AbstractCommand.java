package com.sysavio.workflow.message.command;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;

/**
 * Superclass for message commands. Holds the message being handled and
 * provides helpers for creating ACK and NACK responses to it.
 */
public abstract class AbstractCommand implements ICommand {

	protected WorkflowMessage message;

	/**
	 * Key under which createErrorResponse stores the error text in the NACK.
	 */
	protected static final String ERROR_PARAMETER_KEY = "error-message";

	/**
	 * Set from the "throttle" parameter of the command's extension.
	 */
	private boolean throttle;

	protected AbstractCommand() {
	}

	protected AbstractCommand(WorkflowMessage message) {

		this.message = message;
	}

	@Override
	public WorkflowMessage getMessage() {
		return this.message;
	}

	public boolean isThrottle() {
		return this.throttle;
	}

	public void setThrottle(Boolean throttle) {
		this.throttle = Boolean.TRUE.equals(throttle);
	}

	/**
	 * Create a response message indicating failure of the command execution.
	 * 
	 * @param errorMessage
	 *            the error message to send with the response
	 */
	protected WorkflowMessage createErrorResponse(String errorMessage) {

		// Responses are built from the held message, so subclasses using the no-argument
		// constructor must set message before calling these helpers.
		WorkflowMessage response = WorkflowMessageFactory.createNackMessage(this.message);
		response.putValue(ERROR_PARAMETER_KEY, errorMessage);
		return response;
	}

	/**
	 * Create a response message indicating only the success of the command
	 * execution.
	 */
	protected WorkflowMessage createSuccessResponse() {

		return WorkflowMessageFactory.createAckMessage(this.message);
	}
}
