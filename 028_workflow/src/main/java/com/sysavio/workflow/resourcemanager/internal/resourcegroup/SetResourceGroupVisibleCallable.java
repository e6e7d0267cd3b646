/*
 * Holds a resource group id and a boolean flag, then passes both to the service's
 * setResourceGroupQueueUIVisibility when performServiceTask runs and returns its ResourceGroup.
 */
package com.sysavio.workflow.resourcemanager.internal.resourcegroup;

import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

public class SetResourceGroupVisibleCallable extends ResourceGroupServiceCallable<ResourceGroup>
{
	private static final long serialVersionUID = 7360728902421694950L;
	
	private long resourceGroupId;
	private boolean visible;

	public SetResourceGroupVisibleCallable(long resourceTypeId, long resourceGroupId, boolean visible)
	{
		// Only the superclass receives the resource type id.
		super(resourceTypeId);
		this.resourceGroupId = resourceGroupId;
		this.visible = visible;
	}
	
	@Override
	protected ResourceGroup performServiceTask() throws Exception 
	{
		// The flag is passed exactly as given, and service exceptions propagate uncaught.
		return getService().setResourceGroupQueueUIVisibility(resourceGroupId, visible);
	}
}
