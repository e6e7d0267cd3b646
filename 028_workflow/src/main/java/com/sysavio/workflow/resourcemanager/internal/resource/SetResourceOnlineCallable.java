/*
 * Marks one resource online through the service as a ResourceServiceCallable. The resource id is
 * stored at construction and the service's returned resource is handed back.
 */
package com.sysavio.workflow.resourcemanager.internal.resource;

import com.sysavio.workflow.resourcemanager.entities.Resource;

public class SetResourceOnlineCallable extends ResourceServiceCallable<Resource>{
	private static final long serialVersionUID = 8586544521474424838L;
	private long resourceId;
	
	public SetResourceOnlineCallable(long resourceTypeId, long resourceId) {
		super(resourceTypeId);
		this.resourceId = resourceId;
	}

	@Override
	protected Resource performServiceTask() throws Exception {
		// This mirrors SetResourceOfflineCallable and differs only in the service method it calls.
		return getService().setResourceOnline(resourceId);
	}
}
