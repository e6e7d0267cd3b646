/*
 * Holds a resource group id and a queue item id, then passes both to the service's
 * moveQueueItemToBottom when performServiceTask runs and returns its ResourceGroup.
 */
package com.sysavio.workflow.resourcemanager.internal.resourcegroup;

import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

public class MoveQueueItemToBottomCallable extends ResourceGroupServiceCallable<ResourceGroup>
{
	private static final long serialVersionUID = -138993244062656925L;
	
	private long resourceGroupId;
	private long queueItemId;

	public MoveQueueItemToBottomCallable(long resourceTypeId,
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
		// No neighbor id is needed here, and service exceptions propagate uncaught.
		return getService().moveQueueItemToBottom(resourceGroupId, queueItemId);
	}
}
