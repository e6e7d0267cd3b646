/*
 * An event carrying a WorkflowProcess. Unlike the other events here, its process can be replaced
 * after construction through setProcess.
 */
package com.sysavio.workflow.driver.event;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.WorkflowEvent;

public class TaskCreatedEvent extends WorkflowEvent
{
	private WorkflowProcess process = null;

	public TaskCreatedEvent(Object source, WorkflowProcess process) {
		super(source);
		this.process = process;
	}

	public WorkflowProcess getProcess() {
		return process;
	}

	public void setProcess(WorkflowProcess process) {
		this.process = process;
	}
	
}
