/*
 * Carries the outcome of one heartbeat check: the monitored resource plus an optional message and
 * error, all published under one fixed topic.
 */
package com.sysavio.workflow.resourcemanager.mgmt.heartbeat;

import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.io.Serializable;

public class ResourceHeartBeatEvent extends WorkflowEvent implements Serializable {
	private static final long serialVersionUID = -6605074068466509587L;
	
	private Resource parentResource;
	private String message;
	private Throwable error;
	
	/**
	 * Every instance is created with this same topic, passed up to the WorkflowEvent constructor.
	 */
	private static final String TOPIC_NAME = "com/sysavio/workflow/resourcemanager/mgmt/HEARTBEAT";
	
	public ResourceHeartBeatEvent(Object eventSource, Resource parent) {
		super(eventSource, TOPIC_NAME);
		parentResource = parent;
	}
	
	public ResourceHeartBeatEvent(Object eventSource, Resource parent, String message) {
		this(eventSource, parent);
		this.message = message;
	}
	
	/**
	 * The constructors chain, so message and error stay null when a shorter form is used.
	 */
	public ResourceHeartBeatEvent(Object eventSource, Resource parent, String message, Throwable error) {
		this(eventSource, parent, message);
		this.error = error;
	}

	public String getMessage() {
		return this.message;
	}
	
	public Resource getParentResource() {
		return parentResource;
	}
	
	/**
	 * Null unless the four-argument constructor supplied it.
	 */
	public Throwable getError() {
		return this.error;
	}
}
