/*
 * Keeps an ordered list of queue items for one parent resource group and keeps the group reference
 * on each item in step with the queue's own. clone gives the copy its own list of cloned items.
 * The parent group reference is shared between original and copy. If cloning is refused, the
 * method returns null.
 */
package com.sysavio.workflow.resourcemanager.entities;

import java.util.ArrayList;
import java.util.List;

public class ResourceGroupQueue implements ResourceEntity{

	private static final long serialVersionUID = -5418538065738959637L;
	
	private ResourceGroup parentGroup;
	private List<ResourceGroupQueueItem> queue = new ArrayList<ResourceGroupQueueItem>();

	public ResourceGroupQueue() {
		super();
	}
	
	public ResourceGroupQueue(ResourceGroup parent){
		this.parentGroup = parent;
	}
	
	public ResourceGroup getResourceGroup() {
		return parentGroup;
	}
	
	/**
	 * The new group is pushed onto every item already in the list, so the items agree with the
	 * queue. A null list is skipped.
	 */
	public void setResourceGroup(ResourceGroup resourceGroup) {
		this.parentGroup = resourceGroup;
		if( this.queue != null ){
			for( ResourceGroupQueueItem queueItem : this.queue ){
				queueItem.setResourceGroup(resourceGroup);
			}
		}
	}	
	
	public List<ResourceGroupQueueItem> getQueuedItems() {
		return queue;
	}
	
	public void setQueuedItems(List<ResourceGroupQueueItem> queuedItems) {
		this.queue = queuedItems;
	}

	@Override
	public Object clone(){
		ResourceGroupQueue clone = null;
		try{
			// super.clone copies fields by reference, so parentGroup stays shared. The list is
			// rebuilt below so that adding to or removing from the clone's queue does not change
			// the original's.
			clone = (ResourceGroupQueue)super.clone();

			if( queue != null ){
				clone.queue = new ArrayList<ResourceGroupQueueItem>();
				for( ResourceGroupQueueItem item : queue ){
					ResourceGroupQueueItem cloneItem = (ResourceGroupQueueItem)item.clone();
					clone.queue.add( cloneItem );
				}
			}
			
		}catch( CloneNotSupportedException ex ){
			//do nothing
		}
		return clone;
	}

}
