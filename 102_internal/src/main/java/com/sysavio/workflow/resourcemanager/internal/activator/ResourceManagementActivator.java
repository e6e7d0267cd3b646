/*
 * Builds the resource-management subsystem and takes it down again, keeping the registry supplied
 * at construction as the shared place where every service is found. start() reads thread-pool
 * sizes and monitor timings from a "service" resource bundle in this package, and it takes the
 * session factory and resource limits from the caller's property map. It then creates each service
 * and hands it to addService, which registers and starts it before the next one is built, so a
 * starting service sees only those added earlier. stop() looks each service up by interface or by
 * service name, stops it and unregisters it, in roughly the reverse order.
 */
package com.sysavio.workflow.resourcemanager.internal.activator;

import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.CacheService;
import com.sysavio.workflow.core.service.internal.DistributedCache;
import com.sysavio.workflow.core.service.internal.DistributedOverrideMultiValueCache;
import com.sysavio.workflow.core.service.internal.RecoverableDistributedScheduler;
import com.sysavio.workflow.core.service.thread.IRecoverableSchedulerService;
import com.sysavio.workflow.core.util.Configuration;
import com.sysavio.workflow.driver.event.message.TaskCompleteEvent;
import com.sysavio.workflow.resourcemanager.LocalCacheNotReadyException;
import com.sysavio.workflow.resourcemanager.ResourceManagementNotReadyException;
import com.sysavio.workflow.resourcemanager.ResourceManager;
import com.sysavio.workflow.resourcemanager.ResourceStateManager;
import com.sysavio.workflow.resourcemanager.event.ReleaseResourceEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceOfflineEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceOnlineEvent;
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
import com.sysavio.workflow.resourcemanager.internal.event.proxy.ReleaseResourceEventProxy;
import com.sysavio.workflow.resourcemanager.internal.event.proxy.TaskCompleteEventProxy;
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

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;

public final class ResourceManagementActivator {
    private static final Logger LOGGER = Logger.getLogger(ResourceManagementActivator.class);

    /**
     * These keys are looked up in the bundle. The two local-event keys go through Configuration
     * with defaults; the other six are read with bundle.getString and Integer.parseInt, so a
     * missing key or a non-numeric value makes start() throw.
     */
    private static final String DISTRIBUTED_UI_POOL_SIZE = "resourcemanagement.uischeduler.pool.size";
    private static final String DISTRIBUTED_UI_RECOVERYPOOL_SIZE = "resourcemanagement.uischeduler.recoverypool.size";
    private static final String DISTRIBUTED_EVENT_POOL_SIZE = "resourcemanagement.eventscheduler.pool.size";
    private static final String DISTRIBUTED_EVENT_RECOVERYPOOL_SIZE = "resourcemanagement.eventscheduler.recoverypool.size";
    private static final String LOCAL_EVENT_POOL_SIZE = "resourcemanagement.localEvents.pool.size";
    private static final String LOCAL_EVENT_POOL_MAX = "resourcemanagement.localEvents.pool.max";

    private static final String MONITOR_START_DELAY = "resourcemanagement.containerCacheMonitor.startDelay";
    private static final String MONITOR_FREQUENCY = "resourcemanagement.containerCacheMonitor.frequency";

    private final ResourceManager manager;
    /**
     * Never null once constructed, because a null argument is replaced by an empty map.
     */
    private final Map<String, Object> serviceProperties;
    private final ServiceRegistry registry;

    public ResourceManagementActivator(ResourceManager pManager, Map<String, Object> pServiceProperties, ServiceRegistry pRegistry) {
        manager = pManager;
        serviceProperties = pServiceProperties != null ? pServiceProperties : new HashMap<String, Object>();
        registry = pRegistry;

    }

