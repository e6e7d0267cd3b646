/*
 * For a message already matched to a token, publishes a task update event asynchronously with the
 * message's percent parameter and acknowledges at once.
 */
package com.sysavio.workflow.messageprocessor;

import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.driver.event.TaskUpdateEvent;
import com.sysavio.workflow.message.WorkflowMessage;

import org.jbpm.graph.exe.Token;

public class TaskUpdateCommand extends BaseTokenCommand {

	public TaskUpdateCommand() {
	}

	protected WorkflowMessage executeImpl(Token token, WorkflowMessage message) {

		// The percent value is passed on as raw text and may be null; it is not parsed here.
		String percent = message.getCommand().getParameterValue("percent");
		TaskUpdateEvent event = new TaskUpdateEvent(this, token, message, percent);
		DefaultMediator.getInstance().sendAsync(event);
		return createSuccessResponse(message);
	}
}
