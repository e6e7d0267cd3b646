/*
 * EngineDriver.receive schedules this task to run on the node that owns a process, and there it
 * hands the event straight to EngineDriver.handleEvent.
 */
package com.sysavio.workflow.driver;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.driver.event.ForwardWorkflowEventCallable;

/**
 * Overwrites to call {@link EngineDriver#handleEvent(WorkflowEvent)}
 * instead of process token transition.
 *
 */
public class ForwardEventForEngineDriverCallable extends ForwardWorkflowEventCallable<CustomToken> {
	private static final long serialVersionUID = 7915299158634270930L;
	
	public ForwardEventForEngineDriverCallable(WorkflowEvent event, WorkflowProcess token){
		super(event, token);
	}
	
	@Override
	protected CustomToken handleEvent(WorkflowEvent event){
		EngineDriver.getInstance().handleEvent(event);
		// Always returns null, since handleEvent produces no token to return.
		return null;
	}

}
