/*
 * Static availability test used by the allocation strategies before they hand out a resource.
 */
package com.sysavio.workflow.resourcemanager.mgmt.allocation;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;

public final class AllocationUtility {

	private AllocationUtility(){
		
	}
	public static boolean isResourceAvailable(Resource resource){
		
		boolean availableResource = false;
		
		if(null==resource){
			return availableResource;
		}
		
		boolean validState = ResourceState.ONLINE == resource.getOperationalState() 
				&& ResourceState.ONLINE == resource.getAdministrationState();

		boolean userAvail = false; 
		// A limit of zero or less means unlimited; otherwise one free slot is needed, so a limit
		// of 3 with 2 users passes but 3 with 3 fails.
		if(resource.getMaxConcurrentUsers() <= 0){
			userAvail = true;
		}
		else if(resource.getMaxConcurrentUsers() > resource.getUserCount()){
			userAvail = true;
		}
		
		if(validState && userAvail){
			availableResource = true;
		}

		return availableResource;
		
	}
	
	
}
