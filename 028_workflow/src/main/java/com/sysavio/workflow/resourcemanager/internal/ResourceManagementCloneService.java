package com.sysavio.workflow.resourcemanager.internal;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroupQueue;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.internal.entity.ResourceGroupProxy;
import com.sysavio.workflow.resourcemanager.internal.entity.ResourceGroupQueueProxy;
import com.sysavio.workflow.resourcemanager.internal.entity.ResourceProxy;

import java.util.HashSet;
import java.util.Set;

/**
 * Clone service implementation. Used to create full and proxy copies of 
 * resource management service entities.
 * 
 */
public class ResourceManagementCloneService extends ResourceManagementService 
implements ICloneService {

    /**
     * Creates a clone of the given resource type.
     * @param resourceType Resource type to clone, may be null.
     * @return Resource type clone or null if input is null.
     */
    @Override
    public ResourceType cloneResourceType(final ResourceType resourceType) {
        if (resourceType == null) {
            return null;
        }

        return resourceType.clone();
    }

    /**
     * Creates a clone of the given resource with its resource groups set as proxies.
     * @param resource Resource to clone, may be null.
     * @return Resource clone or null if input is null.
     */
    @Override
    public Resource cloneResource(final Resource resource) {
        // The default form uses group proxies.
        return cloneResource(resource, true);
    }

    /**
     * Creates a clone of the given resource with the option to make a proxy based clone.
     * When using proxies, the clone's resource groups will be set using ResourceGroupProxy 
     * instances.
     * @param resource Resource to clone, may be null.
     * @param useProxy If true the clone will be set up with resource groups using a proxy.
     * @return Resource clone or null if input is null.
     */
    @Override
    public Resource cloneResource(final Resource resource, final boolean useProxy) {
        if (resource == null) {
            return null;
        }

        // The clone's groups are replaced by new objects built from each group's id only. The
        // clone shares no group instances with the source.
        final Resource clone = resource.clone();

        if (clone.getResourceGroups() != null) {
            final Set<ResourceGroup> copiedGroups = new HashSet<>();

            for (final ResourceGroup group : resource.getResourceGroups()) {
                final ResourceGroup copy = 
                        useProxy ? new ResourceGroupProxy(group.getId()) : new ResourceGroup(group.getId());

                copiedGroups.add(copy);
            }

            clone.setResourceGroups(copiedGroups);
        }

        return clone;
    }

    /**
     * Returns a clone of input object with its resources set as proxies.
     * @param resourceGroup Resource group to clone.
     * @return Resource group clone.
     */
    @Override
    public ResourceGroup cloneResourceGroup(final ResourceGroup resourceGroup) {
        // The default form uses resource proxies and a cloned queue.
        return cloneResourceGroup(resourceGroup, true);
    }

    /**
     * Creates a clone of the given resource group with the option to make a proxy based clone.
     * When using proxies, the clone's resources will be set using ResourceProxy 
     * instances.
     * @param resourceGroup Resource group to clone, may be null.
     * @param useProxy If true the clone will be set up with resources using a proxy.
     * @return Resource group clone or null if input is null.
     */
    @Override
    public ResourceGroup cloneResourceGroup(final ResourceGroup resourceGroup, final boolean useProxy) {
        // The queue is always cloned here, never proxied.
        return cloneResourceGroup(resourceGroup, useProxy, false);
    }

    /**
     * Creates a clone of the given resource group, optionally using proxies for its
     * resources and for its queue.
     * @param resourceGroup Resource group to clone, may be null.
     * @param useProxy If true the clone will be set up with resources using a proxy.
     * @param useQueueProxy If true the clone's queue will be a proxy instead of a clone.
     * @return Resource group clone or null if input is null.
     */
    @Override
    public ResourceGroup cloneResourceGroup(final ResourceGroup resourceGroup, 
            final boolean useProxy, final boolean useQueueProxy) 
    {
        if (resourceGroup == null) {
            return null;
        }

        final ResourceGroup clone = resourceGroup.clone();

        // Resources are handled like groups in cloneResource. Each is replaced by a new object
        // built from its id only.
        if (clone.getResources() != null) {
            final Set<Resource> copiedResources = new HashSet<>();

            for (final Resource resource : clone.getResources()) {
                final long id = resource.getId();
                final Resource copy = useProxy ? new ResourceProxy(id) : new Resource(id);

                copiedResources.add(copy);
            }

            clone.setResources(copiedResources);
        }
        // The useProxy and useQueueProxy flags are independent. By default the queue is cloned.
        // With useQueueProxy set, it is wrapped in a ResourceGroupQueueProxy built from the
        // clone's queue.
        if (clone.getQueue() != null) {
            final ResourceGroupQueue copiedQueue = !useQueueProxy ? clone.getQueue().clone() : 
                new ResourceGroupQueueProxy(clone.getQueue());

            clone.setQueue(copiedQueue);
        }
        return clone;
    }
}
