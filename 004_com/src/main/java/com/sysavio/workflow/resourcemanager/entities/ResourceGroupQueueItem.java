/*
 * Records one entry waiting in a resource group's queue: the token it stands for, a position
 * number, when it was queued and the group it belongs to. ResourceGroupQueue normally sets the
 * group reference when the item is added or when the queue is rebound. Equality and hashing use
 * the item id once it is assigned, and object identity before that. clone copies the date so the
 * copy can change it on its own.
 */
package com.sysavio.workflow.resourcemanager.entities;

import java.util.Date;

public class ResourceGroupQueueItem implements ResourceEntity {

    private static final long serialVersionUID = 2688779597465739871L;

    /**
     * -1 marks an item with no assigned id.
     */
    private long id = -1;
    /**
     * Stored as given; nothing here keeps it in step with the item's index in the queue list.
     */
    private int orderNumber;
    /**
     * Stamped at construction time unless setQueuedDate replaces it.
     */
    private Date queuedDate = new Date();
    private long tokenId;

    private ResourceGroup resourceGroup;

    public ResourceGroupQueueItem() {

    }

    public ResourceGroupQueueItem(long itemId) {
        this.id = itemId;
    }

    public long getId() {
        return this.id;
    }

    void setId(long id) {
        this.id = id;
    }

    public int getOrderNumber() {
        return this.orderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    public Date getQueuedDate() {
        return this.queuedDate;
    }

    public void setQueuedDate(Date queuedDate) {
        this.queuedDate = queuedDate;
    }

    public ResourceGroup getResourceGroup() {
        return this.resourceGroup;
    }

    public void setResourceGroup(ResourceGroup resourceGroup) {
        this.resourceGroup = resourceGroup;
    }

    public long getTokenId() {
        return this.tokenId;
    }

    public void setTokenId(long tokenId) {
        this.tokenId = tokenId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ResourceGroupQueueItem) {
            ResourceGroupQueueItem resObj = (ResourceGroupQueueItem) obj;
            // Ids decide equality only when both items have one; otherwise the result is reference
            // equality.
            if (resObj.getId() != -1 && this.getId() != -1) {
                return (resObj.getId() == this.getId());
            } else {
                return super.equals(obj);
            }
        } else {
            return false;
        }
    }

    private static final int HASHCODE_MULTIPLICATION_FACTOR = 3;
    private static final int HASHCODE_ADDITION_FACTOR = 37;

    @Override
    public int hashCode() {
        // For example, id 10 gives 10*3+37 = 67.
        long hash = this.id * HASHCODE_MULTIPLICATION_FACTOR + HASHCODE_ADDITION_FACTOR;
        int hashCode = new Long(hash).hashCode();
        // Uses the identity hash for -1 to match the identity fallback in equals.
        if (this.id == -1) {
            hashCode = super.hashCode();
        }
        return hashCode;
    }

    @Override
    public Object clone() {
        ResourceGroupQueueItem clone = null;
        try {
            clone = (ResourceGroupQueueItem) super.clone();


            if (this.queuedDate != null) {
                // Date is mutable, so the clone gets its own copy; the group reference stays
                // shared.
                clone.queuedDate = (Date) this.queuedDate.clone();
            }
        } catch (CloneNotSupportedException cnse) {
        }
        return clone;

    }

    @Override
    public String toString() {
        // Prints only the id, for example "-1" for an unsaved item.
        return "" + this.id;
    }

}
