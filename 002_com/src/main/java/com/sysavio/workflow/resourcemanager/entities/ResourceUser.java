/*
 * Records one consumer that is using a resource, identified by the id of its consumer key and
 * stamped with the time the object was created. equals and hashCode go by that id, falling back to
 * object identity when it is -1, and the group id is read through the key.
 */
package com.sysavio.workflow.resourcemanager.entities;

import java.util.Date;

/**
 * A user of a particular resource.
 */
public class ResourceUser implements ResourceEntity {
	private static final long serialVersionUID = 4230156417582271639L;
	
	private long id;
	private ResourceConsumerKey key;
	private Date usageStartDate = new Date();
	
	private static final int HASHCODE_MULTIPLICATION_FACTOR = 29; 
	private static final int HASHCODE_ADDITION_FACTOR = 3763;

	protected ResourceUser() {
	}
	
	public ResourceUser(long id) {
		this.id = id;
	}

	/**
	 * The key must be non-null; getResourceGroupId later reads from it, so users built from only
	 * an id throw NullPointerException there.
	 */
	public ResourceUser(ResourceConsumerKey key) {
		this.key = key;
		this.id = key.getId();
	}
	
	public ResourceConsumerKey getResourceConsumerKey() {
		return key;
	}
	
	public long getId() {
		return id;
	}

	@Deprecated
	void setId(long id) {		
	}

	/** 
	 * Return the date that the allocation was started.
	 */
	public Date getUsageStartDate() {
		return usageStartDate;
	}

	@Deprecated
	public void setUsageStartDate(Date usageStartDate) {
		
	}

	public long getResourceGroupId() {
		return key.getResourceGroupId();
	}

	@Deprecated
	public void setResourceGroupId(long resourceGroupId) {
	}

	public boolean equals(Object obj) {
		if(obj instanceof ResourceUser) {
			ResourceUser resObj = (ResourceUser)obj;
			if(resObj.getId() == -1L || this.getId() == -1L) {
				return super.equals(obj);
			}
			return resObj.getId() == this.getId();
		}
		return false;
	}

	public int hashCode() {
		// For id 2: 2*29+3763 = 3821, which Long.hashCode returns unchanged.
		long hash = (id * HASHCODE_MULTIPLICATION_FACTOR) + HASHCODE_ADDITION_FACTOR;
		int hashCode = (new Long(hash)).hashCode();
		if(id == -1L) {
			hashCode = super.hashCode();
		}
		return hashCode;		
	}
	
	public Object clone() {
		ResourceUser clone = null;
		try {
			clone = (ResourceUser)super.clone();
			if(usageStartDate != null) {
				// The clone gets its own copy of the start date but shares the key.
				clone.usageStartDate = (Date)usageStartDate.clone();
			}
		} catch(CloneNotSupportedException e) {}
		return clone;
	}
}
