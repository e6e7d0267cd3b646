/*
 * Exposes resource types, resource groups and resources through one service by delegating every
 * query and update to services found by name in a private ServiceRegistry. The constructor packs
 * two resource limits and a Hibernate SessionFactory into a property map. start() creates the
 * registry and hands it, with those properties, to a ResourceManagementActivator. It then reports
 * STARTING and STARTED through the shared mediator. stop() reverses this and clears the registry,
 * so the delegating methods work only between a successful start() and the next stop(). Events the
 * mediator delivers to this colleague go, unfiltered, to the distributed event handler held in the
 * same registry.
 */
package com.sysavio.workflow.resourcemanager;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IMediator;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.health.ComponentHealthStatus;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceEvent;
import com.sysavio.workflow.core.service.ServiceEvents;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.internal.IResourceManagementInternal;
import com.sysavio.workflow.resourcemanager.internal.activator.ResourceManagementActivator;
import com.sysavio.workflow.resourcemanager.internal.event.IEventHandler;
import com.sysavio.workflow.resourcemanager.internal.lifecycle.LifeCycleManager;
import com.sysavio.workflow.util.SearchCriteria;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;

public class ResourceManager implements IResourceManagementInternal
{
    private static Logger logger = new TitleWoContextLogger(Logger.getLogger(ResourceManager.class));

    private static final String COLLEAGUE_NAME = "ResourceManager";

    /**
     * Holds "SystemResourceLimit", "HumanResourceLimit" and "SessionFactory". The same map
     * instance is passed to the activator both in start() and in stop().
     */
    private final Map<String, Object> serviceProperties;

    /**
     * Created in start() and set to null in stop(). Every delegating method resolves its target
     * service through this field on each call, so nothing is cached between calls.
     */
    private ServiceRegistry registry;
    /**
     * Changed only by start() and stop(). The delegating methods never check it, so it reports
     * lifecycle state and does not guard calls.
     */
    private boolean started = false;

    public ResourceManager(final SessionFactory sessionFactory, final int systemResourceLimit, final int humanResourceLimit)
    {
        serviceProperties = new HashMap<>();
        // The limits are stored boxed because the map holds Object values. For example, a limit of
        // 5 is stored as Integer 5 under "SystemResourceLimit".
        serviceProperties.put("SystemResourceLimit", new Integer(systemResourceLimit));
        serviceProperties.put("HumanResourceLimit", new Integer(humanResourceLimit));
        serviceProperties.put("SessionFactory", sessionFactory);
    }

    @Override
    public String getServiceName()
    {
        // ResourceStateManager compares this name, ignoring case, against the service in a STARTED
        // event. On a match it republishes the state of every cached resource, so renaming this
        // breaks that notification.
        return "ResourceManager";
    }

    /**
     * Starts the resource management service.
     */
    @Override
    public void start()
    {
        // Any RuntimeException from the mediator, from registry creation or from the activator is
        // rethrown wrapped. If the failure comes before setStarted, isStarted() stays false,
        // although registry may already hold the new instance.
        try
        {
            // STARTING is sent asynchronously before the registry exists, so a listener reacting
            // to it cannot rely on this service's lookups yet.
            getMediator().sendAsync(new ServiceEvent(this, ServiceEvents.STARTING));

            registry = ServiceRegistry.createRegistry();
            // The activator receives this service, the property map and the fresh registry. The
            // named services looked up below are expected to be registered in that registry.
            new ResourceManagementActivator(this, serviceProperties, registry).start();

            // The flag is raised only after the activator's start returns without throwing.
            setStarted(true);

            // STARTED follows the activator start, so receivers such as ResourceStateManager can
            // read the resource cache from the populated registry.
            getMediator().sendAsync(new ServiceEvent(this, ServiceEvents.STARTED));

            logger.info("The resource management service has started.");
        }
        catch (final RuntimeException e)
        {
            throw new RuntimeException("Resource manager failed to start.", e);
        }
    }

    /**
     * shutdown the resource management service
     */
    @Override
    public void stop()
    {
        // The flag is cleared first, so isStarted() already reports false while shutdown is still
        // in progress.
        setStarted(false);

        getMediator().sendAsync(new ServiceEvent(this, ServiceEvents.STOPPING));

        // A new activator instance is built for shutdown with the same properties and the
        // still-populated registry. It must run before registry is set to null on the next step.
        new ResourceManagementActivator(this, serviceProperties, registry).stop();

        // From here on, getService dereferences a null registry, so every delegating method throws
        // a NullPointerException. isDistributedCacheInitialized() returns false instead.
        registry = null;

        getMediator().sendAsync(new ServiceEvent(this, ServiceEvents.STOPPED));

        logger.info("The resource management service has stopped.");
    }

    /**
     * Check whether resource manager component has started
     *
     * @return true if resource manager has started; false otherwise
     */
    @Override
    public boolean isStarted()
    {
        return started;
    }

    private void setStarted(final boolean started)
    {
        this.started = started;
    }

    /*
     ********************************************************************************************************************
     * IResourceManagementInternal Implementation
     ******************************************************************************************************************** 
     */

