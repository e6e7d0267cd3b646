/*
 * Decides whether a resource can take another allocation, returning false for null. It returns
 * true only when both its operational and administration states are ONLINE and it still has user
 * capacity.
 */
package com.sysavio.workflow.resourcemanager.mgmt.allocation;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;

public final class AllocationUtility {

    // All methods are static, a private constructor prevents any instantiation.
    private AllocationUtility() {
    }

    public static boolean isResourceAvailable(Resource resource) {
        if (resource == null) {
            return false;
        }

        boolean isStateValid = false;
        boolean isUserAvailable = false;

        isStateValid = (resource.getOperationalState() == ResourceState.ONLINE)
                && (resource.getAdministrationState() == ResourceState.ONLINE);

        // A max of zero or less means no limit; otherwise max 5 with 4 users passes, and max 5
        // with 5 users fails.
        isUserAvailable = resource.getMaxConcurrentUsers() <= 0 || resource.getMaxConcurrentUsers() > resource.getUserCount();

        if (isStateValid && isUserAvailable) {
            return true;
        }
        return false;
    }

}
