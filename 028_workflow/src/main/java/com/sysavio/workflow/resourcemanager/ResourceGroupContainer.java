package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.queue.monitor.IQueueMonitor;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.core.service.cache.IMultiValueCacheService;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.pluginmanager.PluginManagement;
import com.sysavio.workflow.pluginmanager.entities.ResourceGroupDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;
import com.sysavio.workflow.pluginmanager.internal.WatchPointPluginClassLoader;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceGroupDAI;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.entities.UpdateResourceGroupEntity;
import com.sysavio.workflow.resourcemanager.event.ResourceGroupCreatedEvent;
import com.sysavio.workflow.resourcemanager.internal.ICloneService;
import com.sysavio.workflow.resourcemanager.internal.IHibernatePersistenceService;
import com.sysavio.workflow.resourcemanager.internal.allocation.IResourceAllocationService;
import com.sysavio.workflow.resourcemanager.internal.container.BaseContainer;
import com.sysavio.workflow.resourcemanager.mgmt.allocation.DefaultKeyBasedAllocationStrategy;
import com.sysavio.workflow.resourcemanager.mgmt.allocation.DefaultResourceAllocationStrategy;
import com.sysavio.workflow.resourcemanager.mgmt.allocation.MostRemainingConnectionsResourceAllocationStrategy;
import com.sysavio.workflow.resourcemanager.mgmt.allocation.ResourceAllocationStrategy;
import com.sysavio.workflow.resourcemanager.mgmt.allocation.RoundRobinResourceAllocationStrategy;
import com.sysavio.workflow.resourcemanager.util.StrategyClassLoadException;
import com.sysavio.workflow.resourcemanager.util.StrategyClassLoader;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Abstracts a Resource Group in the Resource Manager.
 */
public class ResourceGroupContainer extends BaseContainer<ResourceGroup> {

    private static final long serialVersionUID = 4829085370756312184L;
    private static final Logger LOGGER = Logger.getLogger(ResourceGroupContainer.class);

    /**
     * This is used to build the MBean object name.  This is a fixed well known value
     */
    private static final String MBEAN_NAME = "com.sysavio.watchpoint:type=Queue,name=Resource Group ";

    /**
     * Amount of time to wait (in seconds) for a new demand at the queue before re-checking
     * the resource group for availability.
     */
    private static final int DEFAULT_WAIT_TIMEOUT = 120;

    /**
     * The thread that will iterate through the queue and allocate resources for the entities.
     * This thread will block if the queue is empty and will be notified when a queue becomes
     * not empty.
     */
    private ISchedulerService<Void> queueProcessor;

    /**
     * The strategy that is used by the resource group to analyze the connections to determine how queued items /
     * resources should be matched.
     */
    private ResourceAllocationStrategy allocationStrategy;

    /**
     * The task that will be executed for the queue allocation.
     */
    private QueueAllocationCallable allocationTask;

    /**
     * Whether the queue has been signaled since the queue processor last waited.
     */
    private boolean notified = false;

    /**
     * The global timeout that the queue processor will wait for the demand at the queue to arrive before retrying
     * the demands at the queue to see if another resource has become available. The reason the timeout value is
     * needed, in case the demand is waiting for a resource to become available and resource originated outside
     * of the resource manager and has become available or if a resource has gone off-line. In this case, while
     * the demand is waiting, it needs to continue to check for availability.
     */
    private long timeout = 0;

    /**
     * Shared by every group container, so class loader releases for all groups run on this one
     * scheduler.
     */
    private static ISchedulerService<Void> reloadPluginService = new Scheduler("ResourceGroup-ReloadPluginService");

    /**
     * Constructor.
     * @param resourceGroup the entity that this container is responsible for.
     */
    public ResourceGroupContainer(ResourceGroup resourceGroup) {
        super(resourceGroup);
    }

    /**
     * Gets the resource group that this container is responsible for.
     *
     * @return The resource group that this container is responsible for.
     */
    public ResourceGroup getResourceGroup() {
        return getEntity();
    }

