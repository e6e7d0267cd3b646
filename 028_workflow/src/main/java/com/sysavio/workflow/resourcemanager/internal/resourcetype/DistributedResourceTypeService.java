/*
 * Answers resource type queries across the cluster. The full list comes from a multi-task run
 * through the distributed task executor. Lookups by id or by system id read the shared resource
 * type cache directly. The executor, the cache and the locator are fetched from the service
 * registry on every call, not kept in fields.
 */
package com.sysavio.workflow.resourcemanager.internal.resourcetype;

import com.sysavio.workflow.core.service.cache.IDistributedCache;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.IResourceTypeService;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.internal.IDistributedServiceTaskExecutor;
import com.sysavio.workflow.resourcemanager.internal.ILocatorService;
import com.sysavio.workflow.resourcemanager.internal.IResourceManagementService;
import com.sysavio.workflow.resourcemanager.internal.ResourceManagementService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Distributed Resource Type Service
 * 
 */

public class DistributedResourceTypeService extends ResourceManagementService implements IResourceTypeService, IResourceManagementService {
   
   @SuppressWarnings("unchecked")
   @Override
   public List<ResourceType> getAllResourceTypes() {
      List<ResourceType> list = new ArrayList<ResourceType>();
      Callable<List<ResourceType>> callable = new GetAllResourceTypesCallable();
      String failureMessage = "Failed to get all resource types";
      // Each element of the returned collection is one task's list. These are flattened into one
      // list, skipping a null collection or null lists, so a run with no answers gives an empty
      // list rather than null.
      Collection<List<ResourceType>> results = getDistributedExecutor().runMultiTask(callable, failureMessage);
      
      if (results != null) {
         for (List<ResourceType> result : results) {
            if (result != null) {
               list.addAll(result);
            }
         }
      }
      
      return list;
   }

   @Override
   public ResourceType getResourceType(long resourceTypeId) throws FinderException {
      // A missing id is reported with FinderException instead of null, unlike
      // getResourceTypeBySystemId.
      ResourceType result = getResourceTypeCache().get(resourceTypeId);
      
      if (result == null) {
         String msg = "Could not find Resource Type with Id: " + resourceTypeId;
         throw new FinderException(msg);
      }
      
      return result;
   }

   @Override
   public ResourceType getResourceTypeBySystemId(String systemId) {
      // The locator maps the device system id to a resource type id. With no mapping the method
      // returns null, and a mapped id absent from the cache also yields null.
      Long resourceTypeId = getLocatorService().getResourceTypeIdForDevice(systemId);
      return resourceTypeId != null ? getResourceTypeCache().get(resourceTypeId) : null;
   }

   @Override
   public String getServiceName() {
      return "DistributedResourceTypeService";
   }

   private IDistributedServiceTaskExecutor getDistributedExecutor() {
      return getService(IDistributedServiceTaskExecutor.class);
   }

   @SuppressWarnings("unchecked")
   private IDistributedCache<ResourceType> getResourceTypeCache() {
      return (IDistributedCache<ResourceType>) getService("WFS:ResourceTypeCache");
   }

   private ILocatorService getLocatorService() {
      return getService(ILocatorService.class);
   }
}
