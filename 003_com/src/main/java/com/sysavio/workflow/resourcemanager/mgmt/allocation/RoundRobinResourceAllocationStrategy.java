/*
 * Rotates allocations through a group's resources, keeping a list of resource ids per group,
 * ordered from least to most recently allocated. A call first takes any available resource not yet
 * allocated from this group. Failing that, it takes the oldest history entry that is still in the
 * group and available, then moves the chosen id to the end. The history lives only in this
 * instance, so rotation carries across calls only while the same strategy object is reused.
 */
package com.sysavio.workflow.resourcemanager.mgmt.allocation;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A ResourceAllocationStrategy that selects available 
 * resources based on round-robin selection.
 */
public class RoundRobinResourceAllocationStrategy implements
		ResourceAllocationStrategy {

	private static final long serialVersionUID = -4134950486902487514L;

	/**
	 * The key is the group id. Each list holds resource ids without repeats, oldest allocation
	 * first.
	 */
	private Map<Long, List<Long>> allocationHistory = new HashMap<Long, List<Long>>();
	
	/**
	 * @see com.sysavio.workflow.resourcemanager.mgmt.allocation.ResourceAllocationStrategy#allocateResource(com.sysavio.workflow.resourcemanager.entities.ResourceGroup)
	 */
	public Resource allocateResource(ResourceGroup resourceGroup) {
        Resource allocatedResource = null;
        List<Long> groupAllocationHistory = allocationHistory.get(resourceGroup.getId());
        if(groupAllocationHistory == null) {
        	groupAllocationHistory = new ArrayList<Long>();
        	// Storing the new list now keeps the updates made at the end of this call in the map.
        	allocationHistory.put(resourceGroup.getId(), groupAllocationHistory);
        }
        
        for(Resource resource : resourceGroup.getResources()) {
        	Long resourceId = resource.getId();
            if(AllocationUtility.isResourceAvailable(resource)) {
                // New resources are tried in the group's own iteration order. For example, with A,
                // B and C all available and an empty history, the first three calls give A, then
                // B, then C.
                if(!groupAllocationHistory.contains(resourceId)) {
                	allocatedResource = resource;
                	break;
                }
            }
        }

        // If we still do not have a Resource, just pick the first one available in the history
        // that is fully available (ignoring allocations from this Resource Group)
        if(allocatedResource == null) {
        	// The history is walked oldest first. Continuing the example, the fourth call picks A
        	// and leaves the history as [B, C, A].
        	for(Long resourceId : groupAllocationHistory) {
        		// Ids of resources no longer in the group resolve to null and are skipped, but
        		// they stay in the history.
        		Resource resource = this.findResource(resourceGroup, resourceId);
        		if(resource != null && AllocationUtility.isResourceAvailable(resource)) {
        			allocatedResource = resource;
        			break;
        		}
        	}
        }
        
        if(allocatedResource != null) {
	        Long resourceId = allocatedResource.getId();
	        // The Long argument selects remove(Object), which deletes the id itself rather than an
	        // index. Each id therefore appears once and moves to the end.
	        groupAllocationHistory.remove(resourceId);
	        groupAllocationHistory.add(resourceId);
        }
        
        // Null when no resource in the group is available.
        return allocatedResource;
    }

	/**
	 * A linear scan of the group's resources that returns null when no resource has the id.
	 */
	private Resource findResource(ResourceGroup resourceGroup, long resourceId) {
		Resource match = null;
		for (Resource resource : resourceGroup.getResources()) {
			if(resource.getId() == resourceId) {
				match = resource;
				break;
			}
		}
		return match;
	}
    
}
