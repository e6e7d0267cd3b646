package com.sysavio.workflow.resourcemanager.internal.activator;

import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.CacheService;
import com.sysavio.workflow.core.service.internal.DistributedCache;
import com.sysavio.workflow.core.service.internal.DistributedOverrideMultiValueCache;
import com.sysavio.workflow.core.service.internal.RecoverableDistributedScheduler;
import com.sysavio.workflow.core.service.thread.IRecoverableSchedulerService;
import com.sysavio.workflow.resourcemanager.LocalCacheNotReadyException;
import com.sysavio.workflow.resourcemanager.ResourceManagementNotReadyException;
import com.sysavio.workflow.resourcemanager.ResourceManager;
import com.sysavio.workflow.resourcemanager.ResourceStateManager;
import com.sysavio.workflow.resourcemanager.internal.DistributedServiceTaskExecutor;
import com.sysavio.workflow.resourcemanager.internal.ICloneService;
import com.sysavio.workflow.resourcemanager.internal.IDistributedServiceTaskExecutor;
import com.sysavio.workflow.resourcemanager.internal.IHibernatePersistenceService;
import com.sysavio.workflow.resourcemanager.internal.ILocatorService;
import com.sysavio.workflow.resourcemanager.internal.IResourceManagementService;
import com.sysavio.workflow.resourcemanager.internal.ResourceManagementCloneService;
import com.sysavio.workflow.resourcemanager.internal.ResourceManagementLocatorService;
import com.sysavio.workflow.resourcemanager.internal.ResourceManagementPersistenceService;
import com.sysavio.workflow.resourcemanager.internal.allocation.IResourceAllocationService;
import com.sysavio.workflow.resourcemanager.internal.allocation.ResourceAllocationService;
import com.sysavio.workflow.resourcemanager.internal.container.IContainerService;
import com.sysavio.workflow.resourcemanager.internal.container.ResourceManagementContainerMonitor;
import com.sysavio.workflow.resourcemanager.internal.container.ResourceManagementContainerService;
import com.sysavio.workflow.resourcemanager.internal.event.DistributedEventHandler;
import com.sysavio.workflow.resourcemanager.internal.event.LocalEventHandler;
import com.sysavio.workflow.resourcemanager.internal.event.LocalEventScheduler;
import com.sysavio.workflow.resourcemanager.internal.license.ILicenseService;
import com.sysavio.workflow.resourcemanager.internal.license.ResourceManagementLicenseService;
import com.sysavio.workflow.resourcemanager.internal.lifecycle.LifeCycleManager;
import com.sysavio.workflow.resourcemanager.internal.plugin.IPluginDescriptorChangeHandler;
import com.sysavio.workflow.resourcemanager.internal.plugin.IPluginDescriptorMergeService;
import com.sysavio.workflow.resourcemanager.internal.plugin.PluginDescriptorChangeHandler;
import com.sysavio.workflow.resourcemanager.internal.plugin.PluginDescriptorMergeService;
import com.sysavio.workflow.resourcemanager.internal.resource.DistributedResourceService;
import com.sysavio.workflow.resourcemanager.internal.resource.LocalResourceService;
import com.sysavio.workflow.resourcemanager.internal.resourcegroup.DistributedResourceGroupService;
import com.sysavio.workflow.resourcemanager.internal.resourcegroup.LocalResourceGroupService;
import com.sysavio.workflow.resourcemanager.internal.resourcetype.DistributedResourceTypeService;
import com.sysavio.workflow.resourcemanager.internal.resourcetype.LocalResourceTypeService;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.hibernate.SessionFactory;

/**
 * This class is responsible for handling Lifecycle for the ResourceManagment service.
 */
public final class ResourceManagementActivator
{

    /**
     * Default constructor. Initialize the activation process by accept the
     * owning ResourceManager and any properties that will be needed to
     * internal services.
     * @param manager ResourceManager that will control this Service Bundle
     * @param properties Map containing properties that may be needed in this
     *     service.
     * @param services Service Registry that will be used to control the
     *     service bundle.
     */
    public ResourceManagementActivator(ResourceManager manager, Map<String, Object> properties,
                                       ServiceRegistry services)
    {
        this.manager = manager;
        // A null map becomes an empty one, but start() still needs Integer entries
        // "SystemResourceLimit" and "HumanResourceLimit". Without them unboxing throws
        // NullPointerException, and a non-Integer value throws ClassCastException.
        this.serviceProperties = (properties == null) ? new HashMap<String, Object>() : properties;
        this.registry = services;
    }

