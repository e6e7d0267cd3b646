/*
 * Carries a command message to be run again through the command executor, wherever the distributed
 * scheduler runs it. The key is taken from ProcessFinder for the token's process and exposed
 * through getKey. Only the message and that key are kept and serialized. call always returns null.
 */
package com.sysavio.workflow.driver.command;

import com.ericsson.cms.neptune.cluster.task.DistributedCallable;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.ProcessFinder;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.command.ICommandExecutor;

import java.io.Serializable;

public class ExecuteCommandCallable implements DistributedCallable<CustomToken>, Serializable {

	private static final long serialVersionUID = 7403266618493513526L;
	private final WorkflowMessage message;
	private final Serializable key;
	
	public ExecuteCommandCallable(final WorkflowMessage message, final CustomToken token) {
		this.message = message;
		key = ProcessFinder.getKey(token.getProcessInstance());
	}
	
	public Object getKey() {
		return key;
	}
	
	public CustomToken call() {
		ICommandExecutor ex = ServiceRegistry.getDefault().lookup(ICommandExecutor.class);
		ex.execute(message);
		return null;
	}
}
