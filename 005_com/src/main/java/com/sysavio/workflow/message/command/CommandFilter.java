package com.sysavio.workflow.message.command;

import com.sysavio.workflow.core.queue.Queue;
import com.sysavio.workflow.core.queue.QueueItem;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.WorkflowMessage;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Puts the message of a filtered command on the message queue instead of
 * executing the command. Other commands are executed directly.
 */
public class CommandFilter extends CompositeCommand {

	private static final String QUEUE_NAME = "com.sysavio.workflow.mq";
	/**
	 * Bundle named after this package plus ".filter". Its "class" key names the one command class
	 * whose messages are queued.
	 */
	private static final String BUNDLE_NAME = CommandFilter.class.getPackage().getName() + ".filter";
	private static final Logger logger = Logger.getLogger(CommandFilter.class);

	public CommandFilter(ICommand command) {
	
		super(command);
	}
	
	/**
	 * Executes the wrapped command unless it is filtered. A filtered command's
	 * message is put on the message queue and an ACK is returned (NACK if the
	 * insert fails). If the message queue is not found, the command is executed.
	 * 
	 * @return execution result
	 */
	@Override
	public WorkflowMessage execute() {

		if (filter() == false) {
			return super.execute();
		}

		Queue<WorkflowMessage> mq = (Queue<WorkflowMessage>) ServiceRegistry.getDefault().lookup(QUEUE_NAME);

		//If queue is not found, ignore the filter
		if (mq == null) {
			return super.execute();
		}

		// The ACK is built before the insert and carries the original payload. If the insert
		// throws, it is replaced by a NACK without the payload.
		WorkflowMessage response = createSuccessResponse();
		response.setPayload(this.message.getPayload());

		try {
			mq.insert(new QueueItem(message));
		} catch (Exception e) {
			response = createErrorResponse("Lost message while saving ["+message.getMessageUID()+"]");
			logger.error("Lost message while saving ["+message.getMessageUID()+"]", e);
		}
		return response;
	}

	/**
	 * Filter for the current instance.
	 * @return true if the current instance of the command should be filtered
	 */
	private boolean filter() {

		// The bundle is read on every execute. A missing bundle or "class" key throws
		// MissingResourceException out of execute.
		ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);
		String className = bundle.getString("class");

		// Exact class name match, so subclasses of the named command are not filtered.
		return command.getClass().getName().equals(className);
	}
}
