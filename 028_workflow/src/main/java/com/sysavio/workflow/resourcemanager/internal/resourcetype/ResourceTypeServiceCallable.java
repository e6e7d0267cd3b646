/*
 * Base for distributed callables that work on resource types. It carries an optional resource type
 * id and hands it out as the task key. It resolves the service registered as
 * "LocalResourceTypeService", the string LocalResourceTypeService.getServiceName returns.
 */
package com.sysavio.workflow.resourcemanager.internal.resourcetype;

import com.ericsson.cms.neptune.cluster.task.DistributedCallable;
import com.sysavio.workflow.resourcemanager.IResourceTypeService;
import com.sysavio.workflow.resourcemanager.internal.callable.ResourceManagementCallable;

public abstract class ResourceTypeServiceCallable<V> extends ResourceManagementCallable<V> implements DistributedCallable<V> {

   /** Serial version for Serializable interface  */
   private static final long     serialVersionUID = 394114387711038766L;

   /** Reference to the ResourceType Id (can be null) */
   private Long                  resourceTypeId   = null;


   protected ResourceTypeServiceCallable() {
   }

   protected ResourceTypeServiceCallable(Long resourceTypeId) {
      this.resourceTypeId = resourceTypeId;
   }

   @Override
   public Long getKey() {
      // This is null when the no-argument constructor was used.
      return getResourceTypeId();
   }

   public Long getResourceTypeId() {
      return resourceTypeId;
   }

   protected IResourceTypeService getService() {
      return (IResourceTypeService) super.getService("LocalResourceTypeService");
   }
}
