/*
 * Wraps a lookup of one resource by id as a ResourceServiceCallable; the constructor stores the
 * id, and performServiceTask passes it to the service's getResource.
 */
package com.sysavio.workflow.resourcemanager.internal.resource;

import com.sysavio.workflow.resourcemanager.entities.Resource;

public class GetResourceCallable extends ResourceServiceCallable<Resource>{
	private static final long serialVersionUID = -2005219578794630419L;
	private long resourceId;
	
	public GetResourceCallable(Long resourceTypeId, long resourceId) {
		super(resourceTypeId);
		this.resourceId = resourceId;
	}

	@Override
	protected Resource performServiceTask() throws Exception {
		// Whatever the service returns, or throws, is passed straight back to the caller.
		return getService().getResource(resourceId);
	}
}
