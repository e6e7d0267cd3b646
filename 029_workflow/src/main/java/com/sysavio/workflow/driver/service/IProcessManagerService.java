package com.sysavio.workflow.driver.service;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.driver.DriverException;
import com.sysavio.workflow.driver.monitor.IStatistics;

import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface IProcessManagerService extends Service
{  
	/**
	 * Property name constants. SELECTOR_KEYS is fully qualified, while the others are short, so
	 * lookups must use these exact strings.
	 */
	public static final String DRIVER_HALTED_PROPERTY = "isDriverHalted";
    public static final String NO_RETRY_ON_RECOVERY = "no.retry.on.recovery";
    public static final String LOG_LEVEL = "log.level";
    public static final String POOL_SIZE = "pool.size";
    public static final String CREATE_LIMIT = "create.limit";
    public static final String CREATE_LIMIT_EXCEEDED = "create.limit.exceeded";
    public static final String SELECTOR_KEYS = "com.sysavio.workflow.process.runtime.selectorKeys";
    /**
     * Uses an underscore, unlike the dotted names above; callers must match this exact spelling.
     */
    public static final String ALARMS_TIME_INTERVAL = "time_interval";
    /**
     * Destroy the token
     */
    public abstract Future<CustomToken> cancel(CustomToken token);

    /**
     * Destroy the token and clean up assets, etc.
     */
    public abstract Future<CustomToken> delete(WorkflowProcess process) throws DriverException;
    
    /**
     * Recover a process with ERROR status that is stuck to QUEUED stage and waiting to run 
     */
    public abstract Future<CustomToken> dequeue(CustomToken token);

    /**
     * Pause the process
     */
    public abstract Future<CustomToken> pause(CustomToken token);

    /**
     * Move the token to another node with RECOVERABLE error status
     */
    public abstract Future<CustomToken> recover(CustomToken token);
    
    //All processes stuck on queued
    public abstract Future<Void> recover();
    /**
     * Hands out the recovery work as a Callable for the caller to run or schedule, whereas
     * recover() returns a Future.
     */
    public abstract Callable<Void> getRecoveryJob();
    
    /**
     * Create and kick off a new token to process wo
     */
    public abstract Future<CustomToken> restart(WorkflowProcess wo, String belowNodeId) throws DriverException;

    /**
     * Resume a token
     * 
     * @throws DriverException
     */
    public abstract Future<CustomToken> resume(CustomToken token) throws DriverException;

    /**
     * Token operations return a Future, so completion and failure of the work are observed only
     * through it.
     */
    public abstract Future<CustomToken> start(CustomToken token) throws DriverException;
    
    
    /**
     * Variant of start that targets the local node.
     */
    public abstract Future<CustomToken> startInLocalNode(CustomToken token) throws DriverException;

    public abstract IStatistics getStatistics();
    
    /**
     * Scheduler for token work; pauses at async message nodes have their own scheduler below.
     */
    ISchedulerService<CustomToken> getScheduler();

    public ISchedulerService<CustomToken> getAsyncMessageNodePauseScheduler();
    /**
     * Sets the priority of a token.
     */
    public abstract void setPriority(WorkflowProcess wo, ProcessPriority priotity);

    /**
     * Configuration params
     */
    Properties getProperties();


	/**
     * Sets the max amount of process currently created.
     * @param value
     */
    public void setLicenseCreatedLimit(int value);
    
    /**
     * Core and maximum pool sizes are set separately, as for a thread pool.
     */
    void setTokenThreadPoolSize(int corePoolSize, int maxPoolSize);
}
