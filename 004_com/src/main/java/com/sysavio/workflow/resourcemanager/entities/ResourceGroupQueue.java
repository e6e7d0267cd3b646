/*
 * Wraps an ordered list of queue items for one resource group and keeps each item's group
 * reference equal to the queue's parent. Items receive their group when they are added through
 * add, and again whenever setResourceGroup changes the parent, so callers should add through this
 * class rather than the raw list. Null items are refused by add and stripped when a whole list is
 * loaded, with a logged warning in each case. Iteration follows list order, and clone copies every
 * item while keeping the same parent reference until a group rebinds it.
 */
package com.sysavio.workflow.resourcemanager.entities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ResourceGroupQueue implements ResourceEntity, Iterable<ResourceGroupQueueItem> {

    private static final long serialVersionUID = -5418538065738959637L;

    private static final Logger logger = Logger.getLogger(ResourceGroupQueue.class);

    /**
     * The back-reference is carried over unchanged by clone, which is why ResourceGroup.clone
     * rebinds the cloned queue through setQueue.
     */
    private ResourceGroup parentGroup;

    private List<ResourceGroupQueueItem> queue = new ArrayList<ResourceGroupQueueItem>();

    public ResourceGroupQueue() {

    }

    public ResourceGroupQueue(ResourceGroup parent) {
        this.parentGroup = parent;
    }

    public ResourceGroup getResourceGroup() {
        return this.parentGroup;
    }

    public void setResourceGroup(ResourceGroup resourceGroup) {
        this.parentGroup = resourceGroup;

        if (queue != null) {
            // Passes the new group to every item, so no item keeps pointing at an earlier owner.
            for (ResourceGroupQueueItem item : queue) {

                if (item != null) {
                    item.setResourceGroup(resourceGroup);
                }
            }
        }
    }

    @Deprecated
    public List<ResourceGroupQueueItem> getQueuedItems() {
        // Returns the live list; changes made through it bypass the null check and the group
        // binding in add.
        return queue;
    }

    @Deprecated
    public void setQueuedItems(List<ResourceGroupQueueItem> queuedItems) {

        if (queuedItems == null) {
            // A null list is treated as empty.
            queuedItems = new ArrayList<ResourceGroupQueueItem>();
        }

        boolean hasNullItems = queuedItems.contains(null);

        if (hasNullItems) {
            logger.warn("Found null items in the queue for " + this.getGroupName() + " when loading the queue, filtering all null items.");
        }

        // List.remove(Object) drops one null per call and returns whether it found one; for
        // example, [a, null, b, null] takes three calls, the last returning false, to reach [a,
        // b].
        while (hasNullItems) {
            hasNullItems = queuedItems.remove(null);
        }

        // Items loaded this way keep whatever group they already had, because setResourceGroup is
        // not called here.
        this.queue = queuedItems;
    }

    public void add(ResourceGroupQueueItem queueItem) {
        // Appends by delegating to the indexed add at position size().
        this.add(queue.size(), queueItem);
    }

    public void add(int index, ResourceGroupQueueItem queueItem) {

        if (queueItem == null) {
            String msg = "Attempting to add null item to the queue for " + this.getGroupName() + ", ignoring null item.";
            // The new exception gives the warning the caller's stack trace; the queue is left
            // unchanged.
            logger.warn(msg, new Exception("Cannot add null queue item to the queue."));
            return;
        }

        queueItem.setResourceGroup(this.parentGroup);

        // The index must lie between 0 and size() inclusive, or List.add throws
        // IndexOutOfBoundsException.
        queue.add(index, queueItem);
    }

    public boolean remove(ResourceGroupQueueItem queueItem) {
        // Matches by item equality, so once ids are assigned, a different instance with the same
        // id removes the stored item; returns whether anything was removed.
        return queue.remove(queueItem);
    }

    public void clear() {
        queue.clear();
    }

    public ResourceGroupQueueItem get(int index) {
        return queue.get(index);
    }

    public boolean contains(ResourceGroupQueueItem queueItem) {
        return queue.contains(queueItem);
    }

    public int indexOf(ResourceGroupQueueItem queueItem) {
        return queue.indexOf(queueItem);
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    @Override
    public Iterator<ResourceGroupQueueItem> iterator() {
        return queue.iterator();
    }

    public int size() {
        return queue.size();
    }

    @Override
    public Object clone() {
        ResourceGroupQueue clone = null;
        try {
            clone = (ResourceGroupQueue) super.clone();


            if (this.queue != null) {
                clone.queue = new ArrayList<ResourceGroupQueueItem>();
                for (ResourceGroupQueueItem item : this.queue) {
                    // Each cloned item keeps the original's group reference until setResourceGroup
                    // rebinds it.
                    ResourceGroupQueueItem cloneItem = (ResourceGroupQueueItem) item.clone();
                    clone.queue.add(cloneItem);
                }
            }
        } catch (CloneNotSupportedException cnse) {
        }
        return clone;
    }

    private String getGroupName() {

        String groupName = null;
        if (this.parentGroup == null) {
            groupName = "unknown resource group";
        } else {
            // For example, a group with id 12 is described as "resource group [12]".
            groupName = "resource group [" + this.parentGroup.getId() + "]";
        }
        return groupName;
    }
}
