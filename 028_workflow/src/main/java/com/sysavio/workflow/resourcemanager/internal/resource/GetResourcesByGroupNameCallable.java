/*
 * Packages a query for resources by group name as a ResourceServiceCallable. The name is stored at
 * construction and later passed to getResourcesByGroupName when the task runs.
 */
package com.sysavio.workflow.resourcemanager.internal.resource;

import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.util.List;

public class GetResourcesByGroupNameCallable extends ResourceServiceCallable<List<Resource>>{
	private static final long serialVersionUID = -7449143326200842595L;
	private String resourceGroupName;
	
	public GetResourcesByGroupNameCallable(Long resourceTypeId, String resourceGroupName) {
		super(resourceTypeId);
		this.resourceGroupName = resourceGroupName;
	}

	@Override
	protected List<Resource> performServiceTask() throws Exception {
		// The stored name is not checked here, so a null or empty name reaches the service as is.
		return getService().getResourcesByGroupName(resourceGroupName);
	}
}
