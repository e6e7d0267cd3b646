package com.sysavio.workflow.messageprocessor;

import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.driver.event.TaskCompleteEvent;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.queue.IMessageQueueService;
import com.sysavio.workflow.message.queue.MessageQueueService;

import org.jbpm.graph.exe.Token;

/**
 * Command for processing TaskComplete messages.
 */
public class TaskCompleteCommand extends BaseTokenCommand {

	/**
	 * Default constructor.
	 */
	public TaskCompleteCommand() {
	}

	/**
	 * Adds the incoming message to the token's message queue and sends
	 * a TaskCompleteEvent asynchronously.
	 * 
	 * @see BaseTokenCommand#executeImpl(Token, WorkflowMessage)
	 */
	protected WorkflowMessage executeImpl(Token token, WorkflowMessage message) {

		IMessageQueueService service = MessageQueueService.getService();
		service.addMessage(token, message);
		
		DefaultMediator.getInstance().sendAsync(new TaskCompleteEvent(this, token, message));
		return createSuccessResponse(message);
	}
}