    /**
     * Start the Service Bundle. All internal Services will be started and registered with
     * the ServiceRegistry.
     */
    public void start()
    {

        final String packageName = getClass().getPackage().getName();
        // The bundle is "<this package>.service". A missing bundle or key throws
        // MissingResourceException, and a non-numeric value throws NumberFormatException, so
        // start() stops partway with earlier services already registered and started.
        final ResourceBundle bundle = ResourceBundle.getBundle(packageName + ".service");

        // Persistence backed by the supplied SessionFactory.
        SessionFactory sf = (SessionFactory) this.serviceProperties.get("SessionFactory");

        // Services are added to the Service Registry and started in this order.
        this.addService(new ResourceManagementPersistenceService(sf));

        // System and Human Resource limits for licensing
        int systemResourceLimit = ((Integer) this.serviceProperties.get("SystemResourceLimit")).intValue();
        int humanResourceLimit = ((Integer) this.serviceProperties.get("HumanResourceLimit")).intValue();
        this.addService(new ResourceManagementLicenseService(systemResourceLimit, humanResourceLimit));

        // Local Event Handling
        int localSize = Integer.parseInt(bundle.getString(LOCAL_EVENT_POOL_SIZE));
        int localMax = Integer.parseInt(bundle.getString(LOCAL_EVENT_POOL_MAX));
        this.addService(new LocalEventScheduler(localSize, localMax));

        // Distributed Scheduler Values
        int recoverablePoolSize = 0;
        // The same variables are reused for the UI scheduler below. Each scheduler is registered
        // before the variable is overwritten.
        IRecoverableSchedulerService<Object> schedulerService = null;
        int poolSize = Integer.parseInt(bundle.getString(DISTRIBUTED_EVENT_POOL_SIZE));
        recoverablePoolSize = Integer.parseInt(bundle.getString(DISTRIBUTED_EVENT_RECOVERYPOOL_SIZE));
        // stop() removes this scheduler by the literal name
        // "WFS:ResourceManagementEventScheduler". A lookup that finds nothing is skipped without
        // error, so the two names must stay in step.
        schedulerService = (IRecoverableSchedulerService) new RecoverableDistributedScheduler(
            "WFS:ResourceManagementEventScheduler", poolSize, recoverablePoolSize);
        // Both schedulers mark the same two "not ready" exceptions as recoverable.
        // ResourceManagementCallable throws ResourceManagementNotReadyException when the service
        // has not started after its retries.
        schedulerService.addRecoverableError(LocalCacheNotReadyException.class);
        schedulerService.addRecoverableError(ResourceManagementNotReadyException.class);
        this.addService((Service) schedulerService);
        // Scheduler for UI related tasks
        poolSize = Integer.parseInt(bundle.getString(DISTRIBUTED_UI_POOL_SIZE));
        recoverablePoolSize = Integer.parseInt(bundle.getString(DISTRIBUTED_UI_RECOVERYPOOL_SIZE));
        // As above, stop() removes this one by "WFS:ResourceManagementUIScheduler".
        schedulerService = (IRecoverableSchedulerService) new RecoverableDistributedScheduler(
            "WFS:ResourceManagementUIScheduler", poolSize, recoverablePoolSize);
        schedulerService.addRecoverableError(LocalCacheNotReadyException.class);
        schedulerService.addRecoverableError(ResourceManagementNotReadyException.class);
        this.addService((Service) schedulerService);
        
        // Add DisributedCaches (different regions)
        this.addService(new DistributedCache("WFS:ResourceTypeCache"));
        // Groups and resources share one cache class, with different region names. stop() removes
        // each by that name.
        this.addService(new DistributedOverrideMultiValueCache("WFS:ResourceGroupCache"));
        this.addService(new DistributedOverrideMultiValueCache("WFS:ResourceCache"));
        
        // Declare unlimited size container caches.
        int cssize = Integer.MAX_VALUE;
        this.addService(new CacheService("ResourceTypeContainerCache", cssize));
        this.addService(new CacheService("ResourceGroupContainerCache", cssize));
        this.addService(new CacheService("ResourceContainerCache", cssize));

        // Setup the Event Handling Threads
        this.addService(new LocalEventHandler()); // For Local Events
        this.addService(new DistributedEventHandler()); // For Distributed Events
        this.addService(new DistributedServiceTaskExecutor());
        this.addService(new LocalResourceTypeService());
        this.addService(new LocalResourceGroupService());
        this.addService(new LocalResourceService());
        this.addService(new DistributedResourceTypeService());
        this.addService(new DistributedResourceGroupService());
        this.addService(new DistributedResourceService());
        this.addService(new PluginDescriptorChangeHandler());
        this.addService(new PluginDescriptorMergeService());
        this.addService(new ResourceManagementCloneService());
        this.addService(new ResourceManagementContainerService());
        this.addService(new ResourceManagementLocatorService());
        this.addService(new ResourceStateManager());
        this.addService(new ResourceAllocationService());

        // Internal container cache monitor.
        int delay = Integer.parseInt(bundle.getString(MONITOR_START_DELAY));
        int freq = Integer.parseInt(bundle.getString(MONITOR_FREQUENCY));
        this.addService(new ResourceManagementContainerMonitor(delay, freq));

        // Lifecycle Management is added and started last.
        this.addService(new LifeCycleManager(this.manager));

    }

