/*
 * Lists the resource groups of one resource type as a ResourceGroupServiceCallable. The type id
 * given to the superclass is also the query argument.
 */
package com.sysavio.workflow.resourcemanager.internal.resourcegroup;

import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.List;

public class GetResourceGroupsByResourceTypeCallable
extends ResourceGroupServiceCallable<List<ResourceGroup>> {
	private static final long serialVersionUID = -4995882809245863135L;
	
	public GetResourceGroupsByResourceTypeCallable(long resourceTypeId){
		super(resourceTypeId);
	}

	@Override
	protected List<ResourceGroup> performServiceTask() throws Exception {
		// The argument comes from getResourceTypeId, so this class keeps no field of its own.
		return getService().getResourceGroupsByResourceType(getResourceTypeId());
	}
}
