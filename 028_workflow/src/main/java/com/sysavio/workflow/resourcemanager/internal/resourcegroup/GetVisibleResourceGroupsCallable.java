/*
 * Fetches the visible resource groups through a ResourceGroupServiceCallable. It is built with the
 * no-argument superclass constructor and takes no parameters.
 */
package com.sysavio.workflow.resourcemanager.internal.resourcegroup;

import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.List;

public class GetVisibleResourceGroupsCallable
extends ResourceGroupServiceCallable<List<ResourceGroup>> {
	private static final long serialVersionUID = 1934386017402182784L;

	public GetVisibleResourceGroupsCallable(){
		super();
	}

	@Override	
	protected List<ResourceGroup> performServiceTask() throws Exception {
		// The service decides which groups count as visible; this class only forwards the call.
		return getService().getVisibleResourceGroups();
	}
}
