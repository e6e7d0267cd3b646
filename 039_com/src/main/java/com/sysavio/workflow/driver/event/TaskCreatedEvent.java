/*
 * Event that carries the workflow process in which a task was created; getProcess returns the
 * process exactly as it was passed to the constructor.
 */
package com.sysavio.workflow.driver.event;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.WorkflowEvent;

public class TaskCreatedEvent extends WorkflowEvent {
	private static final long serialVersionUID = -1283415414988093376L;
	private WorkflowProcess process = null;
	
	public TaskCreatedEvent(Object source, WorkflowProcess process) {
		super(source);
		this.process = process;
	}

	/**
	 * @return the process
	 */
	public WorkflowProcess getProcess() {
		return process;
	}
}
