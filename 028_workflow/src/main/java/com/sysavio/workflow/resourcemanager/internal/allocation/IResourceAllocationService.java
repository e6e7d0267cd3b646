package com.sysavio.workflow.resourcemanager.internal.allocation;

import com.sysavio.workflow.auth.domain.ProtectionKey;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.resourcemanager.entities.ResourceConsumerKey;
import com.sysavio.workflow.resourcemanager.internal.IResourceManagementService;

import java.util.Set;

import org.jbpm.graph.exe.Token;

/**
 * Interface defining internal Resource Allocation to the ResourceStateManager.
 */
public interface IResourceAllocationService extends IResourceManagementService
{
    /**
     * Request a resource allocation for a token.
     * @param tokenId id of the token that made the request. 
     * @param consumerKey key of the resource consumer that requested a resource
     * @param protectionKeys the protection keys of the request.
     * @return true if the resource allocation succeeded, otherwise false.
     */ 
    boolean requestResourceAllocation(long tokenId, ResourceConsumerKey consumerKey, Set<ProtectionKey>protectionKeys);

    
    /**
     * Method to dequeue a token from the queue for specified resource.
     * @param resourceId the resource id for which a token needs to be dequeued.
     * @param token the process token;
     * @return true if the dequque operation succeeded.
     */
    boolean dequeueToken(long resourceId, Token token);
    
 
    /**
     * Method to move a queue item up or down to a specified priority level.
     * @param resourceId the resource id 
     * @param tokenId the id of the queue item 
     * @param priority the process priority.
     * @return true if successful
     */
    boolean repositionQueuedToken(long resourceId, long tokenId, ProcessPriority priority); 
     
    
    /**
     * Method to move an item up in the queue to the top, but within it's priority level
     * @param resourceId the resource identifier
     * @param groupingToken the grouping token
     * @return true if the operation succeeded.
     */
    boolean moveQueueItemToTop(long resourceId, long groupingToken);

    
    /**
     * Method to move a queue item down in the queue to the bottom, but within it's priority level
     * @param resourceId the resource identifier
     * @param groupingToken the grouping token
     * @return true if the operation succeeded.
     */
    boolean moveQueueItemToBottom(long resourceId, long groupingToken);

    /**
     * Method to move a queue item up in the queue by a number of positions, but within it's priority level
     * @param resourceId the resource identifier
     * @param groupingToken the grouping token
     * @param places the number of places to move up.
     * @return true if the operation succeeded.
     */
    boolean moveQueueItemUp(long resourceId, long groupingToken, long places);

    
    /**
     * Method to move a queue item down in the queue by a number of positions, but within it's priority level
     * @param resourceId the resource identifier
     * @param groupingToken the grouping token
     * @param places the number of places to move down.
     * @return true if the operation succeeded.
     */
    boolean moveQueueItemDown(long resourceId, long groupingToken, long places);

    /**
     * Method to perform allocation for the given resource.
     * @param resourceId the resource id for which the allocation is to be performed.
     * @return true if the operation succeeded.
     */
    boolean performInternalAllocation(long resourceId);
    
    /**
     * Method to attempt an allocation externally for the purpose of finding the a suitable resource to forward the external consumer to.
     * @param consumerKey the external key of the consumer.
     */
    boolean performExternalAllocation(ResourceConsumerKey consumerKey, String type, String name);
        
    /**
    * Release the given token for the consumer.
    * @param token the token being released.
    * @param key the unique consumer key for this consumer.
    * @return true when token was released.
    */
    boolean releaseToken(Token token, ResourceConsumerKey key);

    /**
     * Move all the non allocated queue items to available state so they get a chance to try and allocate.
     * @param resourceId the id of the resource that needs to notify the queued items what is happening
     */
    void notifyQueues(long resourceId);
        
    /**
     * Method to release a token on this resource
     * @param resourceId for which to release the token
     * @param tokenId the id of the token to release
     * @return true when token was released.
     */
    boolean releaseToken(long resourceId, long tokenId);
}
