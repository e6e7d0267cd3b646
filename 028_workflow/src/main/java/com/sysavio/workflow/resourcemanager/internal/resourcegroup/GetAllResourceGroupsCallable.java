/*
 * Lists every resource group through a ResourceGroupServiceCallable. It is built with the
 * no-argument superclass constructor, so it carries no resource type id.
 */
package com.sysavio.workflow.resourcemanager.internal.resourcegroup;

import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.List;

public class GetAllResourceGroupsCallable
extends ResourceGroupServiceCallable<List<ResourceGroup>> {
	private static final long serialVersionUID = 141122529509339192L;

	public GetAllResourceGroupsCallable(){
		super();
	}

	@Override
	protected List<ResourceGroup> performServiceTask() throws Exception {
		return getService().getAllResourceGroups();
	}
}
