package com.sysavio.workflow.resourcemanager.entities;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import com.sysavio.workflow.resourcemanager.ResourceManagement;

/**
 * Resource Group contains the logical grouping of resources.
 */
public class ResourceGroup implements ResourceEntity {
	private static final long serialVersionUID = 1285262482920125179L;
	/**
	 * -1 marks an unsaved group. equals and hashCode fall back to identity for it.
	 */
	private long id = -1;
	private String name;
	private boolean internallyAcquired = true;
	private ResourceType resourceType;
	private int protectionKeyId = -1;
	/**
	 * The queue is built holding a back reference to this group.
	 */
	private ResourceGroupQueue queue = new ResourceGroupQueue(this);
	/**
	 * This is transient; writeObject writes the resources itself, sorted by id.
	 */
	private transient Set<Resource> resources = new HashSet<Resource>();
	private String functionalType;
	private boolean visible;
	
	private static final int HASHCODE_MULTIPLICATION_FACTOR = 13;
	private static final int HASHCODE_ADDITION_FACTOR = 841;
	/**
	 * These name system properties. The first is read in isConsumerTracingDisabled.
	 */
	public static final String RESOURCE_CONSUMER_TRACE_DISABLE_PROPERTY =
		"com.sysavio.workflow.resourcemanager.consumertrace.disable";
	public static final String RESOURCE_QUEUE_WAIT_TIMEOUT_PROPERTY =
		"com.sysavio.workflow.resourcemanager.queueWaitTimeoutSeconds";

	private boolean sendCreatedEvent = false;

	public ResourceGroup() {
	}
	
	public ResourceGroup(long resourceGroupId) {
		this.id = resourceGroupId;
	}
	
	public String getFunctionalType() {
		return functionalType;
	}

	public void setFunctionalType(String functionalType) {
		this.functionalType = functionalType;
	}

	/**
	 * @return the visible
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * @param visible the visible to set
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the internallyAcquired
	 */
	public boolean isInternallyAcquired() {
		return internallyAcquired;
	}