    /**
     * Stop the Service Bundle. All internal Services will be stopped and removed
     * from the ServiceRegistry.
     */
    public void stop()
    {

        // Destroy everything we added in the reverse order they were added.

        this.removeService(LifeCycleManager.class);

        // Removal runs in reverse of start(). Some services are found by interface or class,
        // others by registered name. Either way, one that is not found is skipped.
        this.removeService(ResourceManagementContainerMonitor.class);

        this.removeService(IResourceAllocationService.class);
        this.removeService(ResourceStateManager.class);
        this.removeService(ILocatorService.class);
        this.removeService(IContainerService.class);
        this.removeService(ICloneService.class);

        this.removeService(IPluginDescriptorMergeService.class);
        this.removeService(IPluginDescriptorChangeHandler.class);

        // These names must match each service's getServiceName(). A mismatch leaves the service
        // registered and running after stop().
        this.removeService("DistributedResourceService");
        this.removeService("DistributedResourceGroupService");
        this.removeService("DistributedResourceTypeService");
        this.removeService("LocalResourceService");
        this.removeService("LocalResourceGroupService");
        this.removeService("LocalResourceTypeService");

        this.removeService(IDistributedServiceTaskExecutor.class);
        this.removeService("ResourceManagementDistributedEventHandler");
        this.removeService("ResourceManagementLocalEventHandler");

        this.removeService("ResourceContainerCache");
        this.removeService("ResourceGroupContainerCache");
        this.removeService("ResourceTypeContainerCache");
        this.removeService("WFS:ResourceCache");
        this.removeService("WFS:ResourceGroupCache");
        this.removeService("WFS:ResourceTypeCache");
        this.removeService("WFS:ResourceManagementUIScheduler");
        this.removeService("WFS:ResourceManagementEventScheduler");
        // Removed last among the schedulers, mirroring the LocalEventScheduler being added first
        // in start().
        this.removeService("resource-localEvents");
        
        // Persistence was added first, so it is removed last. Services above may still use it
        // while stopping.
        this.removeService(ILicenseService.class);
        this.removeService(IHibernatePersistenceService.class);

    }

    /**
     * Method to provide access to the internal Service Registry
     * @return the ServiceRegistry being used by this Bundle
     */
    public ServiceRegistry getRegistry()
    {
        // This is the same registry instance passed to the constructor.
        return this.registry;
    }

    /**
     * Add a service to the Service Registry and invoke its start() method.
     * @param service Service to be added.
     */
    private void addService(Service service)
    {

        // The registry is injected before register and start, so start() can already use it.
        if (service instanceof IResourceManagementService)
        {
            ((IResourceManagementService) service).setRegistry(this.registry);
        }
        
        // The service is registered before start(), so if start() throws it stays in the registry.
        // It is also already visible to lookups while it starts.
        this.registry.register(service.getServiceName(), service);
        service.start();

    }

    /**
     * Remove a service based on class, lookup the service in the Registry and remove it.
     * @param cls Class of Service to be removed.
     */
    @SuppressWarnings("unchecked")
    private void removeService(Class<?> cls)
    {

        // The unchecked cast only satisfies lookup's generic signature. cls may be an interface,
        // such as IContainerService, that the registered object implements.
        this.removeService(this.registry.lookup((Class<Service>) cls));

    }

    /**
     * Remove a service from the service Registry using its String name to look
     * up the service.
     * @param serviceName the String name of the Service to be removed.
     */
    private void removeService(String serviceName)
    {

        this.removeService((Service) this.registry.lookup(serviceName));

    }

    /**
     * Remove a Service from the ServiceRegistry and invoke its stop method.
     * @param service The Service to be removed.
     */
    private void removeService(Service service)
    {

        // A null service means the lookup found nothing. Skipping it lets stop() run even when
        // start() never completed.
        if (service != null)
        {
            // Stopped before unregistering, so the service can still be looked up while its own
            // stop() runs.
            service.stop();
            this.registry.unregister(service);
        }

    }

    // Properties used for scheduler pool sizes
    private static final String DISTRIBUTED_UI_POOL_SIZE = "resourcemanagement.uischeduler.pool.size";
    private static final String DISTRIBUTED_UI_RECOVERYPOOL_SIZE = "resourcemanagement.uischeduler.recoverypool.size";
    private static final String DISTRIBUTED_EVENT_POOL_SIZE = "resourcemanagement.eventscheduler.pool.size";
    private static final String DISTRIBUTED_EVENT_RECOVERYPOOL_SIZE = "resourcemanagement.eventscheduler.recoverypool.size";

    // Local event properties
    private static final String LOCAL_EVENT_POOL_SIZE = "resourcemanagement.localEvents.pool.size";
    private static final String LOCAL_EVENT_POOL_MAX = "resourcemanagement.localEvents.pool.max";
    
    // cache monitor constant 
    private static final String MONITOR_START_DELAY = "resourcemanagement.containerCacheMonitor.startDelay";
    private static final String MONITOR_FREQUENCY = "resourcemanagement.containerCacheMonitor.frequency";

    private final ResourceManager manager;
    private final Map<String, Object> serviceProperties;
    private final ServiceRegistry registry;
}