    @Override
    public List<ResourceType> getAllResourceTypes()
    {
        // Each call looks up "DistributedResourceTypeService" again; before start() or after
        // stop() this throws a NullPointerException from getService.
        return getResourceTypeService().getAllResourceTypes();
    }

    @Override
    public ResourceType getResourceType(final long resourceTypeId) throws FinderException
    {
        return getResourceTypeService().getResourceType(resourceTypeId);
    }

    @Override
    public ResourceType getResourceTypeBySystemId(final String systemId)
    {
        return getResourceTypeService().getResourceTypeBySystemId(systemId);
    }

    @Override
    public List<ResourceGroup> getAllResourceGroups()
    {
        // Group queries and queue operations below all resolve "DistributedResourceGroupService"
        // in the same way. Their checked exceptions pass through from that service unchanged.
        return getResourceGroupService().getAllResourceGroups();
    }

    @Override
    public List<ResourceGroup> getVisibleResourceGroups()
    {
        return getResourceGroupService().getVisibleResourceGroups();
    }

    @Override
    public ResourceGroup getResourceGroup(final long resourceGroupId) throws FinderException
    {
        return getResourceGroupService().getResourceGroup(resourceGroupId);
    }

    @Override
    public List<ResourceGroup> getResourceGroupsByResourceType(final long resourceTypeId)
    {
        return getResourceGroupService().getResourceGroupsByResourceType(resourceTypeId);
    }

    @Override
    public List<ResourceGroup> getResourceGroupsByResource(final long resourceId)
    {
        return getResourceGroupService().getResourceGroupsByResource(resourceId);
    }

    @Override
    public ResourceGroup getResourceGroupByToken(final long tokenId)
    {
        return getResourceGroupService().getResourceGroupByToken(tokenId);
    }

    @Override
    public List<ResourceGroup> getExternallyAcquiredResourceGroupsByUser(final String userName)
    {
        return getResourceGroupService().getExternallyAcquiredResourceGroupsByUser(userName);
    }

    @Override
    public boolean isExternallyAcquiredResourceGroup(final long resourceGroupId) throws FinderException
    {
        return getResourceGroupService().isExternallyAcquiredResourceGroup(resourceGroupId);
    }

    @Override
    public ResourceGroup moveQueueItemToTop(final long resourceGroupId, final long queueItemId)
            throws ActionException, FinderException
    {
        return getResourceGroupService().moveQueueItemToTop(resourceGroupId, queueItemId);
    }

    @Override
    public ResourceGroup moveQueueItemToBottom(final long resourceGroupId, final long queueItemId)
            throws ActionException, FinderException
    {
        return getResourceGroupService().moveQueueItemToBottom(resourceGroupId, queueItemId);
    }

    @Override
    public ResourceGroup moveQueueItemUp(final long resourceGroupId, final long queueItemId,
            final long neighborQueueItemId) throws ActionException, FinderException
    {
        return getResourceGroupService().moveQueueItemUp(resourceGroupId, queueItemId, neighborQueueItemId);
    }

    @Override
    public ResourceGroup moveQueueItemDown(final long resourceGroupId, final long queueItemId,
            final long neighborQueueItemId) throws ActionException, FinderException
    {
        return getResourceGroupService().moveQueueItemDown(resourceGroupId, queueItemId, neighborQueueItemId);
    }

    @Override
    public ResourceGroup setResourceGroupQueueUIVisibility(final long resourceGroupId, final boolean visible)
            throws FinderException, DataOperationException
    {
        return getResourceGroupService().setResourceGroupQueueUIVisibility(resourceGroupId, visible);
    }

    @Override
    public List<ResourceGroup> setResourceGroupQueueAllocatability(final long resourceGroupId,
            final boolean allocatable) throws FinderException, DataOperationException
    {
        // Unlike the other group setters, this returns a list of groups, taken as-is from the
        // group service.
        return getResourceGroupService().setResourceGroupQueueAllocatability(resourceGroupId, allocatable);
    }

    @Override
    public ResourceGroup releaseResource(final long resourceGroupId, final long tokenId)
            throws DataOperationException, FinderException
    {
        return getResourceGroupService().releaseResource(resourceGroupId, tokenId);
    }

    @Override
    public List<Resource> getAllResources()
    {
        // Resource queries and changes below all resolve "DistributedResourceService" on each
        // call.
        return getResourceService().getAllResources();
    }

    @Override
    public List<Resource> getResourcesBySearchCriteria(SearchCriteria searchCriteria)
            throws DataOperationException
    {
        return getResourceService().getResourcesBySearchCriteria(searchCriteria);
    }

    @Override
    public int getActiveResourcesCount()
    {
        return getResourceService().getActiveResourcesCount();
    }

    @Override
    public Resource getResource(final long resourceId) throws FinderException, DataOperationException
    {
        return getResourceService().getResource(resourceId);
    }

    @Override
    public Resource getResource(final long resourceId, final boolean includeInactive) throws FinderException, DataOperationException
    {
        return getResourceService().getResource(resourceId, includeInactive);
    }

