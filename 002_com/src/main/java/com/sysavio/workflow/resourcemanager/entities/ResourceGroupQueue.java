package com.sysavio.workflow.resourcemanager.entities;

import com.sysavio.workflow.core.ProcessPriority;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Object representation of a resource manager's resource group queue
 */
public class ResourceGroupQueue implements ResourceEntity, Iterable<ResourceGroupQueueItem> {

    /**
     * Items are kept ordered by priority, highest first, then by queue order date, oldest first.
     * Items that tie on both keep their arrival order.
     */
    private static final long serialVersionUID = -5418538065738959637L;
    private ResourceGroup parentGroup;
    /**
     * Transient, so the current item is not serialized and is null after deserialization.
     */
    private transient ResourceGroupQueueItem current;
    /**
     * The counters max, added, removed and totalDelay are running statistics. clear() does not
     * reset them.
     */
    private int max;
    private long totalDelay;
    private int added;
    private int removed;

    private List<ResourceGroupQueueItem> queue = new ArrayList<ResourceGroupQueueItem>();


    public ResourceGroupQueue() {
        // default constructor
    }

    /**
     * Instantiates resource group queue
     *
     * @param parent the parent resource group
     */
    public ResourceGroupQueue(ResourceGroup parent) {
        this.parentGroup = parent;
    }

    /**
     * Returns the resource group
     *
     * @return ResourceGroup the resource group
     */
    public ResourceGroup getResourceGroup() {
        return parentGroup;
    }

    /**
     * Sets the resource group
     *
     * @param resourceGroup the resource
     */
    public void setResourceGroup(ResourceGroup resourceGroup) {
        // The new group is also pushed to every queued item, so items and queue point at the same
        // group. Null entries are skipped.
        this.parentGroup = resourceGroup;
        if (queue != null) {
            for (ResourceGroupQueueItem item : queue) {
                if (item != null) {
                    item.setResourceGroup(resourceGroup);
                }
            }
        }
    }

    /**
     * Retrieves the current resource group queue item
     *
     * @return the current resource group queue item
     */
    public ResourceGroupQueueItem getCurrent() {
        return current;
    }

    /**
     * Sets the current resource group queue item
     *
     * @param current the current resource group queue item
     */
    public void setCurrent(ResourceGroupQueueItem current) {
        this.current = current;
    }

    /**
     * Retrieves the largest number of elements the resource group queue has held
     *
     * @return the largest number of elements the resource group queue has held
     */
    public int getMax() {
        return max;
    }

    /**
     * Retrieves the number of elements added to the resource group queue
     *
     * @return the number of elements added to the resource group queue
     */
    public int getAdded() {
        return added;
    }

    /**
     * Retrieves the number of elements removed from the resource group queue
     *
     * @return the number of elements removed from the resource group queue
     */
    public int getRemoved() {
        return removed;
    }

    /**
     * Retrieves the total time the queue delayed all the elements removed from the resource group queue
     *
     * @return the total time the queue delayed all the elements removed from the resource group queue
     */
    public long getTotalDelay() {
        return totalDelay;
    }

    /**
     * Queues list queued items
     *
     * @return queued list
     */
    @Deprecated
    public List<ResourceGroupQueueItem> getQueuedItems() {
        return queue;
    }

    /**
     * Sets queued items
     *
     * @param queuedItems list of queued items
     */
    @Deprecated
    public void setQueuedItems(List<ResourceGroupQueueItem> queuedItems) {
        // A null list becomes an empty one, so the queue is never null afterwards. A non-null list
        // is used as the backing list itself and is not copied.
        if (queuedItems == null) {
            queuedItems = new ArrayList<ResourceGroupQueueItem>();
        }
        this.queue = queuedItems;
    }

    /**
     * Adds a ResourceGroupQueueItem to the resource group queue, returns
     * the index where the ResourceGroupQueueItem was added to the resource group queue
     *
     * @return int the index of the ResourceGroupQueueItem that was added
     */
    public int add(ResourceGroupQueueItem queueItem) {
        // A null item is rejected with an exception and nothing is inserted.
        if (queueItem == null) {
            String msg = "Attempting to add null item to the queue for " +
                         this.getGroupName() + ", ignoring null item.";

            throw new IllegalArgumentException(msg);
        }

        // The index falls after every item with equal priority and date. For example, with A and B
        // already queued and equal to C, C goes to index 2.
        int index = getInsertIndex(queueItem);
        addItem(index, queueItem);
        return index;
    }

    public void add(int index, ResourceGroupQueueItem queueItem) {
        if (queueItem == null) {
            String msg = "Attempting to add null item to the queue for " +
                         this.getGroupName() + ", ignoring null item.";

            throw new IllegalArgumentException(msg);
        }

        QueueItemComparator comparator = new QueueItemComparator();
        // Here items equal on priority and date compare as 0, so an index anywhere inside a run of
        // equal items is accepted.
        comparator.useDateEquals = true;

        // check the item above has the proper order date
        if (index > 0) { // if there is an item above it
			// An index past size() or below 0 makes the list get throw IndexOutOfBoundsException
			// before anything is inserted.
			ResourceGroupQueueItem itemAbove =  queue.get(index - 1);

            if (comparator.compare(itemAbove, queueItem) > 0) {
                String msg = "Cannot insert item in queue since it violates queue order.";
                throw new IllegalArgumentException(msg);
            }
        }

        // check the item below has the proper order date
        if (index < this.size()) { // if there is an item below it
            ResourceGroupQueueItem itemBelow =  queue.get(index);

            if (comparator.compare(queueItem, itemBelow) > 0) {
                String msg = "Cannot insert item in queue since it violates queue order.";
                throw new IllegalArgumentException(msg);
            }
        }

        addItem(index, queueItem);
    }

