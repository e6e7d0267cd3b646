/*
 * Fetches one resource group by its id as a ResourceGroupServiceCallable. The group id is stored
 * alongside the type id that goes to the superclass.
 */
package com.sysavio.workflow.resourcemanager.internal.resourcegroup;

import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

public class GetResourceGroupCallable
extends ResourceGroupServiceCallable<ResourceGroup> {
	private static final long serialVersionUID = 1980332234468316292L;
	private long resourceGroupId;

	public GetResourceGroupCallable(Long resourceTypeId, long resourceGroupId){
		super(resourceTypeId);
		this.resourceGroupId = resourceGroupId;
	}

	@Override
	protected ResourceGroup performServiceTask() throws Exception {
		// The group id alone is passed to getResourceGroup, and the service's result is returned
		// unchanged.
		return getService().getResourceGroup(resourceGroupId);
	}
}
