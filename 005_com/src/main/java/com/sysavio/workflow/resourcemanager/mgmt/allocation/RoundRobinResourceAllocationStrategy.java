package com.sysavio.workflow.resourcemanager.mgmt.allocation;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoundRobinResourceAllocationStrategy implements ResourceAllocationStrategy {

	private static final long serialVersionUID = -4134950486902487514L;

	//Key is Resource Group Id, Value is a List of Resource Ids in order of how recently they were allocated.  least recently used will be at the beginning of the list (first).  most recent added to end of list (last)
	private Map<Long, List<Long>> allocationHistory = new HashMap<Long, List<Long>>();

	/**
	 * Prefers an available resource that has never been allocated from this group. Otherwise it
	 * takes the least recently allocated available one, and returns null when none is available.
	 * The history lives only in this instance's map.
	 */
	@Override
	public Resource allocateResource(ResourceGroup resourceGroup) {
		Resource allocatedResource = null;

		// The history list is created the first time a group id is seen and then reused.
		List<Long> groupAllocationHistory = allocationHistory.get(resourceGroup.getId());
		if (groupAllocationHistory == null) {
			groupAllocationHistory = new ArrayList<Long>();
			allocationHistory.put(resourceGroup.getId(), groupAllocationHistory);
		}

		//Loop through resources in the group to find the first not already in the allocation history.
		for (Resource nextResource : resourceGroup.getResources()) {
			Long nextResourceId = nextResource.getId();
			if (AllocationUtility.isResourceAvailable(nextResource) && !groupAllocationHistory.contains(nextResourceId)) {
				allocatedResource = nextResource;
				break;
			}
		}

		//If none were found that weren't in the allocation history, walk the history from least recently used (still checking for availability)
		if (allocatedResource == null) {
			// Ids of resources no longer in the group stay in the history. findResource returns
			// null for them, so they are skipped.
			for (Long nextAllocatedResourceId : groupAllocationHistory) {

				Resource nextResource = findResource(resourceGroup, nextAllocatedResourceId);
				if (nextResource != null && AllocationUtility.isResourceAvailable(nextResource)) {
					allocatedResource = nextResource;
					break;
				}
			}
		}

		if (allocatedResource != null) {
			//First remove then add so that it gets moved to the end of the list (signifying most recently used).
			Long allocatedResourceId = allocatedResource.getId();
			// With a Long argument this is remove(Object), which removes by value. Passing a
			// primitive long or int would select remove(int) and remove by index.
			groupAllocationHistory.remove(allocatedResourceId);
			groupAllocationHistory.add(allocatedResourceId);
		}

		return allocatedResource;
	}

	/**
	 * Returns null when no resource in the group has the given id.
	 */
	private Resource findResource(ResourceGroup resourceGroup, long resourceId) {
		Resource returnResource = null;

		for (Resource nextResource : resourceGroup.getResources()) {
			if (nextResource.getId() == resourceId) {
				returnResource = nextResource;
				break;
			}
		}

		return returnResource;
	}
}
