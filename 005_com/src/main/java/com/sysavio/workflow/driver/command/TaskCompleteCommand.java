package com.sysavio.workflow.driver.command;

import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.event.message.TaskCompleteEvent;
import com.sysavio.workflow.driver.service.IMessageQueueService;
import com.sysavio.workflow.message.WorkflowMessage;

import org.jbpm.graph.exe.Token;

/**
 * Command for processing WorkflowMessage that represent the completion
 * of some action
 */
public class TaskCompleteCommand extends BaseTokenCommand {

	/**
	 * Constructor
	 * @param message the message that will initiate this command
	 */
	public TaskCompleteCommand(WorkflowMessage message) {
		super(message);
	}

	/**
	 * The message is queued on the token before TaskCompleteEvent is published asynchronously.
	 * Success is returned without waiting for any event handler.
	 */
	@Override
	protected WorkflowMessage executeImpl(Token token) {
		IMessageQueueService service = (IMessageQueueService)
			ServiceRegistry.getDefault().lookup(IMessageQueueService.class);
		
		service.addMessage(token, this.message);
		
		DefaultMediator.getInstance().sendAsync(
				new TaskCompleteEvent(this, token, this.message));
		
		return createSuccessResponse();		
	}	
}
