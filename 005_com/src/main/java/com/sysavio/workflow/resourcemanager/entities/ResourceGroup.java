package com.sysavio.workflow.resourcemanager.entities;

import java.util.HashSet;
import java.util.Set;

/**
 * A domain class for a resource group.
 */

public class ResourceGroup implements ResourceEntity {
	/**
	 * Equal by id once assigned. An id of -1 means unsaved and compares by identity. Each group
	 * starts with its own empty queue whose parent is this group.
	 */
	private static final long serialVersionUID = 1285262482920125179L;

	private long id = -1;
	private String name;
	private boolean internallyAcquired = true;
	private ResourceType resourceType;
	private int protectionKeyId = -1;

	/**
	 * The queue receives this group while the group is still being constructed. The queue
	 * constructor only stores the reference.
	 */
	private ResourceGroupQueue queue = new ResourceGroupQueue(this);

	private Set<Resource> resources = new HashSet<Resource>();
	private String functionalType;
	private boolean visible;
	
	private static final int HASHCODE_MULTIPLICATION_FACTOR = 13;
	private static final int HASHCODE_ADDITION_FACTOR = 841;
	
	/**
	 * Default constructor
	 */
	public ResourceGroup() {
		super();
	}
	
	/**
	 * Constructor that passes in the id.
	 * 
	 * @param groupId id of this entity.
	 */
	public ResourceGroup(long groupId) {
		this();
		this.id = groupId;
	}
	/**
	 * @return the functionalType
	 */
	public String getFunctionalType() {
		return functionalType;
	}

	/**
	 * @param functionalType the functionalType to set
	 */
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
	 * @param visible the visible state to set
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}	

	
	/**
	 * Identifier of a resource group within the system.
	 * 
	 * @return id number
	 */
	public long getId() {
		return id;
	}

	/**
	 * Identifier of a resource group within the system.
	 * 
	 * @param id number to set
	 */
	public void setId(long id) {
		// The id drives equals and hashCode, so set it before the group goes into a hash-based set
		// such as Resource's group set.
		this.id = id;
	}
	
	/**
	 * Indicates if this resource is going to be assigned by way of 
	 * internal allocation, or if it is assigned by way of an external manager.
	 * 
	 * @return the internallyAcquired
	 */
	public boolean isInternallyAcquired() {
		return internallyAcquired;
	}
	
	/**
	 * Indicates if this resource is going to be assigned by way of 
	 * internal allocation, or if it is assigned by way of an external manager.
	 * 
	 * @param internallyAcquired the internallyAcquired to set
	 */
	public void setInternallyAcquired(boolean internallyAcquired) {
		this.internallyAcquired = internallyAcquired;
	}

	/**
	 * The name of the resource group.
	 * 
	 * @return name of the resource group
	 */
	public String getName() {
		return name;
	}

	/**
	 * The name of the resource group.
	 * 
	 * @param name of the resource group
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	public ResourceType getResourceType() {
		return this.resourceType;
	}
	
	public void setResourceType(ResourceType resType) {
		this.resourceType = resType;
	}

	/**
	 * @return the resources
	 */
	public Set<Resource> getResources() {
		return resources;
	}

	/**
	 * @param resources the resources to set
	 */
	public void setResources(Set<Resource> resources) {
		// Stores the caller's set itself, not a copy.
		this.resources = resources;
	}
	
	/**
	 * @see com.sysavio.workflow.resourcemanager.entities.ResourceGroup#getResources()
	 */
	public void removeAllResources() {
		this.resources.clear();
	}

	
	/**
	 * @param resource the resource to add, if not already present
	 */
	public void addResource(Resource resource) {
		// Null and already-present resources are ignored. The resource's own group collections are
		// not touched; each side of the link is kept separately.
		if (resource != null && this.resources.contains(resource) == false) {
			this.resources.add(resource);
		}
	}

	/**
	 * @param res the resource to remove
	 */
	public void removeResource(Resource res) {
		this.resources.remove(res);
	}
	


	/**
	 * @return the queue
	 */
	public ResourceGroupQueue getQueue() {
		return this.queue;
	}

	/**
	 * @param queue the queue to set
	 */
	public void setQueue(ResourceGroupQueue queue) {
		this.queue = queue;
		if (this.queue != null) {
			// Re-parents the queue and every queued item onto this group, so a queue taken from
			// another group stops pointing at it.
			this.queue.setResourceGroup(this);
		}
	}

	/**
	 * @return the protectionKeyId
	 */
	public int getProtectionKeyId() {
		return protectionKeyId;
	}

	/**
	 * @param protectionKeyId the protectionKeyId to set
	 */
	public void setProtectionKeyId(int protectionKeyId) {
		this.protectionKeyId = protectionKeyId;
	}

	/**
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ResourceGroup) {
			ResourceGroup resObj = (ResourceGroup) obj;
			if (resObj.getId() == -1 || getId() == -1) {
				return super.equals(obj);
			} else {
				if (resObj.getId() == getId()) {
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
		// Worked example: id 2 gives 13 * 2 + 841 = 867.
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
		ResourceGroup clone = null;
		try {
			clone = (ResourceGroup) super.clone();
			if (this.resourceType != null) {
				clone.resourceType = (ResourceType) this.resourceType.clone();
			}
			if (this.resources != null) {
				// The clone's set holds the same resource objects as the original.
				clone.resources = new HashSet<Resource>(this.resources);
			}
			if (this.queue != null) {
				ResourceGroupQueue cloneQueue = (ResourceGroupQueue) this.queue.clone();
				// Uses setQueue rather than plain assignment, so the cloned queue and its cloned
				// items point to the clone, not the original group.
				clone.setQueue(cloneQueue);
			}
		} catch (CloneNotSupportedException cne) {
			clone = null;
		}
		return clone;
	};
	
	/**
	 * String representation of this ResourceGroup:
	 * name | resourceType | functionalType | protectionKeyId
	 * 
	 * @return string representation of the group
	 */
	@Override
	public String toString() {
		// A null name, type or functional type is written as "null". For example, name groupA with
		// nothing else set prints "groupA | null | null | -1".
		return new StringBuilder(
				String.valueOf(getName()))
				.append(" | ")
				.append(getResourceType())
				.append(" | ")
				.append(getFunctionalType())
				.append(" | ")
				.append(getProtectionKeyId()).toString();
	}	

}
