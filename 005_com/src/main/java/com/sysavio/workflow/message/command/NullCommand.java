package com.sysavio.workflow.message.command;

import com.sysavio.workflow.message.WorkflowMessage;

import org.apache.log4j.Logger;

/**
 * A command with no purpose, other than to just return the message for further
 * processing
 */
public class NullCommand extends AbstractCommand {

	private static final Logger logger = Logger.getLogger(NullCommand.class);

	public NullCommand(WorkflowMessage message) {
		
		super(message);
	}
	
	@Override
	public WorkflowMessage execute() {
		
		WorkflowMessage ret = super.createSuccessResponse();
		// The ACK carries the original payload so the message can be processed further.
		ret.setPayload(this.message.getPayload());
		// Only messages whose UID is not outgoing are logged.
		if (!message.getMessageUID().isMessageOutgoing())
			logger.info("Executed command");
		return ret;
	}
}
