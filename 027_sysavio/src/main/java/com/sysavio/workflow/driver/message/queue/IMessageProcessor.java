/*
 * Processes one workflow message with a retry flag and returns a Boolean result.
 */
package com.sysavio.workflow.driver.message.queue;

import com.sysavio.workflow.message.WorkflowMessage;

public interface IMessageProcessor {
	
	public Boolean processMessage(WorkflowMessage message, Boolean retry);

}
