/*
 * Declares a service that stores a WorkflowMessage against a jBPM Token and returns the message
 * kept for a token.
 */
package com.sysavio.workflow.driver.service;

import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.message.WorkflowMessage;

import org.jbpm.graph.exe.Token;

public interface IMessageStoreService extends Service
{
	public void addMessage(Token token, WorkflowMessage msg);
	public WorkflowMessage getMessage(Token token);
}
