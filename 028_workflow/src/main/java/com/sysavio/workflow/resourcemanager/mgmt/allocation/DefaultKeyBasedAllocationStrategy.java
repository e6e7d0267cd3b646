package com.sysavio.workflow.resourcemanager.mgmt.allocation;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.IAllocationKeyService;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

/**
 * {@code DefaultKeyBasedAllocationStrategy} is an extension of the
 * {@link DefaultResourceAllocationStrategy} that allows for an optional allocation key 
 * to be used when trying to allocate a resource from a resource group. If no key 
 * is provided, then the default strategy will be used.
 *
 * <p>This strategy ensures a Resource is only allocated if
 * its associated configuration properties can be matched with the given allocation key.</p>
 *
 * @see DefaultResourceAllocationStrategy
 * 
 */
public class DefaultKeyBasedAllocationStrategy extends DefaultResourceAllocationStrategy implements IKeyBasedAllocationStrategy {

   /**
    * {@inheritDoc}
    * 
    * <p>This implementation provides a default implementation of this method.
    * If the allocation key is {@code null} or an empty string, then this
    * method returns {@link #allocateResource(ResourceGroup)}.</p>
    * 
    * @param resourceGroup The set of resources to allocate from.
    * @param allocationKey An optional value used to refine which resource is desired.
    * @return a {@link Resource} or {@code null} if no resource could be allocated.
    * @throws RuntimeException if no resource in the group matches the allocation key.
    */
   @Override
   public Resource allocateResource(ResourceGroup resourceGroup, String allocationKey) {
      // A key that is only whitespace counts as blank and falls back to the keyless strategy.
      if (allocationKey == null || allocationKey.trim().length() == 0) {
         return allocateResource(resourceGroup);
      }
      
      Resource resource = getMatchingResource(resourceGroup, allocationKey);
      // Two outcomes must stay distinct. No match in the group throws, while a matching but
      // unavailable resource returns null.
      if (resource == null) {
         String msg = "ResourceGroup[id=" + resourceGroup.getId() +
         "] does not contain a resource with a connection string that matches allocation key: " + allocationKey + ".";
         throw new RuntimeException(msg);
      }
      else if (!AllocationUtility.isResourceAvailable(resource)) {
         resource = null;
      }
      return resource;
   }

   /**
    * The first resource, in group order, that the key service accepts wins. Later matches are
    * never considered.
    */
   private Resource getMatchingResource(ResourceGroup resourceGroup, String allocationKey) {
      Resource match = null;
      // The key service is looked up from the default registry on every call.
      ResourceManagement rm = ServiceRegistry.getDefault().lookup(ResourceManagement.class);
      IAllocationKeyService service = rm.getAllocationKeyService();

      for (Resource resource : resourceGroup.getResources()) {
         if (service.isMatch(resource, allocationKey)) {
            match = resource;
            break;
         }
      }
      return match;
   }
}