    /**
     * Gets the strategy that is used by the resource group to analyze the connections to determine how queued items /
     * resources should be matched.
     *
     * @return The strategy that is used by the resource group to analyze the connections to determine how queued items /
     *         resources should be matched.
     */
    public ResourceAllocationStrategy getAllocationStrategy() {
        return allocationStrategy;
    }

    @Override
    public String toString() {
        return "resource group" + getEntity().toString();
    }

    private void initializeStrategy(ResourceGroupDescriptor descriptor) {

        boolean allocationStrategyClassLoaded = false;
        String reason = "";
        String resourceGroupName = getEntity().getName();
        if (descriptor == null) {
            reason = "No descriptor defined.";

        } else if (descriptor.getAllocationStrategyClass() == null) {
            reason = "AllocationStrategyClass is not defined.";

        } else if (descriptor.getClassLoader() == null) {
            reason = "Plugin ClassLoader is null.";
        } else {
            try {
                allocationStrategy = StrategyClassLoader.loadAllocationStrategy(
                        descriptor.getAllocationStrategyClass(), descriptor.getClassLoader());
                allocationStrategyClassLoaded = true;
            } catch (StrategyClassLoadException scle) {
                reason = "Failed to load the Resource Allocation Strategy class";
                LOGGER.error(reason, scle);
            }
        }
        // Reached when there is no descriptor, no class name or no class loader, or when loading
        // throws. In every such case the group still gets a strategy.
        if (!allocationStrategyClassLoaded) {
            // Fall back to the default allocation strategy.
            LOGGER.debug("Using the Default Resource Allocation Strategy for: " + resourceGroupName + " | " + reason);
            allocationStrategy = StrategyClassLoader.createDefaultResourceAllocationStrategy();
        }
        // Converts seconds to the milliseconds that wait() takes, e.g. 120 becomes 120000. This
        // must follow the strategy assignment above, because getQueueWaitTimeout() compares the
        // class of allocationStrategy. A result of 0 makes the queue processor wait until
        // notifyQueue() is called, with no periodic re-check.
        timeout = getQueueWaitTimeout() * 1000L;
    }

    
    private int getQueueWaitTimeout() {
        ResourceType resourceType = getEntity().getResourceType();
        String systemId = (resourceType != null) ? resourceType.getSystemId() : null;
        // Resource types with system id "04" get 0 whatever their strategy. A missing resource
        // type or system id falls through to the strategy check.
        if ("04".equals(systemId)) {
            // no wait timeout for resource types with system id "04"
            return 0;
        }
        // Get list of all allocation strategy classes that we ship out-of-box.
        //
        List<Class<?>> classes = getOutOfBoxAllocationStrategyClasses();
        // Matches only these exact classes. A subclass of an out-of-box strategy does not match,
        // so it gets the timeout path.
        if (classes.contains(allocationStrategy.getClass())) {
            // If resource group is using one of strategy classes listed above,
            // it can use the demand / resource notifier mechanism to determine when
            // a waiting demand can be assigned a new resource.
            // The ResourceGroupContainer.performAllocation() will be called when necessary,
            // thus disabling timeout altogether.
            return 0;
        } else {
            // If resource group is *not* using an allocation strategy that is listed above, then
            // disable the demand / resource notifier mechanism. Implication is if a queued demand
            // is assigned a resource, ResourceGroupContainer.performAllocation() may not get called
            // unless timeout is set.
            int queueTimeout = DEFAULT_WAIT_TIMEOUT;
            String value = null;
            try {
                value = System.getProperty("com.sysavio.workflow.resourcemanager.queueWaitTimeoutSeconds");
                if (value != null && !value.trim().isEmpty()) {
                    // A non-numeric value throws NumberFormatException. That, or any other
                    // RuntimeException from reading the property, leaves the default of 120 in
                    // place.
                    queueTimeout = Integer.parseInt(value.trim());
                }
            } catch (RuntimeException e) {
                // In case the property could not be queried or converted to an integer,
                // just use default defined above.
                //
            }
            // Negative values become 0, meaning no timeout, without any warning.
            if (queueTimeout < 0) {
                queueTimeout = 0;
            }
            // Allow 0 as a valid timeout, but ensure that value is within accepted range
            if ((queueTimeout > 0) && (queueTimeout < DEFAULT_WAIT_TIMEOUT)) {
                LOGGER.warn("[com.sysavio.workflow.resourcemanager.queueWaitTimeoutSeconds]"
                        + " system property has invalid value[" + value
                        + "]. Value must be 0 or >= " + DEFAULT_WAIT_TIMEOUT
                        + ", using default value[" + DEFAULT_WAIT_TIMEOUT + "] instead.");
                queueTimeout = DEFAULT_WAIT_TIMEOUT;
            }
            return queueTimeout;
        }
    }

