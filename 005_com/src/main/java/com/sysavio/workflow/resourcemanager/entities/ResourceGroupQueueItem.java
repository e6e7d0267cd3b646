package com.sysavio.workflow.resourcemanager.entities;

import java.util.Date;

/**
 * A domain class for a resource group queue item.
 */
public class ResourceGroupQueueItem implements ResourceEntity {
	private static final long serialVersionUID = 2688779597465739871L;
	
	/**
	 * An id of -1 means unsaved, and such items compare by identity. queuedDate defaults to the
	 * construction time unless set, and orderNumber defaults to 0.
	 */
	private long id = -1;
	private int orderNumber;
	private Date queuedDate = new Date();
	private long tokenId;
	private ResourceGroup resourceGroup;
	private String allocationKey;
	
	private static final int HASHCODE_MULTIPLICATION_FACTOR = 3;
	private static final int HASHCODE_ADDITION_FACTOR = 37;
	
	/**
	 * Default constructor 
	 */
	public ResourceGroupQueueItem() {
		super();
	}
	
	/**
	 * Constructor that takes in the id.
	 * 
	 * @param itemId id of this queue item
	 */
	public ResourceGroupQueueItem(long itemId) {
		this();
		this.id = itemId;
	}
	
	/**
	 * Getter for id
	 * 
	 * @return id
	 */
	public long getId() {
		return id;
	}
	
	/**
	 * Setter for id
	 * 
	 * @param id is the ID of the queued item
	 */
	void setId(long id) {
		this.id = id;
	}
	
	/**
	 * The order of priority with which this item was queued.
	 * 
	 * @return priority number
	 */
	public int getOrderNumber() {
		return orderNumber;
	}

	/**
	 * The order of priority with which this item was queued.
	 * 
	 * @param priorityNum priority number to set
	 */
	public void setOrderNumber(int priorityNum) {
		this.orderNumber = priorityNum;
	}
	
	/**
	 * Date when this item was enqueued.
	 * 
	 * @return queuedDate is the date
	 */
	public Date getQueuedDate() {
		return queuedDate;
	}
	
	/**
	 * Date when this item was enqueued.
	 * 
	 * @param queuedDate is the date
	 */
	public void setQueuedDate(Date queuedDate) {
		this.queuedDate = queuedDate;
	}
	
	/**
	 * 
	 * @return the resourceGroup to which this queued item belongs
	 */
	public ResourceGroup getResourceGroup() {
		return this.resourceGroup;
	}

	/**
	 * Should only be called by ResourceGroupQueue internally.
	 * 
	 * @param group to which this queued item belongs
	 */
	public void setResourceGroup(ResourceGroup group) {	
		this.resourceGroup = group;
	}	
	
	/**
	 * The ID of the token that is/will be assigned to the item in the queue 
	 * 
	 * @return tokenId for the item in the resource queue
	 */
	public long getTokenId() {
		return this.tokenId;
	}
	
	/**
	 * The ID of the token that is/will be assigned to the item in the queue 
	 * 
	 * @param tokenId for the item in the resource queue
	 */
	public void setTokenId(long tokenId) {
		this.tokenId = tokenId;
	}
	
	/**
	 * @return the allocation key
	 */
	public String getAllocationKey() {
		return allocationKey;
	}

	/**
	 * @param allocationKey the allocation key to set
	 */
	public void setAllocationKey(String allocationKey) {
		this.allocationKey = allocationKey;
	}


	/**
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ResourceGroupQueueItem) {
			ResourceGroupQueueItem resObj = (ResourceGroupQueueItem) obj;
			// If either id is -1, only the same instance is equal. Otherwise equal ids mean equal
			// items.
			if (resObj.getId() == -1 || this.getId() == -1) {
				return super.equals(obj);
			} else {
				if (resObj.getId() == this.getId()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// entities without an id fall back to the identity hash code
		long hash = HASHCODE_MULTIPLICATION_FACTOR * this.id + HASHCODE_ADDITION_FACTOR;
		// Worked example: id 10 gives 3 * 10 + 37 = 67.
		int hashCode = new Long(hash).hashCode();
		if (id == -1) {
			hashCode = super.hashCode();
		}
		return hashCode;
	}
	
	/**
	 *
	 *	Creates a clone or copy of this object, including all of the references contained there within
	 */
	@Override
	public Object clone() {
		ResourceGroupQueueItem clone = null;
		try {
			clone = (ResourceGroupQueueItem) super.clone();
			if (this.queuedDate != null) {
				// Copies the Date, so changing the clone's date leaves the original's unchanged.
				// resourceGroup is still shared until the owning queue re-parents the clone.
				clone.queuedDate = (Date) this.queuedDate.clone();
			}
		} catch (CloneNotSupportedException cne) {
			clone = null;
		}
		return clone;
	};
	
	@Override
	public String toString() {
		// Prints only the id, for example "-1" for an unsaved item.
		return new StringBuilder()
				.append(this.id)
				.toString();
	}
}
