/*
 * Receiver of mediator events, identified by a name and a delivery priority.
 */
package com.sysavio.workflow.core.event;

public interface IColleague {
	void receive(WorkflowEvent event);
	public String getColleagueName();
	public ColleaguePriority getColleaguePriority();
}
