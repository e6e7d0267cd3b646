package com.sysavio.workflow.resourcemanager.mgmt.allocation;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* Allocates a resource by performing a roundrobin scheme across the list of resources in the
* resource group.
*
* Example, given a list of Res1, Res2, Res3, Res4, and Res5, we should step through the resources
* always starting with the first and using the first one that is available.
* Assume that each resource always has remaining user slots (ie. never fully allocated).
* In this case, the order would be:
* <ol>
* <li>Res1</li>
* <li>Res2</li>
* <li>Res3</li>
* <li>Res4</li>
* <li>Res5</li>
* </ol>
* Assume however Res3, and Res5 are not available and that the list of resources
* is not changed.
* <ol>
* <li>Res1</li>
* <li>Res2</li>
* <li>Res4</li>
* <li>Res1</li>
* <li>Res2</li>
* <li>Res4</li>
* </ol>
*
* NOTE - The previous selected resource is allocated last, if one is available.  Otherwise, it is allocated
* again.  For example, given a resource group with several resources, if a single resource is the only one available
* it is that one always.
*
*
*/
public class RoundRobinResourceAllocationStrategy implements ResourceAllocationStrategy {

	/**
	 * Maps each group id to resource ids in the order they were last allocated, oldest first. The
	 * map lives on this instance and persists across calls.
	 */
	private Map<Long, List<Long>> allocationHistory = new HashMap<Long, List<Long>>();

	/**
	 * This allocation strategy performs a roundrobin selection of the resources found in a resource group.
	 * This means that every resource gets a turn to be allocated before one is reused.  In the event that a
	 * single resource is available it will be allocated again and again.  (Ie. Resource group with a single
	 * available resource).
	 *
	 * @param resourceGroup
	 * 			The resource group hosting the list of resources to allocate from.
	 * @return An available resource.
	 */
	@Override
	public Resource allocateResource(ResourceGroup resourceGroup) {
		Resource allocatedResource = null;

		// A group's history is created on its first allocation.
		List<Long> groupAllocationHistory = allocationHistory.get(resourceGroup.getId());
		if (groupAllocationHistory == null) {
			groupAllocationHistory = new ArrayList<Long>();
			allocationHistory.put(resourceGroup.getId(), groupAllocationHistory);
		}

		// First pass
		for (Resource resource : resourceGroup.getResources()) {
			Long resourceId = resource.getId();
			// Resources never allocated before are preferred, in group order.
			if (AllocationUtility.isResourceAvailable(resource) && !groupAllocationHistory.contains(resourceId)) {
				allocatedResource = resource;
				break;
			}
		}

		// Second Pass -  Since we didnt find anything on the first pass, look through existing resources
		//				  in group history.
		// This will also find the lastUsed resource, if it is the only one available.
		if (allocatedResource == null) {
			// Because history is oldest-first, this picks the least recently allocated available
			// resource. For example, history [1,2,4] with 3 and 5 unavailable yields 1. Ids no
			// longer in the group return null from findResource and are skipped.
			for (Long resourceId : groupAllocationHistory) {
				Resource resource = findResource(resourceGroup, resourceId);
				if (resource != null && AllocationUtility.isResourceAvailable(resource)) {
					allocatedResource = resource;
					break;
				}
			}
		}

		if (allocatedResource != null) {
			// Remove and reinsert resourceId at end of list.
			Long resourceId = allocatedResource.getId();
			// resourceId is a Long, so remove(Object) removes by value. A primitive long here
			// would resolve to remove(int) and remove by index.
			groupAllocationHistory.remove(resourceId);
			groupAllocationHistory.add(resourceId);
		}

		return allocatedResource;
	}

	/**
	 * Linear search by id. Returns null if the resource has left the group.
	 */
	private Resource findResource(ResourceGroup resourceGroup, long resourceId) {
		Resource match = null;
		for (Resource resource : resourceGroup.getResources()) {
			if (resource.getId() == resourceId) {
				match = resource;
				break;
			}
		}
		return match;
	}
}
