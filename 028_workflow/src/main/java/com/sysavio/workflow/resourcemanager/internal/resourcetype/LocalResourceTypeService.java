/*
 * Serves resource type queries from the keys this member holds locally in the cache named
 * "WFS:ResourceTypeCache", the same name the distributed service reads. Every returned
 * ResourceType is a copy made through the clone service, so callers never receive the cached
 * instance itself.
 */
package com.sysavio.workflow.resourcemanager.internal.resourcetype;

import com.sysavio.workflow.core.service.cache.IDistributedCache;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.IResourceTypeService;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.internal.ICloneService;
import com.sysavio.workflow.resourcemanager.internal.IResourceManagementService;
import com.sysavio.workflow.resourcemanager.internal.ResourceManagementService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Local Resource Type Service
 * 
 */

public class LocalResourceTypeService extends ResourceManagementService implements IResourceTypeService, IResourceManagementService {

   @Override
   public List<ResourceType> getAllResourceTypes() {
      List<ResourceType> resourceTypeList = new ArrayList<ResourceType>();
      IDistributedCache<ResourceType> cache = getResourceTypeCache();
      // Only locally held keys are walked, and entries whose isAvailable is false are left out of
      // the result.
      Collection<Serializable> keys = cache.localKeySet();
      for (Serializable key : keys) {
         ResourceType resourceType = cache.get(key);
         if (resourceType.isAvailable()) {
            resourceTypeList.add(clone(resourceType));
         }
      }
      return resourceTypeList;
   }

   @Override
   public ResourceType getResourceType(long resourceTypeId) throws FinderException {
      ResourceType resourceType = null;
      IDistributedCache<ResourceType> cache = getResourceTypeCache();
      Collection<Serializable> keys = cache.localKeySet();
      // The long id is boxed to a Long for the contains check. An id not held locally leaves
      // resourceType null and ends in FinderException, even if another member holds it.
      if (keys.contains(resourceTypeId)) {
         resourceType = clone(cache.get(resourceTypeId));
      }
      
      if (resourceType == null) {
         String msg = "Could not find Resource Type with Id: " + resourceTypeId;
         throw new FinderException(msg);
      }
      
      return resourceType;
   }

   @Override
   public ResourceType getResourceTypeBySystemId(String systemId) {
      IDistributedCache<ResourceType> cache = getResourceTypeCache();
      Collection<Serializable> keys = cache.localKeySet();
      for (Serializable key : keys) {
         ResourceType resourceType = cache.get(key);
         // Returns a copy of the first local entry whose system id equals the argument, in key-set
         // iteration order, or null when none match.
         if (resourceType.getSystemId().equals(systemId)) {
            return clone(resourceType);
         }
      }
      return null;
   }

   private ResourceType clone(ResourceType resourceType) {
      // The clone service is looked up again for each copied entry.
      return getService(ICloneService.class).cloneResourceType(resourceType);
   }

   @SuppressWarnings("unchecked")
   private IDistributedCache<ResourceType> getResourceTypeCache() {
      return (IDistributedCache<ResourceType>) getService("WFS:ResourceTypeCache");
   }

   @Override
   public String getServiceName() {
      return "LocalResourceTypeService";
   }
}
