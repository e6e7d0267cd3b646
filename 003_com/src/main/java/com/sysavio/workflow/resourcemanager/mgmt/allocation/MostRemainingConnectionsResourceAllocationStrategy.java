package com.sysavio.workflow.resourcemanager.mgmt.allocation;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A ResourceAllocationStrategy that gives priority to Resources 
 * which have more available connections.  
 */
public class MostRemainingConnectionsResourceAllocationStrategy implements
		ResourceAllocationStrategy {

	private static final long serialVersionUID = -4134956257257787514L;

	/**
	 * Allocate the Resource that has the most available connections.
	 * 
	 * @see com.sysavio.workflow.resourcemanager.mgmt.allocation.ResourceAllocationStrategy#allocateResource(com.sysavio.workflow.resourcemanager.entities.ResourceGroup)
	 */
	public Resource allocateResource(ResourceGroup resourceGroup) {
		Resource allocatedResource = null;
		List<Resource> resources = new ArrayList<Resource>(resourceGroup.getResources());
		// Sorting a copy leaves the group's collection untouched. Collections.sort is stable, so
		// resources with equal free slots keep the group's order.
		Collections.sort(resources, new ResourceAvailabilityComparator());
		
		// Takes the resource with the most free slots that passes the availability check, or null
		// if none does.
		for (Resource resource : resources) {
			if (AllocationUtility.isResourceAvailable(resource)) {
				allocatedResource = resource;
				break;
			}
		}
		
		return allocatedResource;
	}
	
	
	/**
	 * Orders Resources by available slots, most available first.
	 * A maximum of 0 means the Resource has no user limit.
	 */
	class ResourceAvailabilityComparator implements Comparator<Resource> {
		public int compare(Resource resource1, Resource resource2) {
		    // An unlimited resource (max 0) counts as Integer.MAX_VALUE slots, so it sorts ahead
		    // of any limited one. Example: max 10 with 3 users gives 7, and max 0 with 5 users
		    // gives MAX_VALUE - 5.
		    int maxUsers1 = (resource1.getMaxConcurrentUsers() == 0 ? Integer.MAX_VALUE : resource1.getMaxConcurrentUsers());
		    int maxUsers2 = (resource2.getMaxConcurrentUsers() == 0 ? Integer.MAX_VALUE : resource2.getMaxConcurrentUsers());
			Integer availableSlots1 = maxUsers1 - resource1.getUserCount();
			Integer availableSlots2 = maxUsers2 - resource2.getUserCount();
			// The arguments are reversed so larger free counts come first.
			return availableSlots2.compareTo(availableSlots1);
		}
	}

}
