/*
 * Decides whether a message may execute immediately. Every message may, except a redelivered
 * "create" command whose create id the feature reports as already existing, so a repeated create
 * is held back.
 */
package com.sysavio.workflow.message.command.internal;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.command.ICreateIDCommandExecutorStrategy;
import com.sysavio.workflow.message.command.ICreateIdFeature;

public class CreateIDCommandExecutorStrategy implements ICreateIDCommandExecutorStrategy {
	
	public CreateIDCommandExecutorStrategy(ICreateIdFeature createIdFeature) {
		this.createIdFeature = createIdFeature;
	}
	
	private ICreateIdFeature createIdFeature;

	@Override
	public Boolean canExecuteImmediate(WorkflowMessage message,
			Boolean isRedelivered) {
		String createId = message.getCreateId();
		Boolean canExecute = Boolean.TRUE;
		// isRedelivered is unboxed here, so it must not be null. Example: a redelivered "create"
		// whose id exists yields FALSE, and a first delivery yields TRUE without a lookup.
		if (isRedelivered && "create".equals(message.getCommandName())) {
			canExecute = !createIdFeature.exists(createId);
		}
		return canExecute;
	}

	public ICreateIdFeature getCreateIdFeature() {
		return createIdFeature;
	}

	public void setCreateIdFeature(ICreateIdFeature createIdFeature) {
		this.createIdFeature = createIdFeature;
	}
	
}
