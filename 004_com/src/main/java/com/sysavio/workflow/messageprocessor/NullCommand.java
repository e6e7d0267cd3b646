/*
 * Acknowledges a message without acting on it and echoes the request payload in the reply; it logs
 * only for messages not marked outgoing.
 */
package com.sysavio.workflow.messageprocessor;

import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.WorkflowMessage;

import org.apache.log4j.Logger;

public class NullCommand extends AbstractCommand implements ICommand {

	private static final Logger logger = Logger.getLogger(NullCommand.class);
	
	public WorkflowMessage execute(WorkflowMessage message) {
		WorkflowMessage ret = super.createSuccessResponse(message);
		ret.setPayload(message.getPayload());
		
		IMessageUID uid = message.getMessageUID();
		if(!uid.isMessageOutgoing()){
			logger.info("Executed command");
		}
		
		return ret;
	}
}
