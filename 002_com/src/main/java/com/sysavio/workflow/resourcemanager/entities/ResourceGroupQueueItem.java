/*
 * Holds one request waiting in a resource group's queue: the consumer key that asked, its
 * priority, the target group and when it was queued. The item's identity is the token id, taken
 * from the consumer key or passed in directly. equals and hashCode compare that id, and fall back
 * to object identity while it is still -1.
 */
package com.sysavio.workflow.resourcemanager.entities;

import com.sysavio.workflow.core.ProcessPriority;

import java.util.Date;

/**
 * An item in a ResourceGroupQueue, waiting on an allocation from a resource group.
 * The ordering of the queue items is defined in ResourceGroupQueue.
 */
public class ResourceGroupQueueItem implements ResourceEntity {
	private static final long serialVersionUID = 2688779597465739871L;	
	
	private int orderNumber;
	private Date queuedDate = new Date();
	/**
	 * Starts as the very same Date instance as queuedDate, so both report the creation time until
	 * a setter replaces one of them.
	 */
	private Date queueOrderDate = queuedDate;
	/**
	 * The value -1 marks an item without an id; equals and hashCode then treat it as unassigned.
	 */
	private long tokenId = -1L;
	private ResourceGroup resourceGroup;
	private ProcessPriority priority;
	private ResourceConsumerKey consumer;
	
	private static final int HASHCODE_MULTIPLICATION_FACTOR = 3; 
	private static final int HASHCODE_ADDITION_FACTOR = 37;
	
	
	public ResourceGroupQueueItem() {
	}

	public ResourceGroupQueueItem(long queueItemId) {
		this.tokenId = queueItemId;
	}

	/**
	 * Copies the id and priority out of the key, so the key must not be null; setPriority later
	 * changes only this item's copy of the priority.
	 */
	public ResourceGroupQueueItem(ResourceConsumerKey key) {
		this.consumer = key;
		this.tokenId = key.getId();
		this.priority = key.getPriority();
	}

	public ResourceConsumerKey getResourceConsumerKey() {
		return consumer;
	}
	
	public long getId() {
		return tokenId;
	}

	@Deprecated
	void setId(long id) {
	}

	/**
	 * @return order number of the item in the queue
	 */
	@Deprecated
	public int getOrderNumber() {
		return orderNumber;
	}

	@Deprecated
	public void setOrderNumber(int orderNumber) {
	}

	public Date getQueuedDate() {
		return queuedDate;
	}

	public void setQueuedDate(Date queuedDate) {
		this.queuedDate = queuedDate;
	}

	public Date getQueueOrderDate() {
		return queueOrderDate;
	}

	public void setQueueOrderDate(Date date) {
		this.queueOrderDate = date;
	}	
	
	public ResourceGroup getResourceGroup() {
		return resourceGroup;
	}

	public void setResourceGroup(ResourceGroup resourceGroup) {
		this.resourceGroup = resourceGroup;
	}

	public long getTokenId() {
		return tokenId;
	}

	@Deprecated
	public void setTokenId(long tokenId) {
		
	}

	/**
	 * Reads through to the consumer key, so on items built without a key this throws
	 * NullPointerException.
	 */
	public String getAllocationKey() {
		return consumer.getAllocationKey();
	}

	@Deprecated
	public void setAllocationKey(String allocationKey) {
	}

	
	public ProcessPriority getPriority() {
		return priority;
	}

	public void setPriority(ProcessPriority priority) {
		this.priority = priority;
	}

	public boolean equals(Object obj) {
		if(obj instanceof ResourceGroupQueueItem) {
			ResourceGroupQueueItem resObj = (ResourceGroupQueueItem)obj;
			if(resObj.getId() == -1L || this.getId() == -1L) {
				return super.equals(obj);
			}
			return resObj.getId() == this.getId();
		}
		return false;
	}

	public int hashCode() {
		// For id 5 this gives 5*3+37 = 52, and Long.hashCode of 52 is 52; an unassigned id uses
		// the identity hash instead, matching equals.
		long hash = (this.getId() * HASHCODE_MULTIPLICATION_FACTOR) + HASHCODE_ADDITION_FACTOR;
		int hashCode = (new Long(hash)).hashCode();
		if(this.getId() == -1L) {
			hashCode = super.hashCode();
		}
		return hashCode;
	}

	public Object clone() {
		ResourceGroupQueueItem clone = null;
		try {
			clone = (ResourceGroupQueueItem)super.clone();
			if(queuedDate != null) {
				// Gives the clone its own copy of queuedDate, while queueOrderDate and the other
				// references stay shared with the original.
				clone.queuedDate = (Date)queuedDate.clone();
			}
		} catch(CloneNotSupportedException e) {}
		return clone;
	}	
	
	public String toString() {
		return "" + this.getId();
	}

}
