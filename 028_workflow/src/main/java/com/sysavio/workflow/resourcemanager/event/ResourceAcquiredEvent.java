/*
 * Records that a queued request was given a resource. The queue item supplies the consumer key,
 * the group and the queue date, while the resource, the assigner name and the allocation time are
 * held here.
 */
package com.sysavio.workflow.resourcemanager.event;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceConsumerKey;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroupQueueItem;

import java.util.Date;

public class ResourceAcquiredEvent extends ResourceManagementEvent implements IResourceConsumerAware {
    private static final long serialVersionUID = -5385346382420640860L;
    private Resource resource;
    private String taskAssigner = null;
    private ResourceGroupQueueItem item;
    private Date allocationTime;

    public ResourceAcquiredEvent(ResourceGroupQueueItem item, Resource resource, String taskAssigner) {
        this.item = item;
        this.resource = resource;
        this.taskAssigner = taskAssigner;
        // Allocation time is the moment of construction, so the span from getStart to
        // getAllocationTime is the wait from queueing until this event was built.
        this.allocationTime = new Date();
    }

    @Override
    public ResourceConsumerKey getResourceConsumerKey() {
        return item.getResourceConsumerKey();
    }

    public Resource getResource() {
        return resource;
    }

    /**
     * Read through the queue item's consumer key, so the value depends on the item and not on the
     * resource held here.
     */
    public String getAllocatedResourceKey() {
        return getResourceConsumerKey().getAllocationKey();
    }

    public String getTaskAssigner() {
        return taskAssigner;
    }

    public ResourceGroup getResourceGroup() {
        return item.getResourceGroup();
    }

    public Date getStart() {
        return item.getQueuedDate();
    }

    public Date getAllocationTime() {
        return allocationTime;
    }

    @Override
    public String toString() {
        return getResourceConsumerKey() + ", event RESOURCE_ACQUIRED";
    }
}
