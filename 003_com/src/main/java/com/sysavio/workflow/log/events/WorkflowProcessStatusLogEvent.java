/*
 * Holds one process-status change and cannot be altered once built, since the constructor takes
 * every value at once and the class has no setters. It ties a jBPM token, node and optional task
 * instance to the resource group and resource involved, the start and end times, a queued flag,
 * and two ProcessStatus values, one operational and one administrative. toString renders these as
 * a single bracketed line for logging.
 */
package com.sysavio.workflow.log.events;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.Date;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * @class WorkflowProcessStatusLogEvent
 * 
 * @description Represents the details captured as process status change.
 * 
 */

public class WorkflowProcessStatusLogEvent extends WorkflowLogEvent{
	
	
	/**
	 * Whether the change concerns a queued process; kept as passed and reported only by isQueued,
	 * since toString leaves it out.
	 */
	private boolean queued;
	private Token token;
	private Node node;
	private TaskInstance taskInstance;
	private ResourceGroup resourceGroup;
	private Resource resource;
	private Date startTime;
	private Date endTime;
	/**
	 * Operational and administrative statuses are held apart, and toString prints both by enum
	 * name.
	 */
	private ProcessStatus operationalStatus;
	private ProcessStatus adminStatus;
	
	/**
	 * Every argument is stored as given, with no null checks and no copies of the Date objects, so
	 * nulls are accepted here even where toString later needs a value.
	 */
	public WorkflowProcessStatusLogEvent(boolean queued, Token token, 
			Node node,  TaskInstance taskInstance, ResourceGroup resourceGroup, Resource resource,
            Date startTime,  Date endTime,  ProcessStatus operationalStatus,
            ProcessStatus adminStatus){
		
		this.queued = queued;
		this.token = token;
		this.node = node;
		this.taskInstance = taskInstance;
		this.resourceGroup = resourceGroup;
		this.resource = resource;
		this.startTime = startTime;
		this.endTime = endTime;
		this.operationalStatus = operationalStatus;
		this.adminStatus = adminStatus;
		
	}


	/**
	 * @return the adminStatus
	 */
	public ProcessStatus getAdminStatus() {
		return adminStatus;
	}

	/**
	 * @return the endTime
	 */
	public Date getEndTime() {
		return endTime;
	}

	/**
	 * @return the node
	 */
	public Node getNode() {
		return node;
	}

	/**
	 * @return the taskInstance
	 */
	public TaskInstance getTaskInstance() {
		return taskInstance;
	}

	/**
	 * @return the operationalStatus
	 */
	public ProcessStatus getOperationalStatus() {
		return operationalStatus;
	}

	/**
	 * @return the queued
	 */
	public boolean isQueued() {
		return queued;
	}

	/**
	 * @return the resource
	 */
	public Resource getResource() {
		return resource;
	}

	/**
	 * @return the resourceGroup
	 */
	public ResourceGroup getResourceGroup() {
		return resourceGroup;
	}

	/**
	 * @return the startTime
	 */
	public Date getStartTime() {
		return startTime;
	}

	/**
	 * @return the token
	 */
	public Token getToken() {
		return token;
	}
	
	
	@Override
	public String toString(){
		
		
		// Begins with the runtime class name, so a subclass prints its own name. Token, node,
		// resource group and resource are printed by id and both statuses by name(), so those six
		// must be non-null when this runs; taskInstance, startTime and endTime are appended
		// directly and print as "null" when absent.
		StringBuilder result = new StringBuilder(this.getClass().getName());
		result.append(" : ");
		result.append("[token:").append(this.getToken().getId());
		result.append(" node:").append( this.getNode().getId());
		result.append(" taskInstance:").append( this.getTaskInstance());
		result.append(" resourcegroup:").append(this.getResourceGroup().getId());
		result.append(" resource:").append(this.getResource().getId());
		result.append(" startTime:").append(this.getStartTime());
		result.append(" endTime:").append(this.getEndTime());
		result.append(" operationalStatus:").append(this.getOperationalStatus().name());
		result.append(" adminStatus:").append(this.getAdminStatus().name());
		result.append("]");
		
	    return result.toString();
		
	}
	

}
