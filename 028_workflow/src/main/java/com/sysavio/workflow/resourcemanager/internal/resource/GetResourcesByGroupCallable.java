/*
 * Packages a query for the resources in one resource group as a ResourceServiceCallable. The
 * constructor keeps the group id, and performServiceTask hands it to the service's
 * getResourcesByGroup.
 */
package com.sysavio.workflow.resourcemanager.internal.resource;

import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.util.List;

public class GetResourcesByGroupCallable extends ResourceServiceCallable<List<Resource>>{
	private static final long serialVersionUID = 2319590542555639497L;
	private long resourceGroupId;
	
	public GetResourcesByGroupCallable(Long resourceTypeId, long resourceGroupId) {
		super(resourceTypeId);
		this.resourceGroupId = resourceGroupId;
	}

	@Override
	protected List<Resource> performServiceTask() throws Exception {
		// The list comes back exactly as the service returns it.
		return getService().getResourcesByGroup(resourceGroupId);
	}
}
