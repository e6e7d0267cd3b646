/*
 * Declares the driver's process-manager service. Its operations start, pause, resume, dequeue,
 * recover, cancel or enter a node for a token, or delete or restart a whole process, and each
 * returns a Future for the scheduled work. It also covers recovery of everything, priority,
 * statistics, scheduler access and thread-pool sizing. The String constants are shared names for
 * implementations and callers.
 */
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
	public static final String NO_RETRY_ON_RECOVERY = "no.retry.on.recovery";

	public static final String LOG_LEVEL = "log.level";
	public static final String POOL_SIZE = "pool.size";
	
	public static final String CREATE_LIMIT = "create.limit";
    public static final String CREATE_LIMIT_EXCEEDED = "create.limit.exceeded";
	
	public static final String SELECTOR_KEYS = "com.sysavio.workflow.process.runtime.selectorKeys";
	public static final String ALARMS_TIME_INTERVAL = "time_interval";
	
	
	public static final String  DRIVER_HALTED_PROPERTY = "isDriverHalted";

	Properties getProperties();

	void setLicenseCreatedLimit(int createLimit);
	Future<CustomToken> start(CustomToken token) throws DriverException;
	Future<CustomToken> startInLocalNode(CustomToken token) throws DriverException;
	Future<CustomToken> pause(CustomToken token);
	Future<CustomToken> resume(CustomToken token) throws DriverException;
	Future<CustomToken> dequeue(CustomToken token);
	Future<CustomToken> recover(CustomToken token);
	Future<CustomToken> cancel(CustomToken token);
	Future<CustomToken> delete(WorkflowProcess process) throws DriverException;
	Future<CustomToken> restart(WorkflowProcess process) throws DriverException;
	/**
	 * Recovers without a specific token and completes with no value.
	 */
	Future<Void> recover();
	/**
	 * Gives the recovery work as an unstarted Callable, leaving the caller to run or submit it,
	 * whereas recover() hands back a Future.
	 */
	Callable<Void> getRecoveryJob();
	Future<CustomToken> enterNode(CustomToken token);
	ISchedulerService<CustomToken> getScheduler();
	void setPriority(WorkflowProcess process, ProcessPriority priority);
	IStatistics getStatistics();
	void setTokenThreadPoolSize(int PSP, int TSP);
}
