/*
 * Event describing an initialization outcome for a resource: it holds the resource, an optional
 * message and an optional throwable, alongside the source handed to WorkflowEvent.
 */
package com.sysavio.workflow.resourcemanager.mgmt.initialization;

import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.resourcemanager.entities.Resource;

public class ResourceInitializationEvent extends WorkflowEvent {

    private static final long serialVersionUID = -6549615286953946955L;

    private Resource parentResource;
    private String message;
    private Throwable error;

    public ResourceInitializationEvent() {
        super();
    }

    public ResourceInitializationEvent(Object eventSource) {
        super(eventSource);
    }

	public ResourceInitializationEvent(Object eventSource, Resource parent) {
		this(eventSource);
		this.parentResource = parent;
	}

    public ResourceInitializationEvent(Object eventSource, Resource parent, 
                                       String message) {
        this(eventSource, parent);
        this.message = message;
    }

	/**
	 * Chains through the shorter constructors, each setting one more field, so anything not
	 * supplied stays null; for example, the three-argument form leaves getError returning null.
	 */
	public ResourceInitializationEvent(Object eventSource, Resource parent,
                                       String message, Throwable error) {
		this(eventSource, parent, message);
        this.error = error;
	}

    public String getMessage() {
        return this.message;
    }

	public Resource getParentResource() {
		return this.parentResource;
	}

    public Throwable getError() {
        return this.error;
    }

}
