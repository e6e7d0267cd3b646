package com.sysavio.workflow.driver.command.locate;

import com.sysavio.workflow.message.WorkflowMessage;

import org.jbpm.graph.exe.Token;

/**
 * Finds the token that matches a message.
 */
public interface ITokenLocatorStrategy {
	/**
	 * The implementations here return null when no token matches the message.
	 */
	Token locate(WorkflowMessage message) throws TokenLocatorException;
}
