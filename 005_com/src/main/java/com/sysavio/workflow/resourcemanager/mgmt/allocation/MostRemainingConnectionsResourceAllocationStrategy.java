/*
 * Picks a resource from a group by sorting a copy of its resources by remaining user capacity,
 * largest first. It returns the first one AllocationUtility reports available, or null when none
 * is.
 */
package com.sysavio.workflow.resourcemanager.mgmt.allocation;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MostRemainingConnectionsResourceAllocationStrategy implements ResourceAllocationStrategy {

	private static final long serialVersionUID = -4134956257257787514L;

	@Override
	public Resource allocateResource(ResourceGroup resourceGroup) {
		Resource allocatedResource = null;
		// Sorting the copy leaves the group's own collection in its original order.
		List<Resource> list = new ArrayList<Resource>(resourceGroup.getResources());
		Collections.sort(list, Collections.reverseOrder(new ResourceAvailabilityComparator()));

		for (Resource next : list) {
			if (AllocationUtility.isResourceAvailable(next)) {
				allocatedResource = next;
				break;
			}
		}

		return allocatedResource;
	}

	/**
	 * Remaining capacity is max minus current users, so max 10 with 3 users gives 7 and beats max
	 * 5 with 1 user, which gives 4. A zero max becomes Integer.MAX_VALUE and sorts ahead of both.
	 */
	class ResourceAvailabilityComparator implements Comparator<Resource> {
		@Override
		public int compare(Resource leftObj, Resource rightObj) {
			//Treat 0 connection count as infinite, all other numbers remain the same.
			int leftMax = leftObj.getMaxConcurrentUsers() == 0 ? Integer.MAX_VALUE : leftObj.getMaxConcurrentUsers();
			int rightMax = rightObj.getMaxConcurrentUsers() == 0 ? Integer.MAX_VALUE : rightObj.getMaxConcurrentUsers();

			Integer left = leftMax - leftObj.getUserCount();
			Integer right = rightMax - rightObj.getUserCount();

			return left.compareTo(right);
		}
	}
}
