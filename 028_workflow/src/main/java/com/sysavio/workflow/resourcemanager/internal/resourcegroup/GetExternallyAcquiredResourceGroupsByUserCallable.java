package com.sysavio.workflow.resourcemanager.internal.resourcegroup;

import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.List;

/**
 * Finds the resource groups acquired externally by one user as a ResourceGroupServiceCallable. The
 * user name is stored with the type id and passed to the service when the task runs.
 */
public class GetExternallyAcquiredResourceGroupsByUserCallable
extends ResourceGroupServiceCallable<List<ResourceGroup>> {
	private static final long serialVersionUID = -2829105019594716355L;
	private String userName;
	
	public GetExternallyAcquiredResourceGroupsByUserCallable(Long resourceTypeId, String userName){
		super(resourceTypeId);
		this.userName = userName;
	}

	@Override	
	protected List<ResourceGroup> performServiceTask() throws Exception {
		// Only userName is passed here; the resource type id stays in the superclass.
		return getService().getExternallyAcquiredResourceGroupsByUser(userName);
	}
}
