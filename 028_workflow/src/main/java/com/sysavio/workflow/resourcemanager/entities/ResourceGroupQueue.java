/*
 * Keeps a resource group's waiting items as a list sorted by descending priority and, within one
 * priority, by ascending queue order date, so the item at index 0 is the next to be served.
 * add(item) finds the slot by binary search, while add(index, item) accepts a caller-chosen slot
 * only if both neighbours stay in order; both go through addItem, which points the item at the
 * parent group and updates the statistics. The queue and its ResourceGroup reference each other,
 * and setResourceGroup re-points every item whenever ResourceGroup.setQueue or ResourceGroup.clone
 * changes the owner.
 */
package com.sysavio.workflow.resourcemanager.entities;

import com.sysavio.workflow.core.ProcessPriority;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ResourceGroupQueue implements ResourceEntity, Iterable<ResourceGroupQueueItem>, Externalizable {
    private static final long serialVersionUID = -5418538065738959637L;
    /**
     * Back-reference to the owning group; it is copied into each item on insertion and reset
     * through setResourceGroup.
     */
    private ResourceGroup parentGroup;
    /**
     * Not written by writeExternal, so it is null after readExternal.
     */
    private transient ResourceGroupQueueItem current;
    /**
     * Largest size the list has reached; only addItem raises it, and neither remove nor clear
     * lowers it.
     */
    private int max;
    /**
     * Sum, in milliseconds, of the time between each removed item's queued date and its removal.
     */
    private long totalDelay;
    /**
     * Counts of successful insertions and successful removals; clear resets neither.
     */
    private int added;;
    private int removed;
    /**
     * Sorted list that every method below reads and changes directly.
     */
    private List<ResourceGroupQueueItem> queue = new ArrayList<ResourceGroupQueueItem>();

    public ResourceGroupQueue() {
        super();
    }

    public ResourceGroupQueue(ResourceGroup parent) {
        parentGroup = parent;
    }

    public ResourceGroup getResourceGroup() {
        return parentGroup;
    }

    /**
     * Set the parent resource group for this queue and for each queued item. Called by
     * ResourceGroup.setQueue to keep references consistent between group and queue.
     *
     * @param resourceGroup the parent resource group that has this queue.
     */
    public void setResourceGroup(ResourceGroup resourceGroup) {
        this.parentGroup = resourceGroup;
        if (this.queue != null) {
            for (ResourceGroupQueueItem item : queue) {
                if (item != null) {
                    item.setResourceGroup(resourceGroup);
                }
            }
        }
    }

    public ResourceGroupQueueItem getCurrent() {
        return current;
    }

    public void setCurrent(ResourceGroupQueueItem current) {
        this.current = current;
    }

    public int getMax() {
        return max;
    }

    public int getAdded() {
        return added;
    }

    public int getRemoved() {
        return removed;
    }

    public long getTotalDelay() {
        return totalDelay;
    }

    @Deprecated
    public List<ResourceGroupQueueItem> getQueuedItems() {
        return queue;
    }

    @Deprecated
    public void setQueuedItems(List<ResourceGroupQueueItem> queuedItems) {
        // A null argument becomes an empty list so the other methods can use queue without null
        // checks; a non-null list is kept as given, neither sorted nor checked.
        if (queuedItems == null) {
            queuedItems = new ArrayList<ResourceGroupQueueItem>();
        }
        this.queue = queuedItems;
    }

    /**
     * Returns the index at which the item was placed; a null item is rejected with
     * IllegalArgumentException.
     */
    public int add(ResourceGroupQueueItem queueItem) {
        if (queueItem != null) {
            int index = getInsertIndex(queueItem);
            addItem(index, queueItem);
            return index;
        } else {
            String msg = "Attempting to add null item to the queue for " + getGroupName() + ", ignoring null item.";
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Adds the given item at the given index in the queue, checking that the insertion
     * keeps the queue ordered by priority and queue order date.
     *
     * @param index the index of insertion.
     * @param queueItem the item to be inserted in the queue.
     * @throws IllegalArgumentException if queueItem is null or inserting it would violate the queue order.
     */
    public void add(int index, ResourceGroupQueueItem queueItem) {
        if (queueItem != null) {
            QueueItemComparator comparator = new QueueItemComparator();
            // With useDateEquals set, a neighbour of equal priority and date compares as 0, so the
            // item may go on either side of it; only a slot that is strictly out of order is
            // refused.
            comparator.useDateEquals = true;

            // Index 0 has no item above and an index equal to size() has no item below, so each
            // check is skipped at its end of the list.
            if (index > 0) {
                ResourceGroupQueueItem itemAbove = queue.get(index - 1);
                // if itemAbove > queueItem we can't insert!
                if (comparator.compare(itemAbove, queueItem) > 0) {
                    String msg = "Cannot insert item in queue since it violates queue order.";
                    throw new IllegalArgumentException(msg);
                }
            }
            if (index < size()) {
                ResourceGroupQueueItem itemBelow = queue.get(index);
                // if queueItem > itemBelow we can't insert!
                if (comparator.compare(queueItem, itemBelow) > 0) {
                    String msg = "Cannot insert item in queue since it violates queue order.";
                    throw new IllegalArgumentException(msg);
                }
            }
            addItem(index, queueItem);
        } else {
            String msg = "Attempting to add null item to the queue for " + getGroupName() + ", ignoring null item.";
            throw new IllegalArgumentException(msg);
        }
    }

    private void addItem(int index, ResourceGroupQueueItem queueItem) {
        // Ensures every queued item refers to this queue's parent group, whoever built it.
        queueItem.setResourceGroup(this.parentGroup); // for identity consistency
        queue.add(index, queueItem);
        added++;
        if (max < queue.size()) {
            max = queue.size();
        }
    }

    private int getInsertIndex(ResourceGroupQueueItem queueItem) {
        // In its default mode the comparator never returns 0, so binarySearch never reports a
        // match and returns -(insertionPoint) - 1; negating and subtracting one recovers the
        // point, e.g. a result of -3 gives index 2, and items equal in priority and date sort
        // before the new one.
        int insertIndex = Collections.binarySearch(queue, queueItem, new QueueItemComparator());
        return -(insertIndex + 1);
    }

    public boolean remove(ResourceGroupQueueItem queueItem) {
        if (queue.remove(queueItem)) {
            // Delay is counted only when the item was actually present, and it is measured from
            // the queued date rather than the queue order date used for sorting.
            totalDelay += System.currentTimeMillis() - queueItem.getQueuedDate().getTime();
            removed++;
            return true;
        }
        return false;
    }

    public void clear() {
        // Empties the list without touching max, added, removed or totalDelay.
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

    /**
     * Linear scan in queue order; returns the first item with that token id, or null if none
     * matches.
     */
    public ResourceGroupQueueItem findItem(long tokenId) {
        for (ResourceGroupQueueItem item : queue) {
            if (item.getTokenId() == tokenId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Same scan, matching on the item's own id.
     */
    public ResourceGroupQueueItem findItemByKey(long queueItemId) {
        for (ResourceGroupQueueItem item : queue) {
            if (item.getId() == queueItemId) {
                return item;
            }
        }
        return null;
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public Iterator<ResourceGroupQueueItem> iterator() {
        return queue.iterator();
    }

    public int size() {
        return queue.size();
    }

    /**
     * Makes a copy of this queue and each item in the queue. Returns null if exception occurred.
     *
     * @return the copy of this queue.
     */
    public ResourceGroupQueue clone() {
        ResourceGroupQueue clone = null;
        try {
            // super.clone copies the counters and the parentGroup reference; only the list and its
            // items are new.
            clone = (ResourceGroupQueue) super.clone();
            if (this.queue != null) {
                clone.queue = new ArrayList<ResourceGroupQueueItem>();
                for (ResourceGroupQueueItem item : queue) {
                    ResourceGroupQueueItem cloneItem = (ResourceGroupQueueItem) item.clone();
                    clone.queue.add(cloneItem);
                }
            }
        } catch (CloneNotSupportedException e) {
            //ignore
        }
        return clone;
    }

    /**
     * Used only to build the messages of the null-item exceptions.
     */
    private String getGroupName() {
        String groupName = null;
        if (parentGroup == null) {
            groupName = "unknown resource group";
        } else {
            groupName = "resource group [" + parentGroup.getId() + "]";
        }
        return groupName;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // Group and queue reference each other; standard object streams write an object already
        // written as a back-reference, so this does not recurse endlessly.
        out.writeObject(parentGroup);
        out.writeInt(max);
        out.writeLong(totalDelay);
        out.writeInt(added);
        out.writeInt(removed);
        out.writeObject(queue);
    }

    /**
     * Fields must be read in exactly the order writeExternal wrote them; changing one order
     * without the other corrupts the stream.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        this.parentGroup = (ResourceGroup) in.readObject();
        this.max = in.readInt();
        this.totalDelay = in.readLong();
        this.added = in.readInt();
        this.removed = in.readInt();
        this.queue = (List<ResourceGroupQueueItem>) in.readObject();
    }

    // -----------------------------------------------------------------------------------------------------------
    // Inner class
    // -----------------------------------------------------------------------------------------------------------

    private static final class QueueItemComparator implements Comparator<ResourceGroupQueueItem> {
        // when false, items with equal priority and date never compare as equal,
        // so a new item is placed after the existing equal ones
        private boolean useDateEquals = false;

        public int compare(ResourceGroupQueueItem i1, ResourceGroupQueueItem i2) {
            ProcessPriority p1 = i1.getPriority();
            ProcessPriority p2 = i2.getPriority();
            // Arguments are swapped so that the priority comparing greater sorts first.
            int diff = p2.compareTo(p1); // higher priority first
            if (diff != 0) {
                return diff;
            }
            // Within one priority, earlier queue order dates sort first.
            diff = i1.getQueueOrderDate().compareTo(i2.getQueueOrderDate()); // first in is first out
            if (diff != 0) {
                return diff;
            }
            return useDateEquals ? 0 : -1;
        }
    }
}
