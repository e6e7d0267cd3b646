package com.sysavio.workflow.resourcemanager.internal.callable;

import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.ResourceManagementNotReadyException;
import com.sysavio.workflow.resourcemanager.internal.IResourceManagementInternal;

import java.io.Serializable;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * Generic Distributed Callable Object for carrying distributed events for the
 * Resource Manager Service.
 */
public abstract class ResourceManagementCallable<V> implements Callable<V>, Serializable
{
    private static final Logger LOGGER = Logger.getLogger(ResourceManagementCallable.class);

    /**
     * A fixed UID keeps serialized instances readable between nodes running this class. Changing
     * it breaks deserialization of already serialized events.
     */
    private static final long serialVersionUID = -8973305533391693093L;
    /**
     * Each wait sleeps 10 seconds. With RETRY_COUNT 5, call() waits up to 50 s before giving up.
     */
    private static final long TIMEOUT = 10 * 1000L;
    private static final int RETRY_COUNT = 5;

    /**
     * Set when the object is built. Because the class is Serializable the value travels with it,
     * so it keeps the time the event was first created rather than when it runs.
     */
    private long createTime = System.currentTimeMillis();

    /**
     * Getter for the Create time (Tick) for the original creation of the event.
     * @return Create time of this event.
     */
    public long getCreateTime()
    {
        return this.createTime;
    }

    /**
     * Set the Create time of this event. This is used to keep track of when the
     * event was first created.
     * @param createTime value to set on the Create Time.
     */
    public void setCreateTime(long createTime)
    {
        this.createTime = createTime;
    }
    
    /**
     * Waits for the Resource Management Service to be started, then runs performTask()
     * and logs a warning if the task took too long.
     */
    @Override
    public V call() throws Exception
    {
        // The timer starts before the readiness wait, so waiting counts toward the 30 s warning.
        // For example, two waits (20000 ms) plus 11000 ms of work logs 31000 ms.
        long startTime = System.currentTimeMillis();
        int i = 0;
        // Up to five checks with a 10 s sleep after each failed one, then one final check below.
        // An interrupt during sleep propagates out of call().
        while (!this.isResourceManagerStarted() && (i < RETRY_COUNT))
        {
            Thread.sleep(TIMEOUT);
            i++;
        }
        if (!this.isResourceManagerStarted())
        {
            String msg = "The Resource Management Service is not ready.";
            throw new ResourceManagementNotReadyException(msg);
        }
        V returnValue = this.performTask();
        long timeToProcess = System.currentTimeMillis() - startTime;
        // 30000 ms is the threshold for the PERF warning. The result is returned either way.
        if (timeToProcess > 30000)
        {
            LOGGER.warn("PERF:The task took " + timeToProcess + " ms to execute the Handler for event->  "
                        + this.getTaskInfo());
        }
        return returnValue;
    }
    
    
    /**
     * Method to retrieve meaningful information about the running task.
     * @return string with any related information.
     */
    protected String getTaskInfo()
    {
        return "class:" + this.getClass().getSimpleName();
    }

    /**
     * The task functionality, invoked by call() once the Resource Management Service is started.
     * @return the result of the task
     * @exception Exception is thrown by an issue.
     */
    protected abstract V performTask() throws Exception;

    /**
     * Lookup the ResourceManagement Service to provide some context into its usage.
     * @return Internal Resource Management Service
     */
    protected ResourceManagement getResourceManagementService()
    {
        ServiceRegistry reg = ServiceRegistry.getDefault();
        return reg.lookup(ResourceManagement.class);
    }

    /**
     * Retrieve the Internal Servcie Registry from Resource Management Service.
     * @return Internal ServiceRegistry for the Resource Management Service.
     */
    protected ServiceRegistry getInternalRegistry()
    {
        // Requires the registered ResourceManagement to implement IResourceManagementInternal;
        // otherwise this throws ClassCastException.
        return ((IResourceManagementInternal) this.getResourceManagementService()).getLocalRegistry();
    }

    /**
     * Lookup a service based on Class Type from the Internal Service Registry.
     * @param serviceType Class type of Service to be looked up.
     * @return The internal Service object
     */
    @SuppressWarnings("unchecked")
    protected <T extends Service> T getService(Class<T> serviceType)
    {
        return this.getInternalRegistry().lookup(serviceType);
    }

    /**
     * Lookup a Service based on service name from the InternalServiceRegistry.
     * @param serviceName String service name of Service Type to be looked up.
     * @return The internal Service object
     */
    @SuppressWarnings("unchecked")
    protected <T extends Service> T getService(String serviceName)
    {
        return (T) this.getInternalRegistry().lookup(serviceName);
    }
    
    private boolean isResourceManagerStarted()
    {
        ResourceManagement mgmt = this.getResourceManagementService();
        // A ResourceManagement missing from the default registry counts as not started.
        return mgmt != null && mgmt.isStarted();
    }
}