	/**
	 * @param internallyAcquired the internallyAcquired to set
	 */
	public void setInternallyAcquired(boolean internallyAcquired) {
		this.internallyAcquired = internallyAcquired;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the resourceType
	 */
	public ResourceType getResourceType() {
		return resourceType;
	}

	/**
	 * @param resourceType the resourceType to set
	 */
	public void setResourceType(ResourceType resourceType) {
		this.resourceType = resourceType;
	}
	
	/**
	 * @return collection of resources that are members of this resource group.
	 */
	public Set<Resource> getResources() { 
		return this.resources;
	}

	/**
	 * Replace the entire set of resources with the given collection.
	 * @param resources - new set of resources.
	 */
	public void setResources(Set<Resource> resources) {
		// The given set is kept, not copied, so later changes to it show here.
		this.resources = resources;
	}

	/**
	 * Remove all resources from this resource group.
	 */
	public void removeAllResources() { 
		this.resources.clear();
	}

	/**
	 * Add a resource (without any guaranteed order) 
	 * @param resource - resource to add. 
	 */
	public void addResource(Resource resource) {
		// contains uses Resource.equals, so a resource with an id already present is not added
		// again.
		if (resource != null && !this.resources.contains(resource)) {
			this.resources.add(resource);
		}
	}
	
	/**
	 * Remove the specified resource from this list of resources. 
	 * @param resource - resource to remove
	 */
	public void removeResource(Resource resource) { 
		this.resources.remove(resource);
	}

	/**
	 * @return the queue
	 */
	public ResourceGroupQueue getQueue() {
		return queue;
	}

	/**
	 * @param queue the queue to set
	 */
	public void setQueue(ResourceGroupQueue queue) {
		this.queue = queue;
		if (queue != null) {
			// Repoints the new queue's owner at this group.
			queue.setResourceGroup(this);
		}
	}

	/**
	 * @return protectionKeyId
	 */
	public int getProtectionKeyId() {
		return protectionKeyId;
	}

	/**
	 * @param protectionKeyId the Protection Key Id to set
	 */
	public void setProtectionKeyId(int protectionKeyId) {
		this.protectionKeyId = protectionKeyId;
	}

	/**
	 * @return whether a created event is to be sent for the ResourceGroupQueue
	 */
	public boolean isSendCreatedEvent() {
		return sendCreatedEvent;
	}

	/**
	 * @param sendCreatedEvent - true if sending created event 
	 */
	public void setSendCreatedEvent(boolean sendCreatedEvent) {
		this.sendCreatedEvent = sendCreatedEvent;
	}

	public boolean isConsumerTracingDisabled() {
		boolean disabled = false;

		// Externally acquired groups and human resource groups return false before the property is
		// read.
		if (!isInternallyAcquired()) {
			return disabled;
		}

		String systemId = (resourceType != null) ? resourceType.getSystemId() : null;
		// Groups of the human resource system ignore the system property
		if (ResourceManagement.HUMAN_RESOURCE_SYSTEM_ID.equals(systemId)) {
			return disabled;
		}

		try {
			// True only when the property is set to "true", ignoring case. A runtime error such as
			// a security check leaves it false.
			disabled = Boolean.getBoolean(RESOURCE_CONSUMER_TRACE_DISABLE_PROPERTY);
		} catch (RuntimeException ex) {
			// ignored
		}

		return disabled;
	}

 	/**
 	 * Tracing is driven only by the system property, so this setter always throws.
 	 */
 	public void setConsumerTracingDisabled(boolean consumerTracingDisabled) {
		throw new RuntimeException("Operation not supported.");
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if(obj instanceof ResourceGroup) {
			ResourceGroup resObj = (ResourceGroup)obj;
			
			if (resObj.getId() == -1 || this.getId() == -1) {
				return super.equals(obj);
			}
			
			return resObj.getId() == this.getId(); 
		}
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Example: id 3 gives 3*13+841 = 880.
		long hash = (this.id * HASHCODE_MULTIPLICATION_FACTOR) + HASHCODE_ADDITION_FACTOR;
		int hashCode = new Long(hash).hashCode();
		
		if (this.id == -1) {
			hashCode = super.hashCode();	
		}
		
		return hashCode;
	}
	
	public ResourceGroup clone() {
		ResourceGroup clone = null;
		try {
			clone = (ResourceGroup)super.clone();
			if (this.resourceType != null) {
				clone.resourceType = this.resourceType.clone();
			}
			if (this.resources != null) {
				// A new set holding the same Resource objects.
				clone.resources = new HashSet<Resource>(this.resources);
			}
			if (this.queue != null) {
				// setQueue points the copied queue and its items at the clone.
				clone.setQueue(this.queue.clone());
			}
		} catch (CloneNotSupportedException ex) {
			// ignored, null is returned
		}
		
		return clone;
	}
	
	public String toString() {
		return "[" + getId() + "] " + getName();
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.defaultWriteObject();
		
		// Resources sharing an id collapse to one entry in the sorted set.
		TreeSet<Resource> sortedResources = new TreeSet<Resource>(new ResourceComparator());
		sortedResources.addAll(resources);
		
		stream.writeObject(sortedResources);
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException	{
		stream.defaultReadObject();
		
		// The transient field is null after defaultReadObject, so it is rebuilt here.
		this.resources = new HashSet<Resource>();
		Set<Resource> sortedResources = (Set<Resource>)stream.readObject();
		if (sortedResources != null) {
			this.resources.addAll(sortedResources);
		}
	}
	
	/**
	 * Serializable because a serialized TreeSet writes its comparator.
	 */
	private final static class ResourceComparator implements Comparator<Resource>, Serializable {
		private static final long serialVersionUID = -4939027384544021835L;

		public int compare(Resource o1, Resource o2) {
			Long id1 = o1.getId();
			Long id2 = o2.getId();
			
			return id1.compareTo(id2);
		}
	}
}
