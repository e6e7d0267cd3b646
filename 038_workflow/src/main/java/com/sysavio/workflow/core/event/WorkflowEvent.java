/*
 * Base for workflow events; holds an optional source object, which stays null under the
 * no-argument constructor.
 */
package com.sysavio.workflow.core.event;

/**
 * Abstract <em>workflow</em> event class.
 * 
 */
public abstract class WorkflowEvent
{
	private Object source;

	protected WorkflowEvent() {
		super();
	}

	protected WorkflowEvent(Object source) {
		super();
		this.source = source;
	}

	public Object getSource()
	{
		return this.source;
	}
}