    private List<Class<?>> getOutOfBoxAllocationStrategyClasses() {
        // Get list of all allocation strategy classes that we ship out-of-box.
        //
        List<Class<?>> classes = new ArrayList<>();
        classes.add(com.sysavio.workflow.resourcemanager.mgmt.allocation.DefaultResourceAllocationStrategy.class);
        classes.add(com.sysavio.workflow.resourcemanager.mgmt.allocation.DefaultKeyBasedAllocationStrategy.class);
        classes.add(com.sysavio.workflow.resourcemanager.mgmt.allocation.MostRemainingConnectionsResourceAllocationStrategy.class);
        classes.add(com.sysavio.workflow.resourcemanager.mgmt.allocation.RoundRobinResourceAllocationStrategy.class);
        return classes;
    }

    @Override
    public void initialize() {
        PluginManagement manager = ServiceRegistry.getDefault().lookup(PluginManagement.class);
        String name = getEntity().getName();
        // A group without a descriptor gets the default strategy in initializeStrategy().
        initializeStrategy(manager.getResourceGroupDescriptor(name));
    }

    @Override
    protected void doStart() {
        // Registration comes first here, and doStop() undoes the steps in reverse order.
        registerMBean();

        if (isQueueProcessorRequired()) {
            startQueueProcessor();
        }

        // The flag is cleared before cloning, so the copy carried by the event already holds the
        // cleared flag. updateEntity() runs only after the event has been handed off.
        if (getEntity().isSendCreatedEvent()) {
            getEntity().setSendCreatedEvent(false);

            // send resource group created event
            ICloneService service = getService(ICloneService.class);
            ResourceGroup clone = service.cloneResourceGroup(getEntity());

            DefaultMediator.getInstance().sendAsync(new ResourceGroupCreatedEvent(clone));

            updateEntity();
        }
    }

