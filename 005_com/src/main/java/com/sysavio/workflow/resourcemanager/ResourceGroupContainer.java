package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.pluginmanager.PluginManagement;
import com.sysavio.workflow.pluginmanager.entities.ResourceGroupDescriptor;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.mgmt.allocation.ResourceAllocationStrategy;
import com.sysavio.workflow.resourcemanager.util.StrategyClassLoadException;
import com.sysavio.workflow.resourcemanager.util.StrategyClassLoader;

import org.apache.log4j.Logger;

/**
 * A basic helper class for the ResourceManager, holding a ResourceGroup
 * together with its allocation strategy and queue processing thread.
 *
 */
class ResourceGroupContainer {

    /**
     * The group can be replaced later, but the strategy and worker thread stay bound to the group
     * seen at construction.
     */
    private ResourceGroup containedResourceGroup;

    private WorkerThread workerThread;

    private ResourceAllocationStrategy allocationStrategy;

    /**
     * Set by notifyQueue and cleared by the worker before each allocation attempt, both under this
     * container's monitor, so a notify sent while the worker is not waiting is remembered.
     */
    boolean queueNotified;

    private static final Logger logger = Logger.getLogger(ResourceGroupContainer.class);

    ResourceGroupContainer(ResourceGroup resourceGroup,
                           ResourceManager manager) {
        this.containedResourceGroup = resourceGroup;
        this.initialize(manager);
    }

    private void initialize(ResourceManager manager) {
        boolean allocationStrategyClassLoaded = false;
        String reason = "";
        // retrieve the resource group descriptor
        String resourceGroupName = this.containedResourceGroup.getName();
        PluginManagement pluginManagement = (PluginManagement) ServiceRegistry.getDefault().lookup(PluginManagement.class);
        ResourceGroupDescriptor rgDesc = pluginManagement.getResourceGroupDescriptor(resourceGroupName);

        // The checks run in order, so reason records only the first missing piece: descriptor,
        // class name, then class loader.
        if (rgDesc == null) {
            reason = "No descriptor defined.";
        } else if (rgDesc.getAllocationStrategyClass() == null) {
            reason = "AllocationStrategyClass is not defined.";
        } else if (rgDesc.getClassLoader() == null) {
            reason = "Plugin ClassLoader is null.";
        } else {
            // load the allocation strategy
            try {
                allocationStrategy = StrategyClassLoader.loadAllocationStrategy(rgDesc.getAllocationStrategyClass(),
                                                                                rgDesc.getClassLoader());
                // Set only after a successful load; any earlier exit leaves it false and triggers
                // the fallback.
                allocationStrategyClassLoaded = true;
            } catch (StrategyClassLoadException scle) {
                reason = "Failed to load the Resource Allocation Strategy class";
                logger.error(reason, scle);
            }
        }

        // fall back on default allocation strategy if necessary
        if (!allocationStrategyClassLoaded) {
            // Whenever this runs, reason is non-empty, because every path that skips loading sets
            // it.
            logger.debug("Using the Default Resource Allocation Strategy for: " + resourceGroupName + " | " + reason);
            allocationStrategy = StrategyClassLoader.createDefaultResourceAllocationStrategy();
        }

        // A worker thread is created for every group, but only start() may run it.
        workerThread = new WorkerThread(this, manager);
    }

    void start() {
        // Only internally acquired groups get a running queue thread; for other groups start()
        // does nothing.
        if (this.containedResourceGroup.isInternallyAcquired()) {
            workerThread.setKeepWorking(true);
            workerThread.start();
        }
    }

    void stop() {
        logger.debug("Setting flag to shutdown Queue Processing Thread for Resource Group #"
                + containedResourceGroup.getId());
        // Only the flag is cleared here; the thread is neither interrupted nor notified by this
        // method.
        workerThread.setKeepWorking(false);
    }

    /*
     * Wakes up the WorkerThread waiting on this container
     * so that it attempts to process the queue.
     */
    synchronized void notifyQueue() {
        // The isAlive check only gates the log line; waiters are notified either way.
        if (workerThread.isAlive()) {
            logger.debug("Signaling the Queue Processing Thread for ResourceGroup #" + this.containedResourceGroup.getId()
                    + " to attempt to process the Queue.");
        }
        // notifyAll needs this object's monitor, which the synchronized modifier supplies; without
        // it an IllegalMonitorStateException would be thrown.
        this.queueNotified = true;
        this.notifyAll();
    }

    /**
     * @return the resourceGroup
     */
    ResourceGroup getResourceGroup() {
        return containedResourceGroup;
    }

    /**
     * @param resourceGroup
     *            the resourceGroup to set
     */
    void setResourceGroup(ResourceGroup resourceGroup) {
        // Only the group reference changes; the allocation strategy and worker thread are kept.
        this.containedResourceGroup = resourceGroup;
    }

    /**
     * @return the allocationStrategy
     */
    ResourceAllocationStrategy getAllocationStrategy() {
        return allocationStrategy;
    }

    /**
     * @return the workerThread
     */
    WorkerThread getWorkerThread() {
        return this.workerThread;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Containers are equal when their groups are equal, matching hashCode; both need a
        // non-null group.
        if (obj instanceof ResourceGroupContainer) {
            ResourceGroupContainer resObj = (ResourceGroupContainer) obj;
            return this.getResourceGroup().equals(resObj.getResourceGroup());
        }
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return this.getResourceGroup().hashCode();
    }
}
