/*
 * Base for commands that reply to a workflow message with an acknowledgement, or with a negative
 * acknowledgement that carries the error text.
 */
package com.sysavio.workflow.messageprocessor;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;

public abstract class AbstractCommand implements ICommand {

	protected static final String ERROR_PARAMETER_KEY = "error-message";
	
	protected AbstractCommand() {
	}
	
	protected WorkflowMessage createErrorResponse(String errorMessage, WorkflowMessage msg) {
		WorkflowMessage message = WorkflowMessageFactory.createNackMessage(msg);
		// The reason goes under the "error-message" key, so receivers read it from one fixed
		// parameter.
		message.putValue(ERROR_PARAMETER_KEY, errorMessage);
		return message;
	}
	
	protected WorkflowMessage createSuccessResponse(WorkflowMessage msg) {
		return WorkflowMessageFactory.createAckMessage(msg);
	}
}
