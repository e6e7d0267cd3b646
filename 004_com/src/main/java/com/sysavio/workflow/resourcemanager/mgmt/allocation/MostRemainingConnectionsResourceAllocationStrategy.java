/*
 * Picks the group resource with the most free user slots: it copies the resources, sorts them by
 * remaining capacity in descending order and returns the first that passes the availability check,
 * or null when none does.
 */
package com.sysavio.workflow.resourcemanager.mgmt.allocation;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MostRemainingConnectionsResourceAllocationStrategy implements
		ResourceAllocationStrategy {

	
	private static final long serialVersionUID = -4134956257257787514L;

	/*
	 * -check each resources availability
	 */
	public Resource allocateResource(ResourceGroup resourceGroup){
		
		Resource allocatedResource = null;
		
		// Copying keeps the sort from reordering the group's own collection.
		List<Resource> resources = new ArrayList<Resource>(resourceGroup.getResources());
		
		//most remaining connections first
		Collections.sort(resources,Collections.reverseOrder(new ResourceAvailabilityComparator()));
		
		for(Resource r : resources){
			
			if(AllocationUtility.isResourceAvailable(r)){
				allocatedResource = r;
				break;
			}
		}
		
		return allocatedResource;
	}
	
	class ResourceAvailabilityComparator implements Comparator<Resource> {

		public int compare(Resource resource1, Resource resource2) {
			
			//if value is 0 or less set value to integer max value
			int maxUsers1 = resource1.getMaxConcurrentUsers() <= 0 ? Integer.MAX_VALUE : resource1.getMaxConcurrentUsers();
			int maxUsers2 = resource2.getMaxConcurrentUsers() <= 0 ? Integer.MAX_VALUE : resource2.getMaxConcurrentUsers();
			
			// Unlimited resources become Integer.MAX_VALUE minus their user count, so they sort
			// ahead of any capped one; a limit of 5 with 2 users gives 3.
			Integer available1 = maxUsers1 - resource1.getUserCount();
			Integer available2 = maxUsers2 - resource2.getUserCount();
			
			return available1.compareTo(available2);
		}
		
	}

}
