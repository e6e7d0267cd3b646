/*
 * Identifies a resource consumer by its own id and its parent's id, both fixed at construction. It
 * also carries an optional group id, an allocation key that can be replaced, and a priority.
 */
package com.sysavio.workflow.resourcemanager.entities;

import com.sysavio.workflow.core.ProcessPriority;

public class ResourceConsumerKey implements ResourceEntity {
	private static final long serialVersionUID = -6847585356080940769L;
	
	private final long id;
	private final long parentId;
	private Long resourceGroupId;
	private String allocationKey;
	private ProcessPriority priority;
	
	public ResourceConsumerKey(long id, long parentId, Long resourceGroupId, String allocationKey, ProcessPriority priority) {
		this.id = id;
		this.parentId = parentId;
		this.resourceGroupId = resourceGroupId;
		this.allocationKey = allocationKey;
		this.priority = priority;
	}
	
	public long getId() {
		return this.id;
	}
	
	public long getParentId() {
		return this.parentId;
	}
	
	public Long getResourceGroupId() {
		return this.resourceGroupId;
	}
	
	public String getAllocationKey() {
		return this.allocationKey;
	}
	
	public void setAllocationKey(String allocationKey) {
		this.allocationKey = allocationKey;
	}
	
	public ProcessPriority getPriority() {
		return this.priority;
	}
	
	/**
	 * Clone the Resource Consumer
	 * @return - cloned resource
	 */
	public ResourceConsumerKey clone() {
		ResourceConsumerKey clone = null;
		try { 
			// super.clone copies fields shallowly, so the clone shares the key string, the group
			// id and the priority object with the original.
			clone = (ResourceConsumerKey)super.clone();
		} catch (CloneNotSupportedException ex) {
			// ignored, null is returned
		}
		return clone;
	}
	
	public String toString() {
		// Example: parent 7 and id 12 give "[7:12]".
		return "[" + parentId + ":"	+ id + "]";
	}
}
