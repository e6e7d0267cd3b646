/*
 * Event reporting one heartbeat outcome for a resource: the source and resource are always set,
 * while the message and error are optional and stay null when the shorter constructors are used.
 */
package com.sysavio.workflow.resourcemanager.mgmt.heartbeat;

import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.io.Serializable;

public class ResourceHeartBeatEvent extends WorkflowEvent implements Serializable{

	private static final long serialVersionUID = -6605074068466509587L;

	//resource the heartbeat info is for
	private Resource parentResource;
	private String message;
	private Throwable error;
	
	public ResourceHeartBeatEvent(Object eventSource, Resource parent) {
		super(eventSource);
		parentResource = parent;
	}
	
	/**
	 * Constructors chain from shortest to longest, so each adds one field on top of the previous
	 * one's work.
	 */
	public ResourceHeartBeatEvent(Object eventSource, Resource parent, String message) {
		this(eventSource,parent);
		this.message = message;
	}

	public ResourceHeartBeatEvent(Object eventSource, Resource parent, String message, Throwable error) {
		this(eventSource,parent, message);
		this.error = error;
	}

	public String getMessage() {
		return message;
	}

	public Resource getParentResource() {
		return parentResource;
	}

	public Throwable getError() {
		return error;
	}
	
	
	
}
