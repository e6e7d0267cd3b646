/*
 * Holds one row of the activity list. The constructor copies values from a workflow token, its
 * process instance, the resource and the resource user, and the getters return them unchanged. Ids
 * become strings. Status and requested status come from the process's root token rather than the
 * given token. The title and provider ids are read from the process context variables.
 */
package com.sysavio.workflow.rest.services.internal;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceUser;

import java.util.Date;

public class Activity {
	
	private String id;
	private String template;
	private Date usageStartDate;
	private ProcessStatus status;
	private ProcessStatus requestedStatus;
	private String progress;
	private String resource;
	private String resourceId;
	private String currentNode;
	private String displayName;
	private ProcessPriority priority;
	private String titleId;
	private String providerId;
	
	/**
	 * The token must have a process instance, a current node and a root token, and res and user
	 * must be non-null, because each is dereferenced without a check; percentComplete is stored as
	 * given.
	 */
	public Activity(CustomToken token, Resource res, ResourceUser user, 
			String percentComplete) {
		
		this.id = String.valueOf(token.getProcessInstance().getId());
		this.resource = res.getName();
		this.resourceId = String.valueOf(res.getId());
		this.currentNode = token.getCurrentNode().getName();
		this.status = token.getProcessInstance().getRootToken().getStatus();
		this.requestedStatus = token.getProcessInstance().getRootToken()
				.getRequestedStatus();
		this.priority = token.getProcessInstance().getPriority();
		this.progress = percentComplete;
		this.template = token.getProcessInstance().getProcessDefinition()
				.getFullName();
		this.usageStartDate = user.getUsageStartDate();
		
		// A context value that is not a String makes this cast throw ClassCastException, while a
		// null value passes the cast and leaves the field null; the same holds for providerId
		// below.
		this.titleId = (String) token.getProcessInstance().getContextInstance()
				.getVariable("titleId");
		
		this.providerId = (String) token.getProcessInstance().getContextInstance()
				.getVariable("providerId");
	}
	
	public String getId() {
		return id;
	}
	
	public String getTemplate() {
		return template;
	}

	public Date getUsageStartDate() {
		return usageStartDate;
	}

	public ProcessStatus getStatus() {
		return status;
	}

	public String getProgress() {
		return progress;
	}

	public String getResource() {
		return resource;
	}
	
	public String getResourceId() {
		return resourceId;
	}

	public String getCurrentNode() {
		return currentNode;
	}

	public String getDisplayName() {
		return displayName;
	}

	public ProcessStatus getRequestedStatus() {
		return requestedStatus;
	}

	public ProcessPriority getPriority() {
		return priority;
	}

	public String getTitleId() {
		return titleId;
	}

	public String getProviderId() {
		return providerId;
	}
}
