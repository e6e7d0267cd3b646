package com.sysavio.workflow.resourcemanager.mgmt.allocation;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;

/**
 * Utility class that provides assistance to allocation strategies 
 * for allocating resources based on their configuration.
 * 
 */

public final class AllocationUtility {

   /**
    * Holds static methods only and is never instantiated.
    */
   private AllocationUtility() {
   }

   /**
    * Verifies if a resource is available to be processed.
    * 
    * <p>Availability is based on the following criteria:</p>
    * <ol>
    * <li>Active configuration value is true</li>
    * <li>Must be in an ONLINE AdministrationState and Online OperationalState</li>
    * <li>Must not have exceeded the maximum concurrent users count</li>
    * </ol>
    * 
    * <p>The allocation strategies will use this utility method to determine whether
    * a resource is eligible for allocation. A null value passed to this method always
    * results in a false value being returned.</p>
    * 
    * @param resource The resource to be tested
    * @return true if resource is available
    */
   public static boolean isResourceAvailable(final Resource resource) {
      boolean isResourceAvailable = false;
      // A null or inactive resource returns false before any state getter is called.
      if (resource != null && resource.getActive()) {
         // Both the operational state and the administration state must be ONLINE. Either one
         // alone is not enough.
         boolean isStateValid = 
            resource.getOperationalState() == ResourceState.ONLINE && 
            resource.getAdministrationState() == ResourceState.ONLINE;

         // Note: user count less than or equal to zero then there are no constraints
         boolean isUserAvailable = 
            resource.getMaxConcurrentUsers() <= 0 
            || resource.getMaxConcurrentUsers() > resource.getUserCount();

         // For example, max 5 with 5 users gives false, max 5 with 4 users gives true, and max 0
         // or below gives true whatever the count.
         isResourceAvailable = isStateValid && isUserAvailable;
      }
      return isResourceAvailable;
   }
}
