/*
 * Picks a random available resource from a group. It shuffles a copy of the group's resources and
 * returns the first one that AllocationUtility reports as available. It returns null when the
 * group has no available resource or no resources at all.
 */
package com.sysavio.workflow.resourcemanager.mgmt.allocation;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class defines the default allocation strategy.  This
 * allocation strategy will randomly select an available resource from
 * the pool.
 */
public class DefaultResourceAllocationStrategy implements
		ResourceAllocationStrategy {
	/**
	 * @see com.sysavio.workflow.resourcemanager.mgmt.allocation.ResourceAllocationStrategy#allocateResource(com.sysavio.workflow.resourcemanager.entities.ResourceGroup)
	 */
    public Resource allocateResource(ResourceGroup resourceGroup) {
        Resource allocatedResource = null;
        // Copying gives a list that can be shuffled without reordering the group's own collection.
        List<Resource> resourceList = new ArrayList<Resource>(resourceGroup.getResources());
        Collections.shuffle(resourceList);
        for(Resource resource : resourceList) {
            // The loop stops at the first hit. Because every shuffled order is equally likely,
            // each available resource has the same chance of being chosen.
            if(AllocationUtility.isResourceAvailable(resource)) {
                allocatedResource = resource;
                break;
            }
        }

        return allocatedResource;
    }

}
