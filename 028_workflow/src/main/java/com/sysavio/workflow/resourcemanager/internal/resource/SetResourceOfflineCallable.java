/*
 * Marks one resource offline through the service as a ResourceServiceCallable. The resource id is
 * stored at construction and the updated resource is returned.
 */
package com.sysavio.workflow.resourcemanager.internal.resource;

import com.sysavio.workflow.resourcemanager.entities.Resource;

public class SetResourceOfflineCallable extends ResourceServiceCallable<Resource>{
	private static final long serialVersionUID = 5649930052450645620L;
	private long resourceId;
	
	public SetResourceOfflineCallable(long resourceTypeId, long resourceId) {
		super(resourceTypeId);
		this.resourceId = resourceId;
	}

	@Override
	protected Resource performServiceTask() throws Exception {
		// The Resource that setResourceOffline returns is the result of this task.
		return getService().setResourceOffline(resourceId);
	}

}
