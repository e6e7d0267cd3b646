/*
 * Finds every resource group that contains a given resource, as a ResourceGroupServiceCallable.
 * The resource id is stored at construction and sent to getResourceGroupsByResource.
 */
package com.sysavio.workflow.resourcemanager.internal.resourcegroup;

import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.List;

public class GetResourceGroupsByResourceCallable
extends ResourceGroupServiceCallable<List<ResourceGroup>> {
	private static final long serialVersionUID = -2829105019594716355L;
	private long resourceId;
	
	public GetResourceGroupsByResourceCallable(Long resourceTypeId, long resourceId){
		super(resourceTypeId);
		this.resourceId = resourceId;
	}

	@Override	
	protected List<ResourceGroup> performServiceTask() throws Exception {
		// The service call takes only the resource id, while the type id is held by the
		// superclass.
		return getService().getResourceGroupsByResource(resourceId);
	}
}
