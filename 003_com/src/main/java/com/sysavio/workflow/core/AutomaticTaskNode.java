/*
 * Task node that runs its configured action right after entry and then leaves on its own, unless
 * the action failed and put the token into ERROR.
 */
package com.sysavio.workflow.core;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.DelegationException;
import org.jbpm.graph.exe.ExecutionContext;

public class AutomaticTaskNode extends AbstractTaskNode {

	private static final long serialVersionUID = 4614455101092538306L;
	private static final Logger logger = Logger.getLogger(AutomaticTaskNode.class);

	public AutomaticTaskNode() {
		super();
	}

	public AutomaticTaskNode(String name) {
		super(name);
	}

	@Override
	public void execute(ExecutionContext executionContext) {
		CustomToken token = (CustomToken) executionContext.getToken();
		WorkflowProcess process = (WorkflowProcess) token.getProcessInstance();

		logger.info(token + " (" + name + ")");

		// execute the action
		if (action != null) {
			try {
				if (action.getActionDelegation() != null) {
					ActionHandler actionHandler = (ActionHandler) action.getActionDelegation().instantiate();
					// Keeping the handler on the token lets CustomToken.abort reach a running
					// IExecutable; the finally block clears it on every outcome.
					token.setActionHandler(actionHandler);
					actionHandler.execute(executionContext);
				} else {
					action.execute(executionContext);
				}
			} catch (Throwable t) {
				logger.error(token + ", execution has failed", t);
				try {
					raiseException(t, executionContext);
				} catch (DelegationException e) {
					// A DelegationException here is taken to mean that the process definition has
					// no exception handler, and it is only logged.
					logger.warn(token + ", no exception handler defined for template - " + process.getProcessDefinition().getName());
				}
				token.fail();
			} finally {
				token.setActionHandler(null);
			}
		}

		// leave the node unless the execution has failed
		if (token.getStatus() != ProcessStatus.ERROR) {
			// fail has set ERROR, so a failed token stays at this node until a later signal
			// resumes it.
			super.leave(executionContext);
		}
	}
}
