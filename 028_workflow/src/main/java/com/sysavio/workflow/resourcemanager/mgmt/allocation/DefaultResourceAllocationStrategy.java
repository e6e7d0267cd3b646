package com.sysavio.workflow.resourcemanager.mgmt.allocation;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
* This is the default allocation strategy.  This strategy shuffles the resources of the group
* and picks the first one that is available.
*/
public class DefaultResourceAllocationStrategy implements ResourceAllocationStrategy {

	@Override
	public Resource allocateResource(ResourceGroup resourceGroup) {
		Resource allocatedResource = null;
		// Shuffles a copy so the group's own collection keeps its order. Returns null when the
		// group is empty or nothing is available.
		List<Resource> resourceList = new ArrayList<Resource>(resourceGroup.getResources());
		Collections.shuffle(resourceList);
		for (Resource resource : resourceList) {
			if (AllocationUtility.isResourceAvailable(resource))  {
				allocatedResource = resource;
				break;
			}
		}
		return allocatedResource;
	}

}
