/*
 * Holds a resource group id and a queue item id, then passes both to the service's
 * moveQueueItemToTop when performServiceTask runs and returns its ResourceGroup.
 */
package com.sysavio.workflow.resourcemanager.internal.resourcegroup;

import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

public class MoveQueueItemToTopCallable extends ResourceGroupServiceCallable<ResourceGroup>
{
	private static final long serialVersionUID = 1914773811278940279L;
	
	private long resourceGroupId;
	private long queueItemId;

	public MoveQueueItemToTopCallable(long resourceTypeId,
										long resourceGroupId, 
										long queueItemId)
	{
		// Only the superclass receives the resource type id.
		super(resourceTypeId);
		this.resourceGroupId = resourceGroupId;
		this.queueItemId = queueItemId;
	}
	
	@Override
	protected ResourceGroup performServiceTask() throws Exception 
	{
		// Unlike the up variant, no neighbor id is passed; exceptions propagate uncaught.
		return getService().moveQueueItemToTop(resourceGroupId, queueItemId);
	}
}
