/*
 * Holds a resource group id, a queue item id and a neighbor queue item id, then hands all three to
 * the service's moveQueueItemDown when performServiceTask runs, returning the ResourceGroup it
 * yields.
 */
package com.sysavio.workflow.resourcemanager.internal.resourcegroup;

import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

public class MoveQueueItemDownCallable extends ResourceGroupServiceCallable<ResourceGroup>
{
	private static final long serialVersionUID = 6320891876618161684L;
	
	private long resourceGroupId;
	private long queueItemId;
	private long neighborQueueItemId;

	public MoveQueueItemDownCallable(long resourceTypeId,
										long resourceGroupId, 
										long queueItemId, 
										long neighborQueueItemId)
	{
		// The resource type id goes only to the superclass; this class keeps no copy of it.
		super(resourceTypeId);
		this.resourceGroupId = resourceGroupId;
		this.queueItemId = queueItemId;
		this.neighborQueueItemId = neighborQueueItemId;
	}
	
	@Override
	protected ResourceGroup performServiceTask() throws Exception 
	{
		// Nothing is caught here, so any exception from the service reaches the caller.
		return getService().moveQueueItemDown(resourceGroupId, queueItemId, neighborQueueItemId);
	}
}
