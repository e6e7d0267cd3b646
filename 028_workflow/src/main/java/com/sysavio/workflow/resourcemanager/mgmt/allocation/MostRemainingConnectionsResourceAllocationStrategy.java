package com.sysavio.workflow.resourcemanager.mgmt.allocation;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * {@code MostRemainingConnectionsResourceAllocationStrategy} is an instance of
 * {@link ResourceAllocationStrategy} that supports allocating the Resource 
 * with the most remaining connections.
 * 
 * The algorithm used to allocate the resource from a resource group is as follows:
 * 
 * <h4>Algorithm:</h4>
 * 
 * <ol>
 * <li> Sort the list of resources by "Most Remaining Connections" to "Least Remaining Connections".</li>
 * <li> Return the first resource in the sorted list that is available.</li>
 * <li> Return no resource if no resource in the list is available.</li>
 * </ol>
 * 
 */

public class MostRemainingConnectionsResourceAllocationStrategy implements ResourceAllocationStrategy {

   @Override
   public Resource allocateResource(ResourceGroup resourceGroup) {
      Resource allocatedResource = null;
      // Sorts a copy so the group's own collection keeps its order.
      List<Resource> resources = new ArrayList<Resource>(resourceGroup.getResources());
      Collections.sort(resources, new ResourceAvailabilityComparator());
      for (Resource resource : resources) {
         if (AllocationUtility.isResourceAvailable(resource)) {
            allocatedResource =  resource;
            break;
         }
      }
      return allocatedResource;
   }

   private static final class ResourceAvailabilityComparator implements Comparator<Resource> {
        
      @Override
      public int compare(Resource r1, Resource r2) {       
          // A maximum of 0 or less means unlimited and is treated as Integer.MAX_VALUE so it sorts
          // first. For example, max 10 with 3 users gives 7 slots, and max 0 with 3 users gives
          // MAX_VALUE-3.
          int maxUsers1 = (r1.getMaxConcurrentUsers() <= 0) ? Integer.MAX_VALUE : r1.getMaxConcurrentUsers();   
          int maxUsers2 = (r2.getMaxConcurrentUsers() <= 0) ? Integer.MAX_VALUE : r2.getMaxConcurrentUsers();
          Integer availableSlots1 = maxUsers1 - r1.getUserCount();
          Integer availableSlots2 = maxUsers2 - r2.getUserCount();
          // Arguments are swapped for descending order of free slots. Ties fall back to ascending
          // id so the order is deterministic.
          int compare = availableSlots2.compareTo(availableSlots1);  
          if(compare == 0) {
              compare = new Long(r1.getId()).compareTo(r2.getId());
          }
          return compare;
      }
  }
}
