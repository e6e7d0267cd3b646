package com.sysavio.workflow.resourcemanager.mgmt.initialization;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * This class implements the code to start/abort an initialization process for a resource.
 *
 */
public abstract class AbstractInitializationStrategy extends AbstractBaseInitializationStrategy
{
    /** Threadpool for the Init process */
    protected ScheduledExecutorService service = null;
    
    /** Future reference for the task associated with the init. process */
    protected ScheduledFuture future = null;
    
    /** Logger */
    private static final Logger logger = Logger.getLogger(AbstractInitializationStrategy.class);
    
    
    /**
     * Constructor method.
     *
     */
    public AbstractInitializationStrategy()
    {
    }
    
    /**
     * @see com.sysavio.workflow.resourcemanager.mgmt.initialization.InitializationStrategy#initializeResource()
     */
    @Override
    public synchronized void initializeResource()
    {
        String name = getResourceDisplayName();
        // A non-null future means a run is already scheduled. A second start is ignored, so there
        // is never more than one executor per strategy.
        if (future != null)
        {
            logger.warn("Attempting to start Initialization for " + name + " when the initialization is already in progress, ignoring command.");
            return;
        }
        // Each start gets its own single-thread executor. Attempts for one resource never overlap,
        // and the next attempt waits for the previous one to end.
        service = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable r)
            {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                // The "init-" prefix plus the resource name ties log lines and thread dumps to the
                // resource.
                t.setName("init-" + getResource().getName());
                return t;
            }        
        });
        Runnable command = getInitializationCommand();
        long delay = getInitializationRetryDelay();
        // scheduleWithFixedDelay throws IllegalArgumentException for a delay of zero or less, so
        // such values become 1 second.
        if (delay <= 0) delay = 1;
        logger.debug("Initializing " + name + " with retry attempts sent every " + delay + " seconds.");
        // The first attempt runs at once. Each later attempt starts delay seconds after the
        // previous one ends: with delay 30 and 5-second attempts, starts fall at 0, 35 and 70.
        future = service.scheduleWithFixedDelay(command, 0, delay, TimeUnit.SECONDS);
    }

    /**
     * @see com.sysavio.workflow.resourcemanager.mgmt.initialization.InitializationStrategy#stopInitializingResource()
     */ 
    @Override
    public synchronized void stopInitializingResource()
    {
        String name = getResourceDisplayName();
        if (future == null)
        {
            logger.warn("Attempting to stop Resource Initialization for " + name + " which is not in progress, ignoring command.");
            return;
        }
        logger.debug("Stopping Initialization for " + name);
        // cancel(false) lets an attempt already running finish instead of interrupting it; only
        // later runs are dropped.
        boolean result = future.cancel(false);
        // Clearing future and service lets initializeResource start a new run afterwards.
        future = null;
        // shutdown does not wait, so an attempt may still be finishing after this method returns.
        service.shutdown();
        service = null;
        logger.debug("Status of attempt to stop the Initialization for " + name + ": " + result);
    }
    
    /**
     * @see com.sysavio.workflow.resourcemanager.mgmt.initialization.InitializationStrategy#isInitializing()
     */     
    @Override
    public synchronized boolean isInitializing()
    {
        if (future != null) return true;
        return false;
    }

    
    /**
     * Gets the descriptive name for the resource that is being initialized.
     * 
     * @return the name of the resource being initialized.
     */
    protected String getResourceDisplayName()
    {
        String display = "Resource[id=" + this.getResource().getId() + "]: " + this.getResource().getName();
        return display;
    }

    

    /**
     * Gets the runnable command to execute for resource initialization.
     * 
     * @return the command instance to execute.
     */
    protected abstract Runnable getInitializationCommand(); //Allow subclasses to specify the command to run
    
    
   
    /**
     * Gets the initialization retry configuration value. This value represents the amount of time to wait in seconds
     * after the last initialization attempt to start the next attempt; values of '0' or less are treated as 1 second.
     *
     *
     * @return the number of seconds to wait between initialization attempts
     */
    protected abstract long getInitializationRetryDelay();  //Configuration specific, allow subclasses to handle this
}
