/*
 * Serializable distributed task that carries a workflow event and a routing key taken from the
 * event's process. The key is computed once, at construction, by ProcessFinder.getKey: the owner
 * address, or else the process id. call passes the event to the subclass's handleEvent and returns
 * its result.
 */
package com.sysavio.workflow.driver.event;

import com.ericsson.cms.neptune.cluster.task.DistributedCallable;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.driver.ProcessFinder;

import java.io.Serializable;

public abstract class ForwardWorkflowEventCallable<V> implements
		DistributedCallable<V>, Serializable {
	private static final long serialVersionUID = 3351946708490676134L;
	private WorkflowEvent event;
	private final Serializable key;

	public ForwardWorkflowEventCallable(WorkflowEvent event, WorkflowProcess processInstance) {
		this.event = event;
		this.key = ProcessFinder.getKey(processInstance);
	}

	/**
	 * Keys by the token's process, giving the same key as the process constructor for that
	 * process.
	 */
	public ForwardWorkflowEventCallable(WorkflowEvent event, CustomToken token) {
		this.event = event;
		this.key = ProcessFinder.getKey(token.getProcessInstance());
	}
	
	public Object getKey() {
		return this.key;
	}

	@Override
	public V call() {
		return handleEvent(event);
	}

	protected abstract V handleEvent(WorkflowEvent event);

}
