/*
 * Event recording what happened to a workflow process at one token, tagged with a
 * WorkflowProcessEventType. The three-argument constructors delegate to the four-argument one,
 * defaulting the token to the process's root token or the source to the process itself; the
 * Throwable form passes the throwable up and fixes the type to FAILED. Each constructor also
 * copies the resource group ID when the token is ResourceGroupAware.
 */
package com.sysavio.workflow.driver.event;

import com.sysavio.workflow.core.ResourceGroupAware;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.WorkflowEvent;

import org.jbpm.graph.exe.Token;

public class WorkflowProcessEvent extends WorkflowEvent {
	private static final long serialVersionUID = 1027018797965405054L;
	private WorkflowProcess process;
	private Token token;
	private WorkflowProcessEventType type;
	/**
	 * Remains null unless the token given at construction is ResourceGroupAware.
	 */
	private Long resourceGroupId = null;
	
	public WorkflowProcessEvent(Object source, WorkflowProcess instance, WorkflowProcessEventType type) {
		// The instance must not be null, because its root token is read before delegating.
		this(source, instance, instance.getRootToken(), type);
	}

	public WorkflowProcessEvent(WorkflowProcess instance, Token token, WorkflowProcessEventType type) {
		this(instance, instance, token, type);
	}
	
	public WorkflowProcessEvent(WorkflowProcess instance, Token token, Throwable t) {
		super(instance, t);
		this.process = instance;
		this.token = token;
		this.type = WorkflowProcessEventType.FAILED;
		if (token instanceof ResourceGroupAware) {
			this.resourceGroupId = ((ResourceGroupAware)token).getResourceGroupID();
		}
	}

	public WorkflowProcessEvent(Object source, WorkflowProcess instance, Token token, WorkflowProcessEventType type) {
		super(source);
		this.process = instance;
		this.token = token;
		this.type = type;
		if (token instanceof ResourceGroupAware) {
			this.resourceGroupId = ((ResourceGroupAware)token).getResourceGroupID();
		}
	}

	/**
	 * @return the process
	 */
	public WorkflowProcess getProcess() {
		return process;
	}

	/**
	 * @return the token
	 */
	public Token getToken() {
		return token;
	}

	/**
	 * @return the type
	 */
	public WorkflowProcessEventType getType() {
		return type;
	}

	public Long getResourceGroupId() {
		return resourceGroupId;
	}

	@Override
	public String toString() {
		// A null token prints as "null" here, since string concatenation is used.
		return token + ", event " + type;
	}
}
