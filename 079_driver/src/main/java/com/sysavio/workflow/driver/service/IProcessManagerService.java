/*
 * Declares a service that drives process tokens through their lifecycle: start, pause, resume,
 * dequeue, recover, cancel, delete and restart. Each of these returns a Future, so callers get the
 * resulting token asynchronously. It also exposes configuration properties, a scheduler,
 * statistics, a recovery job and pool sizing. String constants name the configuration keys.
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

public interface IProcessManagerService extends Service {
    /**
     * Constants in an interface are implicitly public, static and final, so these keys are shared
     * by every implementation.
     */
    static final String DRIVER_HALTED_PROPERTY = "isDriverHalted";
    static final String NO_RETRY_ON_RECOVERY = "no.retry.on.recovery";
    static final String LOG_LEVEL = "log.level";
    static final String POOL_SIZE = "pool.size";
    static final String CREATE_LIMIT = "create.limit";
    static final String CREATE_LIMIT_EXCEEDED = "create.limit.exceeded";
    static final String SELECTOR_KEYS = "com.sysavio.workflow.process.runtime.selectorKeys";
    static final String ALARMS_TIME_INTERVAL = "time_interval";

    public Properties getProperties();

    public void setLicenseCreatedLimit(int limit);

    public Future<CustomToken> start(CustomToken descriptor) throws DriverException;

    public Future<CustomToken> startInLocalNode(CustomToken descriptor) throws DriverException;

    public Future<CustomToken> pause(CustomToken token);

    public Future<CustomToken> resume(CustomToken token) throws DriverException;

    public Future<CustomToken> dequeue(CustomToken token);

    public Future<CustomToken> recover(CustomToken token);

    public Future<CustomToken> cancel(CustomToken token);

    public Future<CustomToken> delete(WorkflowProcess process) throws DriverException;

    /**
     * Restart takes the whole process and a description, not a token, and may throw
     * DriverException before any Future is returned.
     */
    public Future<CustomToken> restart(WorkflowProcess process, String description) throws DriverException;

    /**
     * Recovers as a whole instead of one token, so its Future carries no value and only signals
     * completion or failure.
     */
    public Future<Void> recover();

    public Callable<Void> getRecoveryJob();

    public ISchedulerService<CustomToken> getScheduler();

    public void setPriority(WorkflowProcess descriptor, ProcessPriority priority);

    public IStatistics getStatistics();

    /**
     * The maximum comes first and the minimum second.
     */
    public void setTokenThreadPoolSize(int max, int min);
}