    @Override
    public Resource getResourceByName(final String resourceName) throws FinderException, DataOperationException
    {
        return getResourceService().getResourceByName(resourceName);
    }

    @Override
    public List<Resource> getResourcesByGroup(final long resourceGroupId)
    {
        return getResourceService().getResourcesByGroup(resourceGroupId);
    }

    @Override
    public List<Resource> getResourcesByGroupName(final String resourceGroupName)
    {
        return getResourceService().getResourcesByGroupName(resourceGroupName);
    }

    @Override
    public List<Resource> getResourcesByResourceType(final long resourceTypeId)
    {
        return getResourceService().getResourcesByResourceType(resourceTypeId);
    }

    @Override
    public List<Resource> getResourcesBySystemId(final String systemId)
    {
        return getResourceService().getResourcesBySystemId(systemId);
    }

    @Override
    public Resource getResourceByToken(final long tokenId)
    {
        return getResourceService().getResourceByToken(tokenId);
    }

    @Override
    public Resource getResourceByUser(final String userName)
    {
        return getResourceService().getResourceByUser(userName);
    }

    @Override
    public Resource getResourceByConnectionString(final String connectionString)
    {
        return getResourceService().getResourceByConnectionString(connectionString);
    }

    @Override
    public Resource getResourceByConnectionString(final String connectionString, final long groupId)
    {
        return getResourceService().getResourceByConnectionString(connectionString, groupId);
    }

    @Override
    public Resource setResourceOnline(final long resourceId) throws FinderException, DataOperationException
    {
        return getResourceService().setResourceOnline(resourceId);
    }

    @Override
    public Resource setResourceOffline(final long resourceId) throws FinderException, DataOperationException
    {
        return getResourceService().setResourceOffline(resourceId);
    }

    @Override
    public Resource createResource(final Resource resource) throws ValidationException, DataOperationException
    {
        return getResourceService().createResource(resource);
    }

    @Override
    public Resource updateResource(final Resource resource) throws ValidationException, ActionException,
            FinderException, DataOperationException
    {
        return getResourceService().updateResource(resource);
    }

    @Override
    public boolean deleteResource(final long resourceId) throws ActionException, DataOperationException
    {
        return getResourceService().deleteResource(resourceId);
    }

    @Override
    public boolean isResourceActive(final long resourceId)
    {
        return getResourceService().isResourceActive(resourceId);
    }

    @Override
    public IAllocationKeyService getAllocationKeyService()
    {
        // The allocation key service is not looked up in the registry here; it comes from the
        // resource service.
        return getResourceService().getAllocationKeyService();
    }

    @Override
    public ComponentHealthStatus getHealthStatus()
    {
        // Health is reported solely from the resource service's status.
        return getResourceService().getHealthStatus();
    }

    @Override
    public String getColleagueName()
    {
        // The colleague name equals the service name, "ResourceManager".
        return getServiceName();
    }

    @Override
    public ColleaguePriority getColleaguePriority()
    {
        // This colleague uses NORMAL priority; ResourceStateManager, which is registered on the
        // same mediator, uses LOW.
        return ColleaguePriority.NORMAL;
    }

    @Override
    public void receive(final WorkflowEvent event)
    {
        // Every event type is forwarded, not just service events. Filtering is left to the handler
        // registered as "ResourceManagementDistributedEventHandler".
        getDistributedEventHandler().handleEvent(event);
    }

    @Override
    public boolean isDistributedCacheInitialized()
    {
        // The local variable shadows the field but reads the same value. The two null checks make
        // this return false before start(), after stop(), or when no LifeCycleManager is
        // registered.
        final ServiceRegistry registry = getLocalRegistry();
        if( registry != null )
        {
            // Unlike the string-named services elsewhere in this class, the LifeCycleManager is
            // looked up by its class.
            final LifeCycleManager manager = registry.lookup(LifeCycleManager.class);
            if( manager != null )
            {
                return manager.isDistributedCacheInitialized();
            }
        }
        return false;
    }

    @Override
    public ServiceRegistry getLocalRegistry()
    {
        return registry;
    }

    private IMediator getMediator()
    {
        // This returns the process-wide mediator singleton. ResourceStateManager registers itself
        // on the same instance, which is how it sees the STARTING and STARTED events sent here.
        return DefaultMediator.getInstance();
    }

    private IResourceTypeService getResourceTypeService()
    {
        // The registry names used by these accessors must match the names under which the
        // activator's services are registered. A mismatch surfaces only when a delegating method
        // is first called.
        return getService("DistributedResourceTypeService");
    }

    private IResourceGroupService getResourceGroupService()
    {
        return getService("DistributedResourceGroupService");
    }

    private IResourceService getResourceService()
    {
        return getService("DistributedResourceService");
    }

    private IEventHandler getDistributedEventHandler()
    {
        return getService("ResourceManagementDistributedEventHandler");
    }

    /**
     * T is fixed by the caller's declared return type. The name passed in must therefore refer to
     * a service of that type, or the caller's implicit cast fails at runtime.
     */
    private <T extends Service> T getService(final String name)
    {
        return getLocalRegistry().lookup(name);
    }
}