    /**
     * Registration order matters because each service is started as soon as it is added. The
     * lifecycle manager comes last, after every service it may look up.
     */
    public void start() {
        String packageName = this.getClass().getPackage().getName();
        // The bundle base name is the package name plus ".service", here
        // "com.sysavio.workflow.resourcemanager.internal.activator.service".
        ResourceBundle bundle = ResourceBundle.getBundle(packageName + ".service");
        Configuration config = Configuration.build(bundle);
        int size;
        int recoverySize;


        // The persistence service is registered first and removed last in stop().
        SessionFactory sessionFactory = (SessionFactory) serviceProperties.get("SessionFactory");
        addService(new ResourceManagementPersistenceService(sessionFactory));
        //resource limits for the license service
        int systemResourceLimit = (Integer) serviceProperties.get("SystemResourceLimit");
        // Both limits must be present as Integer values. A missing entry fails when it is unboxed
        // into the int locals.
        int humanResourceLimit = (Integer) serviceProperties.get("HumanResourceLimit");
        addService(new ResourceManagementLicenseService(systemResourceLimit, humanResourceLimit));

        // With neither key configured, the local event pool is built with 16 threads and a maximum
        // of 32.
        size = config.getInteger(LOCAL_EVENT_POOL_SIZE, 16);
        int max = config.getInteger(LOCAL_EVENT_POOL_MAX, 32);
        LOGGER.info("Start the localEventScheduler with thread size:" + size + " max:" + max);
        LocalEventScheduler localEventScheduler = new LocalEventScheduler("resource-localEvents", size, max);
        // The release, offline, online and task-complete event classes and the two proxy classes
        // are set on the scheduler before addService starts it.
        localEventScheduler.createEventScheduler(16, ReleaseResourceEvent.class, ReleaseResourceEventProxy.class,
                                                 ResourceOfflineEvent.class, ResourceOnlineEvent.class, TaskCompleteEvent.class, TaskCompleteEventProxy.class);
        // It registers under "resource-localEvents", the name given to its constructor, which is
        // the name stop() removes.
        addService(localEventScheduler);

        // One variable holds the event scheduler and then the UI scheduler; each is registered
        // before the variable is reassigned.
        IRecoverableSchedulerService<Object> scheduler = null;
        //Event distributed scheduler
        size = Integer.parseInt(bundle.getString(DISTRIBUTED_EVENT_POOL_SIZE));
        recoverySize = Integer.parseInt(bundle.getString(DISTRIBUTED_EVENT_RECOVERYPOOL_SIZE));
        // The raw cast matches the declared generic type. The scheduler's name is the one stop()
        // uses to remove it.
        scheduler = (IRecoverableSchedulerService) new RecoverableDistributedScheduler("WFS:ResourceManagementEventScheduler", size, recoverySize);
        // Both distributed schedulers are given the same two recoverable error types: the
        // local-cache and the resource-management not-ready exceptions.
        scheduler.addRecoverableError(LocalCacheNotReadyException.class);
        scheduler.addRecoverableError(ResourceManagementNotReadyException.class);
        // The cast back to Service is needed because addService accepts only Service, and the
        // variable is typed by the scheduler interface.
        addService((Service) scheduler);

        //ui distributed scheduler
        size = Integer.parseInt(bundle.getString(DISTRIBUTED_UI_POOL_SIZE));
        recoverySize = Integer.parseInt(bundle.getString(DISTRIBUTED_UI_RECOVERYPOOL_SIZE));
        scheduler = (IRecoverableSchedulerService) new RecoverableDistributedScheduler("WFS:ResourceManagementUIScheduler", size, recoverySize);
        scheduler.addRecoverableError(LocalCacheNotReadyException.class);
        scheduler.addRecoverableError(ResourceManagementNotReadyException.class);
        addService((Service) scheduler);

        // Distributed caches for resource types, groups and resources. stop() removes them by
        // these literal names, so the names must match in both places.
        addService(new DistributedCache("WFS:ResourceTypeCache"));
        addService(new DistributedOverrideMultiValueCache("WFS:ResourceGroupCache"));
        addService(new DistributedOverrideMultiValueCache("WFS:ResourceCache"));

        // size is reused here as the capacity for all three local container caches, set to
        // Integer.MAX_VALUE.
        size = Integer.MAX_VALUE;
        addService(new CacheService("ResourceTypeContainerCache", size));
        addService(new CacheService("ResourceGroupContainerCache", size));
        addService(new CacheService("ResourceContainerCache", size));

        // stop() removes these two handlers by the names "ResourceManagementLocalEventHandler" and
        // "ResourceManagementDistributedEventHandler", so their service names must equal those
        // strings.
        addService(new LocalEventHandler());
        addService(new DistributedEventHandler());
        addService(new DistributedServiceTaskExecutor());

        // The local services for types, groups and resources are added before the distributed
        // ones. stop() removes them by the names "LocalResourceTypeService" and so on.
        addService(new LocalResourceTypeService());
        addService(new LocalResourceGroupService());
        addService(new LocalResourceService());

        addService(new DistributedResourceTypeService());
        addService(new DistributedResourceGroupService());
        addService(new DistributedResourceService());

        addService(new PluginDescriptorChangeHandler());
        addService(new PluginDescriptorMergeService());

        addService(new ResourceManagementCloneService());
        addService(new ResourceManagementContainerService());
        addService(new ResourceManagementLocatorService());

        addService(new ResourceStateManager());
        addService(new ResourceAllocationService());

        // The monitor's start delay and frequency have no defaults; both keys must exist in the
        // bundle.
        int delay = Integer.parseInt(bundle.getString(MONITOR_START_DELAY));
        int frequency = Integer.parseInt(bundle.getString(MONITOR_FREQUENCY));
        addService(new ResourceManagementContainerMonitor(delay, frequency));

        // Added last and given the ResourceManager, so when it starts every other service is
        // already registered and started.
        addService(new LifeCycleManager(manager));

    }

