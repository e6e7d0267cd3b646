/*
 * Holds a flat snapshot of one open task for JSON output. The constructor copies every value from
 * the token, task instance id, process and group name, and the class has no setters to change them
 * afterwards.
 */
package com.sysavio.workflow.rest.services.internal;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.util.DateFormatter;

import java.util.Date;

public class UserTask {

	private String taskName;
	private long taskInstanceId;
	private long id;
	private String assignedDateTime;
	private String template;
	private String resourceGroup;
	private String titleId;
	private String providerId;

	public UserTask(CustomToken token, long taskInstanceId, WorkflowProcess process, String resourceGroup) {
		this.taskName = token.getNode().getName();
		this.taskInstanceId = taskInstanceId;
		this.id = process.getId();
		// When the token has no node entry time, the current time is formatted instead;
		// TasksResource sorts tasks on this string.
		this.assignedDateTime = DateFormatter.toStandardActionTime(token.getNodeEnter() == null ? new Date() : token
				.getNodeEnter());//default to current time
		this.template = process.getProcessDefinition().getFullName();
		this.resourceGroup = resourceGroup;
		this.titleId = ""+token.getTitleId();
		this.providerId = token.getProviderId();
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
		// Null title and provider ids are returned as empty strings.
		return titleId==null?"":titleId;
	}

	public String getProviderId() {
		return providerId==null?"":providerId;
	}
	
}
