package com.sysavio.workflow.webservice.common.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;

/**
    Interface defines java API that any class that is designed to handle
    Workflow messages in this service should implement.
*/
@FunctionalInterface
public interface MessageHandler {
	/********************************************************************
	 * Handle the message passed in sync or async
	 * @return response message, null if no response message is to be returned
	 */
	WorkflowMessage handleMessage (WorkflowMessage message);
	
}