    private void addItem(int index, ResourceGroupQueueItem queueItem) {
        // The item takes this queue's group before it is inserted.
        queueItem.setResourceGroup(parentGroup);
        queue.add(index, queueItem);
        added++;
        // max is the high-water mark of the queue size.
        if (max < queue.size()) {
            max = queue.size();
        }
    }

    private int getInsertIndex(ResourceGroupQueueItem queueItem) {
        // The binary search relies on the list already being sorted by this comparator. Lists set
        // through setQueuedItems are not checked. The comparator never returns 0 here, so for
        // example a result of -3 becomes insertion point 2.
        int insertIndex = Collections.binarySearch(queue, queueItem, new QueueItemComparator());

        // The comparator never reports equality here, so the search result is
        // -(insertion point) - 1; convert it back to the insertion point.
        return -(insertIndex + 1);
    }

    /**
     * Removes the ResourceGroupQueueItem from the resource group queue
     *
     * @param queueItem the ResourceGroupQueueItem
     * @return boolean the result of the remove operation
     */
    public boolean remove(ResourceGroupQueueItem queueItem) {
        // Removal goes by the item's equals. Only a successful removal adds to totalDelay and
        // removed. The delay is now minus the queued date in milliseconds, so the queued date must
        // be non-null.
        if (queue.remove(queueItem)) {

            // add to total delay the difference between now and when the item was queued
            totalDelay += System.currentTimeMillis() - queueItem.getQueuedDate().getTime();
            removed++;

            return true;
        }

        return false;
    }

    /**
     * Clears all queued items
     */
    public void clear() {
        // Clearing does not count toward removed or totalDelay.
        queue.clear();
    }

    /**
     * Retrieves the specified ResourceGroupQueueItem
     *
     * @param index The index of element to be returned
     * @return Returns the ResourceGroupQueueItem at the specified index
     */
    public ResourceGroupQueueItem get(int index) {
        return queue.get(index);
    }

    /**
     * Returns the true if this list contains the specified ResourceGroupQueueItem
     *
     * @param queueItem The element whose presence in this list is to be tested.
     *
     * @return true if this list contains the specified ResourceGroupQueueItem
     */
    public boolean contains(ResourceGroupQueueItem queueItem) {
        return queue.contains(queueItem);
    }

    /**
     * Returns the index in the resource group queue of the ResourceGroupQueueItem
     *
     * @param queueItem The ResourceGroupQueueItem to return the index of
     * @return The index of the ResourceGroupQueueItem
     */
    public int indexOf(ResourceGroupQueueItem queueItem) {
        return queue.indexOf(queueItem);
    }

    /**
     * Retrieves a resource group queue item from it's token id
     *
     * @param tokenId the token id
     * @return resource group queue item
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
     * Retrieves a resource group queue item from it's id
     *
     * @param queueItemId a resource group queue item's id
     * @return resource group queue item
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

    @Override
    public Iterator<ResourceGroupQueueItem> iterator() {
        // This is the backing list's iterator. Removing through it bypasses the counters.
        return queue.iterator();
    }

    public int size() {
        return queue.size();
    }

    /**
     * Clones the ResourceGroupQueue
     */
    @Override
    public ResourceGroupQueue clone() {
        ResourceGroupQueue clone = null;
        try {
            // super.clone copies the counters, the parent group and current as they are. Only the
            // list and its items are copied below.
            clone = (ResourceGroupQueue) super.clone();

            if (queue != null) {
                clone.queue = new ArrayList<ResourceGroupQueueItem>();

                for (ResourceGroupQueueItem item : queue) {
                    ResourceGroupQueueItem cloneItem = (ResourceGroupQueueItem) item.clone();
                    clone.queue.add(cloneItem);
                }
            }
        } catch (CloneNotSupportedException e) {
            // ignored; null is returned
        }
        return clone;
    }

    private String getGroupName() {
        String groupName = null;
        if (this.parentGroup == null) {
            groupName = "unknown resource group";
        } else {
            groupName = "resource group [" + this.parentGroup.getId() + "]";
        }
        return groupName;
    }


    private static final class QueueItemComparator implements Comparator<ResourceGroupQueueItem> {
        private boolean useDateEquals = false;

        @Override
        public int compare(ResourceGroupQueueItem i1, ResourceGroupQueueItem i2) {
            // Priorities are compared in reverse order (p2 against p1), so an item whose priority
            // compares higher sorts first. A null priority or date throws NullPointerException.
            ProcessPriority p1 = i1.getPriority();
            ProcessPriority p2 = i2.getPriority();
            int diff = p2.compareTo(p1);
            if (diff != 0) { return diff; }

            // Within equal priority, the earlier queue order date comes first.
            diff = i1.getQueueOrderDate().compareTo(i2.getQueueOrderDate());
            if (diff != 0) { return diff; }

            // If the search is for a particular location, check if the dates are equal.
            // Otherwise, should return -1 to get the location where an item will be put
            // if add is called.
            return this.useDateEquals ? 0 : -1;
        }
    }
}