    /**
     * Services added late in start() are stopped first; the lifecycle manager goes first and the
     * persistence service last. A lookup that finds nothing is skipped, so calling stop() after a
     * partial start() does not fail on the missing services.
     */
    public void stop() {
        // Some services are looked up by the interface they implement and others by service name.
        // Each lookup key must resolve to the instance that start() registered.
        removeService(LifeCycleManager.class);
        removeService(ResourceManagementContainerMonitor.class);
        removeService(IResourceAllocationService.class);
        removeService(ResourceStateManager.class);
        removeService(ILocatorService.class);
        removeService(IContainerService.class);
        removeService(ICloneService.class);

        removeService(IPluginDescriptorMergeService.class);
        removeService(IPluginDescriptorChangeHandler.class);

        removeService("DistributedResourceService");
        removeService("DistributedResourceGroupService");
        removeService("DistributedResourceTypeService");

        removeService("LocalResourceService");
        removeService("LocalResourceGroupService");
        removeService("LocalResourceTypeService");

        removeService(IDistributedServiceTaskExecutor.class);

        removeService("ResourceManagementDistributedEventHandler");
        removeService("ResourceManagementLocalEventHandler");

        removeService("ResourceContainerCache");
        removeService("ResourceGroupContainerCache");
        removeService("ResourceTypeContainerCache");


        removeService("WFS:ResourceCache");
        removeService("WFS:ResourceGroupCache");
        removeService("WFS:ResourceTypeCache");

        removeService("WFS:ResourceManagementUIScheduler");
        removeService("WFS:ResourceManagementEventScheduler");
        // "resource-localEvents" is the name passed to the LocalEventScheduler constructor in
        // start().
        removeService("resource-localEvents");
        removeService(ILicenseService.class);
        removeService(IHibernatePersistenceService.class);

    }

    public ServiceRegistry getRegistry() {
        return registry;
    }

    /**
     * The registry is injected before registration and start, so a service implementing
     * IResourceManagementService already holds it when start() runs.
     */
    private void addService(Service service) {
        if (service instanceof IResourceManagementService) {
            ((IResourceManagementService) service).setRegistry(registry);
        }
        // The service is registered under its own getServiceName() before start() is called, so it
        // is already visible in the registry while it starts.
        registry.register(service.getServiceName(), service);
        service.start();
    }

    /**
     * The class lookup's result is cast to Service and handed to the null-tolerant overload below.
     */
    private void removeService(Class<? extends Service> clazz) {
        removeService((Service) registry.lookup(clazz));
    }

    private void removeService(String name) {
        removeService((Service) registry.lookup(name));
    }

    /**
     * A null result from either lookup is ignored. Otherwise the service is stopped before it is
     * unregistered, so it can still reach the registry while it shuts down.
     */
    private void removeService(Service service) {
        if (service != null) {
            service.stop();
            registry.unregister(service);
        }
    }


}
