package com.sysavio.workflow.message.command;

import com.sysavio.workflow.core.queue.Queue;
import com.sysavio.workflow.core.queue.QueueItem;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.WorkflowMessage;

import org.apache.log4j.Logger;

/**
 * Defers throttled commands by saving their messages to the store and forward queue.
 */
public class CommandFilter extends CompositeCommand {
	private static final long serialVersionUID = -8015858506276540258L;
	private static final String QUEUE_NAME = "com.sysavio.workflow.mq";
	private static final Logger LOGGER = Logger.getLogger(CommandFilter.class);
	
	
	/**
	 * Blocks a command from executing.  The message is deferred by saving it to the store and forward queue.  
	 * @param command
	 */
	public CommandFilter(ICommand command) {
		super(command);
	}
	
	
	@Override
	public WorkflowMessage execute() {
		// Commands not marked throttle run at once.
		if (!filter()) {
			return super.execute();
		}
		
		Queue<WorkflowMessage> mq = (Queue)ServiceRegistry.getDefault().lookup(QUEUE_NAME);
		// If no queue is registered, the throttled command still runs instead of being dropped.
		if (mq == null) {
			return super.execute();
		}
		// The caller gets success with the payload echoed before the message is queued. A failed
		// insert replaces this with an error response.
		WorkflowMessage response = createSuccessResponse();
		response.setPayload(message.getPayload());
		
		try {
			mq.insert(new QueueItem(message));
		} catch (Exception e) {
			response = createErrorResponse("Lost message while saving [" + message.getMessageUID() + "]");
			LOGGER.error("Lost message while saving [" + message.getMessageUID() + "]", e);
		}
		
		return response;
	}
	
	
	/**
	 * Only AbstractCommand carries the throttle flag, so other commands are never deferred.
	 */
	private boolean filter() {
		if (command instanceof AbstractCommand) {
			return AbstractCommand.class.cast(command).isThrottle();
		}
		return false;
	}
	
}
