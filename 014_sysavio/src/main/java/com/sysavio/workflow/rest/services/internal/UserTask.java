/*
 * Holds a snapshot of a user task taken from a jBPM token and its workflow process, and exposes
 * the values read-only for serialization. Every field is copied once in the constructor, so later
 * changes to the token do not show here.
 */
package com.sysavio.workflow.rest.services.internal;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.web.util.CommonUtils;

import org.jbpm.graph.exe.Token;

public class UserTask {
	
	private String taskName;

	private long taskInstanceId;
	
	private long id;
	
	private String assignedDateTime;
	
	private String template;
	
	private String resourceGroup;
	
	private String titleId;
	
	private String providerId;
		
	public UserTask(Token token, long taskInstanceId, WorkflowProcess wp, String resourceGroup) {
		this.taskName = token.getNode().getName();
		this.taskInstanceId = taskInstanceId;
		this.id = wp.getId();
		// The time the token entered its node is stored as a formatted string, not as a date.
		this.assignedDateTime = CommonUtils.formatTime(token.getNodeEnter());
		this.template = wp.getProcessDefinition().getFullName();
		this.resourceGroup = resourceGroup;
		// These context variables may be null; the getters below return an empty string in that
		// case.
		this.titleId = (String) token.getProcessInstance().getContextInstance().getVariable("titleId");
		this.providerId = (String) token.getProcessInstance().getContextInstance().getVariable("providerId");
	}

	public String getResourceGroup() {
		return resourceGroup;
	}

	public String getTaskName() {
		return taskName;
	}

	public long getId() {
		return id;
	}

	public String getAssignedDateTime() {
		return assignedDateTime;
	}

	public long getTaskInstanceId() {
		return taskInstanceId;
	}

	public String getTemplate() {
		return template;
	}
	
	public String getTitleId() {
		return (titleId == null) ? "" : titleId ;
	}
	
	public String getProviderId() {
		return (providerId == null) ? "" : providerId;
	}
}