    @Override
    protected void doStop() {
        stopQueueProcessor();
        unregisterMBean();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void writeToDistributedCache() {
        // Entries are keyed by resource type id, and the cache can hold several groups under one
        // type.
        IMultiValueCacheService<ResourceGroup> cache = (IMultiValueCacheService<ResourceGroup>) getService("WFS:ResourceGroupCache");
        ICloneService cloneService = getService(ICloneService.class);
        cache.add(getResourceTypeId(), cloneService.cloneResourceGroup(getEntity()));
    }

    @Override
    protected void writeToPersistenceStore() {
        IHibernatePersistenceService service = getService(IHibernatePersistenceService.class);
        SessionFactory factory = service.getSessionFactory();
        Session session = factory.getCurrentSession();

        ResourceGroupDAI dao = service.getDataAccessObjectFactory().getResourceGroupDAO();
        ICloneService cloneService = getService(ICloneService.class);
        ResourceGroup clone = cloneService.cloneResourceGroup(getEntity(), false);

        service.beginTransaction(session);
        try {
            dao.update(clone);
            service.commitTransaction(session);
        }
        catch (RuntimeException ex) {
            service.rollbackTransaction(session);
            String msg = "Failed to internally update ResourceGroup[id=" + getKey() + "]: "
                        + getEntity().getName() + ", the object in memory is different from the DB.";
            LOGGER.error(msg, ex);
        }
    }

    @Override
    public Serializable getKey() {
        return getEntity().getId();
    }

    @Override
    public Long getResourceTypeId() {
        // Requires the group to have a resource type. Unlike getQueueWaitTimeout(), this does not
        // handle a null one.
        return getEntity().getResourceType().getId();
    }

    /**
     * Starts the Queue Processing Thread so that the Queue can remain in-sync with available resources.
     */
    private void startQueueProcessor() {
        // The null check lets this be called repeatedly, as performMaintenance() does, without
        // starting a second thread.
        if (queueProcessor == null) {
            LOGGER.debug("Starting Queue Processing Thread for " + this);

            // The thread name carries the group id from getKey().
            queueProcessor = new Scheduler("Queue-Processor-" + getKey());
            queueProcessor.start();

            // start the processing thread
            allocationTask = new QueueAllocationCallable();
            queueProcessor.schedule(allocationTask);
        }
    }

    /**
     * Stops the Queue Processing Thread. This will interrupt any Threads that are waiting on a request.
     */
    private void stopQueueProcessor() {
        if (queueProcessor != null) {
            LOGGER.debug("Stopping Queue Processing Thread for " + this);
            // The flag is cleared before the scheduler stops, so the loop exits the next time it
            // checks its condition. A stop that arrives during an allocation also skips the wait
            // that would follow.
            allocationTask.stopQueueProcessing();
            queueProcessor.stop();
            allocationTask = null;
            queueProcessor = null;
        }
    }

    /**
     * Returns whether the queue processor thread should be started for this container.
     * Note that any changes to associations / properties / etc. used here need to
     * include an immediate update to the ResourceGroup in the persistence store.
     * @return Whether the queue processor thread should be started for this container.
     */
    @SuppressWarnings("unchecked")
    private boolean isQueueProcessorRequired() {

        boolean required = false;

        /*
            Start the Queue Processor if the associated ResourceType is internally acquired.
            If it is internally acquired, then it is handled by the queue processor task.
            It is this case that timeout defined above is used for waiting for a queued item.
            
            Also, consumers can disable Resource Allocation tracing for a Resource Type. In 
            this case, the ResourceGroupContainer does not care about resource availability.   
            No processing if: (a) associated ResourceGroup marked as externally acquired or   
            (b) resource type says to not trace its allocation, Need to add this extra check
            for the resource type being available.  
         */
        if ((getEntity().isInternallyAcquired()) && (!getEntity().isConsumerTracingDisabled())) {
            ICacheService<ResourceType> cache = (ICacheService<ResourceType>) getService("WFS:ResourceTypeCache");
            ResourceType resourceType = cache.get(getResourceTypeId());
            // queue processor is only required if associated resource type is "available"
            required = resourceType.isAvailable();
        }
        return required;
    }

    /**
     * Notifies the queue to attempt to process the requests.  A scan of the queue will be triggered.
     */
    public synchronized void notifyQueue() {
        
        if (queueProcessor != null) {
            LOGGER.debug("Signaling " + this + " to attempt to process the Queue.");
        }
        notifyAll();
        // The flag is set even when no queue processor exists. A processor started later will then
        // skip its first wait once. Both this method and the waiter hold the monitor, so the order
        // of notifyAll() and the flag does not matter.
        notified = true;
    }

    /**
     * delay the release old class loader from memory in order to prevent orphan queued demand
     * 
     * @param descriptor
     * @param group
     * @param oldLoader
     *            the old resource group plugin class loader to remove
     */
    public synchronized void performMaintenanceCloseJar(ResourceGroupDescriptor descriptor,
            ResourceGroup group, WatchPointPluginClassLoader oldLoader) {
        LOGGER.debug("performMaintenanceCloseJar:" + oldLoader.toString());
        // Closing waits at least 5000 ms. ReleaseClassLoaderCallable then reschedules itself every
        // 5000 ms for as long as this group's queue is not empty, with no limit on retries.
        reloadPluginService.schedule(new ReleaseClassLoaderCallable(new UpdateResourceGroupEntity(
                this, oldLoader, descriptor, group)), 5000L);
    }

    /**
     * delay the release old class loader from memory in order to prevent orphan queued demand
     */
    private class ReleaseClassLoaderCallable implements Callable<Void> {

        private UpdateResourceGroupEntity entity = null;

        public ReleaseClassLoaderCallable(UpdateResourceGroupEntity entity)
        {
            this.entity = entity;
        }
        
        /**
         * close old resource group plugin class loader
         */
        private void resourceGroupReload()
        {
            try {
                // A null old loader skips both the close and the maintenance. The loader is closed
                // before performMaintenance() loads the strategy from the new descriptor.
                if (null != entity.getOldLoader()){
                    entity.getOldLoader().close();
                    entity.getResourceGroupContainer().performMaintenance(entity.getResourceGroupDescriptor(),
                            entity.getResourceGroup());
                }
            } catch (Exception e) {
                LOGGER.error("Failed to release the old resource group class loader " + entity.getOldLoader().toString(), e);
            }
        }

        @Override
        public Void call() throws Exception {

            try {
                // A missing container ends the release without rescheduling.
                if (entity.getResourceGroupContainer() == null)
                    return null;

                // The old loader is closed only once the queue has drained, so queued demands are
                // never left on a closed loader.
                if (entity.getResourceGroupContainer().getEntity().getQueue().isEmpty()) {
                    resourceGroupReload();

                } else {
                    reloadPluginService.schedule(new ReleaseClassLoaderCallable(entity), 5000L);
                }
            } catch (Exception e) {
                LOGGER.error("Failed to release the old resource group class loader " + entity.getOldLoader().toString(), e);
            }
            
            return null;
        }

    }

    /**
     * Waits for notification on this container's queue. If no notification, then it is safe to
     * assume that either the queue has been disabled or no external processing occurred, in which
     * case we will accept that it is time to re-process the queue.
     */
    private synchronized void waitForQueueNotification() {

        if(!notified){
            try {
                // The notified flag keeps a signal from being lost. If notifyQueue() ran while
                // performAllocation() was busy, the wait is skipped and the queue is scanned again
                // at once.
                wait(timeout);
            } catch (InterruptedException ex) {
                LOGGER.debug("Resource Group Queue Processing Thread for " + this
                        + " was interrupted while waiting for event notification.");
            }
        }

        // Cleared after a wait ends in any way (notify, timeout or interrupt). Every wake-up
        // therefore costs one allocation pass and then a fresh wait.
        notified = false;
        LOGGER.debug("Received notification to process the Queue for " + this);
    }

    /**
     * Performs the internal resource allocation for this resource group.
     * Returns whether or not a resource was allocated in this call.
     *
     * @return whether a resource was allocated to the resource group during this call.
     */
    private boolean performAllocation() {
        IResourceAllocationService service = getService(IResourceAllocationService.class);
        return service.performInternalAllocation(getEntity().getId());
    }

    /**
     * Performs maintenance on the container since the entity has been updated.
     * @param descriptor
     * @param group
     */
    public void performMaintenance(ResourceGroupDescriptor descriptor, ResourceGroup group) {

        // copy the updated properties
        getEntity().setFunctionalType(group.getFunctionalType());
        getEntity().setProtectionKeyId(group.getProtectionKeyId());
        updateEntity();    // update before initialize strategy, when creating resource, will use functional type

        // This also recomputes the timeout, and a running processor uses the new value on its next
        // wait.
        initializeStrategy(descriptor);

        // The processor is started or stopped again because the updated entity may change the
        // internal-acquisition or tracing flags.
        if (isQueueProcessorRequired()) {
            startQueueProcessor();
        } else {
            stopQueueProcessor();
        }
    }
    
    /**
     * Performs maintenance on the container since the resource type has been updated. 
     * @param descriptor
     */
    public void performMaintenance(ResourceTypeDescriptor descriptor) {
        if (isQueueProcessorRequired()) {
            startQueueProcessor();
        } else {
            stopQueueProcessor();
        }
    }

    /**
     * Gets the MBean object name for this resource group, built from ResourceGroup.name.
     * @return the MBean object name for this resource group.
     */
    public String getMBeanName() {
        // The group name is appended unquoted. For example, group "A" gives
        // "com.sysavio.watchpoint:type=Queue,name=Resource Group A". A name containing
        // characters such as ',', '=' or ':' makes ObjectName throw MalformedObjectNameException,
        // which is a JMException.
        return MBEAN_NAME + getEntity().getName();
    }

    /**
     * Register the MBean with this group so that external monitors
     * can check the state of the queue for this group.
     **/
    private void registerMBean() {
        // Get the Platform MBean Server
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();

        // Create the Sampler MBean to get its state
        IQueueMonitor monitor = new ResourceGroupQueueSampler(this);

        // register the standard MBean to the MBeanServer
        try {
            StandardMBean mbean = new StandardMBean(monitor, IQueueMonitor.class);
            // A second group with the same name gets InstanceAlreadyExistsException. It is only
            // logged as a warning, and the first group's MBean stays registered.
            server.registerMBean(mbean, new ObjectName(getMBeanName()));
        } catch (JMException e) {
            LOGGER.warn("MBean registration for group " + getEntity().getName() + " failed", e);
        }
    }

    /**
     * Unregisters the queue monitoring MBean of this group.
     */
    private void unregisterMBean() {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // quietly attempt to remove MBean
        try {
            // Unregistering a name that is not registered throws InstanceNotFoundException, which
            // is ignored here.
            server.unregisterMBean(new ObjectName(getMBeanName()));
        } catch (JMException e) {
            // ignore, we are probably unregistering and already unregistered group
        }
    }

    private class QueueAllocationCallable implements Callable<Void> {

        /**
         * Atomic because it is written by the thread that stops the container and read by the
         * processing thread.
         */
        private final AtomicBoolean queueProcessing = new AtomicBoolean(true);

        private boolean isQueueProcessing() {
            return queueProcessing.get();
        }

        private void stopQueueProcessing() {
            queueProcessing.set(false);
        }

        @Override
        public Void call() throws Exception {

            String container = ResourceGroupContainer.this.toString();
            LOGGER.debug("Starting Queue Processing Thread for " + container);

            while (isQueueProcessing()) {
                // An exception is logged and followed by the same wait, and the thread keeps
                // running.
                try {
                    long start = System.currentTimeMillis();
                    // While each pass allocates something, the loop keeps going without waiting.
                    boolean allocated = performAllocation();
                    if (allocated) {
                        // log execution time as debug
                        long duration = System.currentTimeMillis() - start;
                        LOGGER.debug("Allocation for " + container + " in " + duration + " ms");
                    }
                    // Re-checked so that a stop requested during allocation does not enter another
                    // wait.
                    if (!allocated && isQueueProcessing()) {
                        LOGGER.debug("Waiting for notification of a new Resource / Queue Item becoming available for "
                                + container);
                        waitForQueueNotification();
                    }
                }
                catch (Exception e) {
                    // shouldn't hit here but catch and log so we don't kill the queue
                    // processing thread without it being intentional
                    LOGGER.error("Error in the Queue Processing Thread for " + container
                            + ", ignoring the error and continuing.", e);
                    if (isQueueProcessing()) {
                        waitForQueueNotification();
                    }
                }
            }

            LOGGER.debug("Queue Processing Thread for " + container + " has ended.");

            return null;
        }
    }
}
