package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.pluginmanager.WatchPointPluginManager;
import com.sysavio.workflow.pluginmanager.entities.ResourceGroupDescriptor;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.mgmt.allocation.ResourceAllocationStrategy;
import com.sysavio.workflow.resourcemanager.util.StrategyClassLoadException;
import com.sysavio.workflow.resourcemanager.util.StrategyClassLoader;

import org.apache.log4j.Logger;

/**
 * Container to store meta-data about a ResourceGroup necessary for ResourceManager use.
 */
class ResourceGroupContainer {
    private ResourceGroup containedResourceGroup;
    private WorkerThread workerThread;
    private ResourceAllocationStrategy allocationStrategy;
    /**
     * Set by notifyQueue and cleared by the worker before each allocation attempt, both under this
     * container's monitor, so a notify sent while the worker is not waiting is remembered.
     */
    boolean queueNotified;
    
    private static final Logger logger = Logger.getLogger(ResourceGroupContainer.class);
    
    /**
     * Create and initialize the ResourceGroupContainer.
     * @param resourceGroup the ResourceGroup to store in the container
     * @param manager The ResourceManager that created the ResourceGroupContainer instance.
     */
    ResourceGroupContainer(final ResourceGroup resourceGroup, final ResourceManager manager) {
        containedResourceGroup = resourceGroup;
        // The group must be assigned before initialize, which reads its name to find the
        // descriptor.
        initialize(manager);
    }
    
    /**
     * Initialize the Container.
     * @param manager the ResourceManager passed to the Queue Processing thread
     */
    private void initialize(final ResourceManager manager) {
        boolean allocationStrategyClassLoaded = false;
        String reason = "";
        String resourceGroupName = containedResourceGroup.getName();
        
        // Load meta-data from the Plugin Framework and instantiate the allocation strategy
        ResourceGroupDescriptor rgDesc = 
            WatchPointPluginManager.getInstance().getResourceGroupDescriptor(resourceGroupName);
        
        // The first missing item decides the logged reason. Any of these cases, or a load failure,
        // falls through to the default strategy.
        if (rgDesc == null) {
            reason = "No descriptor defined.";
        } else if (rgDesc.getAllocationStrategyClass() == null) {
            reason = "AllocationStrategyClass is not defined.";
        } else if (rgDesc.getClassLoader() == null) {
            // A null plugin class loader also forces the default, even when a strategy class is
            // named.
            reason = "Plugin ClassLoader is null.";
        } else {
            try {
                allocationStrategy = 
                    StrategyClassLoader.loadAllocationStrategy(rgDesc.getAllocationStrategyClass(),
                                                               rgDesc.getClassLoader());

                allocationStrategyClassLoaded = true;
            } catch (StrategyClassLoadException scle) {
                reason = "Failed to load the Resource Allocation Strategy class";
                logger.error(reason, scle);
            }
        }
        
        // When loading fails, the error is logged above at error level and the fallback below at
        // debug level.
        if (!allocationStrategyClassLoaded) {
            logger.debug("Using the Default Resource Allocation Strategy for: " + resourceGroupName + " | " + reason);
            allocationStrategy = StrategyClassLoader.createDefaultResourceAllocationStrategy();
        }
        
        // The worker thread is created in every case, but it starts only when start() is called
        // for an internally acquired group.
        workerThread = new WorkerThread(this, manager);
    }
    
    /**
     * Start the Queue Processing Worker Thread for this ResourceGroup if-and-only-if 
     * the ResourceGroup has been internally acquired.
     */
    void start() {
        // A group that is not internally acquired never starts a worker thread. stop() and
        // notifyQueue() still work on the unstarted thread.
        if (containedResourceGroup.isInternallyAcquired()) {
            workerThread.setKeepWorking(true);
            workerThread.start();
        }
    }

    /**
     * Stop the Queue Processing thread.
     */
    void stop() {
        logger.debug("Setting flag to shutdown Queue Processing Thread for Resource Group #" 
                                                     + containedResourceGroup.getId());
        // This only clears the flag. Nothing here interrupts the thread or waits for it to end.
        workerThread.setKeepWorking(false);
    }
    
    /**
     * Notify the Queue Processing thread that we should attempt to process the queue.
     */
    synchronized void notifyQueue() {
        // The log line depends on the thread being alive, but notifyAll below always runs.
        if (workerThread.isAlive()) {
            logger.debug("Signaling the Queue Processing Thread for ResourceGroup #"
                                       + containedResourceGroup.getId()
                                       + " to attempt to process the Queue.");
        }
        
        // notifyAll needs this container's monitor, which the synchronized modifier provides.
        // Without it, Java throws IllegalMonitorStateException.
        this.queueNotified = true;
        this.notifyAll();
    }
    
    /**
     * Returns a reference to the contained ResourceGroup instance.
     * @return ResourceGroup
     */
    ResourceGroup getResourceGroup() {
        return containedResourceGroup;
    }
    
    /**
     * Sets the contained ResourceGroup instance.
     * @param resourceGroup the ResourceGroup instance to contain.
     */
    void setResourceGroup(final ResourceGroup resourceGroup) {
        containedResourceGroup = resourceGroup;
    }
    
    /**
     * Returns the {@link ResourceAllocationStrategy} to use for this ResourceGroup.
     * @return an instance of the ResourceAllocationStrategy
     */
    ResourceAllocationStrategy getAllocationStrategy() {
        return allocationStrategy;
    }
    
    WorkerThread getWorkerThread() {
        return workerThread;
    }

    /**
     * Equality and hash code follow the contained group, which setResourceGroup can replace.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof ResourceGroupContainer) {
            ResourceGroupContainer resObj = (ResourceGroupContainer)obj;
            return getResourceGroup().equals(resObj.getResourceGroup());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return getResourceGroup().hashCode();
    }
}
