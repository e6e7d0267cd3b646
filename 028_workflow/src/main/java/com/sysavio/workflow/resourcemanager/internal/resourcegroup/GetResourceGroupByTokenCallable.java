/*
 * Looks up the resource group for a token id as a ResourceGroupServiceCallable. It uses the
 * no-argument superclass constructor, so no resource type id is given.
 */
package com.sysavio.workflow.resourcemanager.internal.resourcegroup;

import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

public class GetResourceGroupByTokenCallable
extends ResourceGroupServiceCallable<ResourceGroup> {
	private static final long serialVersionUID = -3123314460169324491L;
	private long tokenId;
	
	public GetResourceGroupByTokenCallable(long tokenId){
		super();
		this.tokenId = tokenId;
	}

	@Override	
	protected ResourceGroup performServiceTask() throws Exception {
		// The token id is the only key sent to the service.
		return getService().getResourceGroupByToken(tokenId);
	}
}
