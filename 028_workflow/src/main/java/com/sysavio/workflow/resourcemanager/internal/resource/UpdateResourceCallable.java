/*
 * Sends a changed Resource to the service's updateResource as a ResourceServiceCallable. The
 * object is held from construction until performServiceTask runs.
 */
package com.sysavio.workflow.resourcemanager.internal.resource;

import com.sysavio.workflow.resourcemanager.entities.Resource;

public class UpdateResourceCallable extends ResourceServiceCallable<Resource>{
	private static final long serialVersionUID = 409651778853717084L;
	/**
	 * This holds the caller's object itself, so changes made to it after construction are what
	 * gets sent.
	 */
	private Resource resource;
	
	public UpdateResourceCallable(long resourceTypeId, Resource resource) {
		super(resourceTypeId);
		this.resource = resource;
	}

	@Override
	protected Resource performServiceTask() throws Exception {
		return getService().updateResource(resource);
	}
}
