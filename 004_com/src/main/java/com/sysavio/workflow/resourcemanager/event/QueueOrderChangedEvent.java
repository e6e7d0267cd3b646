/*
 * Event holding a custom token and its process priority, set once in the constructor together with
 * the event source and exposed only through getters.
 */
package com.sysavio.workflow.resourcemanager.event;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.event.WorkflowEvent;

public class QueueOrderChangedEvent extends WorkflowEvent {

	private CustomToken token;
	private ProcessPriority priority;

	
	public QueueOrderChangedEvent(Object source, CustomToken token, ProcessPriority priority) {
		super(source);
		this.token = token;
		this.priority = priority;
	}

	public ProcessPriority getPriority() {
		return priority;
	}

	public CustomToken getToken() {
		return token;
	}
	
}
