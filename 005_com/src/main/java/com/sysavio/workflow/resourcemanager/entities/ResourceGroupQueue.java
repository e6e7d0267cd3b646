package com.sysavio.workflow.resourcemanager.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A domain class for a resource group queue.
 */
public class ResourceGroupQueue implements ResourceEntity {
	private static final long serialVersionUID = -5418538065738959637L;
	
	/**
	 * The no-argument constructor leaves this null until setResourceGroup is called.
	 */
	private ResourceGroup parentGroup;
	private List<ResourceGroupQueueItem> queue = new ArrayList<ResourceGroupQueueItem>();
	
	/**
	 * Default constructor
	 */
	public ResourceGroupQueue() {
		super();
	}
	
	/**
	 * Constructor for a new queue that knows its parent in advance
	 * 
	 * @param parent
	 */
	public ResourceGroupQueue(ResourceGroup parent) {
		super();
		this.parentGroup = parent;
	}
	
	/**
	 * @return the resource group owning this queue
	 */
	public ResourceGroup getResourceGroup() {
		return this.parentGroup;
	}
	
	/**
	 * Sets the owning resource group, also on every queued item.
	 * 
	 * @param resourceGroup
	 */
	public void setResourceGroup(ResourceGroup resourceGroup) {
		this.parentGroup = resourceGroup;
		// Items carry their own group reference, so it is pushed down to keep every item naming
		// the queue's group.
		if (queue != null) {
			for (ResourceGroupQueueItem item : queue) {
				item.setResourceGroup(resourceGroup);
			}
		}
	}
	
	/**
	 * @return the queued items
	 */
	public List<ResourceGroupQueueItem> getQueuedItems() {
		return this.queue;
	}
	
	/**
	 * @param queuedItems the queued items to set
	 */
	public void setQueuedItems(List<ResourceGroupQueueItem> queuedItems) {
		// Stores the list as given. Its items keep whatever group they had until setResourceGroup
		// is next called.
		this.queue = queuedItems;
	}

	/**
	 * Makes a clone of this queue and its items
	 * 
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() {
		ResourceGroupQueue clone = null;
		try {
			// The clone still references the original parent group and its cloned items keep their
			// group; ResourceGroup.clone re-parents both through setQueue.
			clone = (ResourceGroupQueue) super.clone();
			if (this.queue != null) {
				clone.queue = new ArrayList<ResourceGroupQueueItem>();
				for (ResourceGroupQueueItem queueItem : this.queue) {
					ResourceGroupQueueItem cloneItem = (ResourceGroupQueueItem) queueItem.clone();
					clone.queue.add(cloneItem);
				}
			}
		} catch (CloneNotSupportedException cne) {
			clone = null;
		}
		return clone;
	}
}
