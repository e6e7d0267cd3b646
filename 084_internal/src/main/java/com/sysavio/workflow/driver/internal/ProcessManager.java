package com.sysavio.workflow.driver.internal;

import com.ericsson.cms.neptune.cluster.service.IDistributedSchedulerService;
import com.ericsson.cms.neptune.cluster.util.NamedThreadFactory;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IMediator;
import com.sysavio.workflow.core.graph.IProcessFactory;
import com.sysavio.workflow.core.service.ServiceEvent;
import com.sysavio.workflow.core.service.ServiceEvents;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.core.util.Configuration;
import com.sysavio.workflow.driver.DriverException;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;
import com.sysavio.workflow.driver.internal.callable.CancelToken;
import com.sysavio.workflow.driver.internal.callable.DeleteToken;
import com.sysavio.workflow.driver.internal.callable.DequeToken;
import com.sysavio.workflow.driver.internal.callable.LocalCancelToken;
import com.sysavio.workflow.driver.internal.callable.LocalDeleteToken;
import com.sysavio.workflow.driver.internal.callable.LocalRecoverToken;
import com.sysavio.workflow.driver.internal.callable.LocalResumeToken;
import com.sysavio.workflow.driver.internal.callable.LocalStartToken;
import com.sysavio.workflow.driver.internal.callable.OneShotTokenCallable;
import com.sysavio.workflow.driver.internal.callable.PauseToken;
import com.sysavio.workflow.driver.internal.callable.TokenCallable;
import com.sysavio.workflow.driver.internal.monitor.CumulativeStatistics;
import com.sysavio.workflow.driver.internal.monitor.ProcessStatistics;
import com.sysavio.workflow.driver.internal.monitor.Statistics;
import com.sysavio.workflow.driver.internal.monitor.TokenStatistics;
import com.sysavio.workflow.driver.monitor.IProcessCounter;
import com.sysavio.workflow.driver.monitor.IProcessMonitor;
import com.sysavio.workflow.driver.monitor.IStatistics;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.driver.service.ITokenSearchService;
import com.sysavio.workflow.message.util.StringUtils;
import com.sysavio.workflow.process.ratelimiter.IActiveWorkOrderMonitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jbpm.JbpmConfiguration;
import org.jbpm.graph.exe.Token;

/**
 * The ProcessManager is the top level service for managing process instances.
 *
 * @see ServiceRegistry
 * @see ISchedulerService
 */
public class ProcessManager implements IProcessManagerService {

    /**
     * One thread per ProcessManager instance. It watches cancel and delete futures to
     * run the local fallback. stop() shuts it down and start() creates a new one.
     */
    private volatile ScheduledExecutorService EXECUTOR_SERVICE = Executors.newScheduledThreadPool(1, new NamedThreadFactory("FailToCancelThread-"));
    private boolean handlersRegistered = true;
    private ISchedulerService<CustomToken> scheduler;
    private ISchedulerService<Void> globalScheduler;
    private ISchedulerService<CustomToken> asyncMessageNodePauseScheduler;
    private IDistributedSchedulerService<CustomToken> recoverableDistributedScheduler;
    private IDistributedSchedulerService<CustomToken> distributedScheduler;
    private EventHandler eventhandler = new EventHandler();
    private AsyncMessagePauseHandler asyncMessagePauseHandler;
    private IActiveWorkOrderMonitor activeWOMonitor = new ActiveWorkOrderMonitorProvider().create();
    private static final String SERVICE_NAME = "Process Manager";
    private boolean initialized = false;
    private Properties properties;
    private IStatistics statistics;

    public static final Long EMA_CALCULATION_PERIOD = 500L;
    static final int MAX_ERROR_PROCESSES = 1000;
    static final int PAUSE_THREADPOOL_INIT_SIZE = 5;
    static final int PAUSE_THREADPOOL_MAX_SIZE = 50;
    static final String ID = "id";

    static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(ProcessManager.class));
    private UsageCalculator usageCalculator;


    /**
     * Event handlers are registered here at construction, and again in start() after a stop().
     */
    public ProcessManager(Properties properties) {
        asyncMessagePauseHandler = new AsyncMessagePauseHandler();
        DefaultMediator.getInstance().register(eventhandler);
        DefaultMediator.getInstance().register(activeWOMonitor);
        DefaultMediator.getInstance().register(asyncMessagePauseHandler);
        globalScheduler = new Scheduler("process-runtime", 1, 1);


        ResourceBundle bundle = ResourceBundle.getBundle(getClass().getPackage().getName() + ".service");
        Configuration config = Configuration.build(bundle);
        double maxCreateRate = config.getDouble("max.create.rate");
        double factor = config.getDouble("history.factor");
        IProcessMonitor cumulative = new CumulativeStatistics(maxCreateRate, factor, EMA_CALCULATION_PERIOD);
        IProcessMonitor current = new ProcessStatistics(getSearchService());
        IProcessMonitor branches = new TokenStatistics(getTokenSearchService());
        statistics = new Statistics(current, cumulative, branches);

        // The bundle value "scheduler.pool.size" is the default. "pool.size" in the supplied
        // properties overrides it.
        int core = config.getInteger("scheduler.pool.size");
        core = Configuration.build(properties).getInteger("pool.size", core);
        scheduler = new DynamicThreadPoolSchedule<>("token-thread", core);

        // The pause scheduler for async message nodes grows from 5 to 50 threads.
        asyncMessageNodePauseScheduler = new DynamicThreadPoolSchedule<>("asyncMessagenode-pause", PAUSE_THREADPOOL_INIT_SIZE, PAUSE_THREADPOOL_MAX_SIZE);

        this.properties = properties;
    }

    @Override
    public void setTokenThreadPoolSize(int max, int coreSizeRatioToMax) {
        // The constructor always creates scheduler as a DynamicThreadPoolSchedule, which makes
        // this cast hold.
        DynamicThreadPoolSchedule poolSchedule = (DynamicThreadPoolSchedule) this.scheduler;
        poolSchedule.setPoolSize(max, coreSizeRatioToMax);

        // resize the message scheduler as well, if there is one
        DynamicThreadPoolSchedule<Void> messageScheduler = ServiceLookup.findMessageScheduler();
        if (messageScheduler != null) {
            messageScheduler.setPoolSize(max, coreSizeRatioToMax);
        }
    }

    /**
     * Returns the process statistics for this instances of ProcessManager.
     *
     * @see IStatistics
     *
     * @return        the process statistics for this workflow driver instance
     */
    @Override
    public IStatistics getStatistics() {
        return statistics;
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    public IActiveWorkOrderMonitor getLocalActiveWOMonitor() {
        return activeWOMonitor;
    }

    protected IProcessCounter getCounter() {
        return (IProcessCounter) statistics.getCumulativeStatistics();
    }

    /**
     * Starts the argument token.
     *
     * @param token   the token representing the root token for a given process instance, should be new (not started)
     *
     * @throws DriverException if error starting the token
     *
     * @return {@link Future}&lt;{@link CustomToken}&gt;
     */
    @Override
    public Future<CustomToken> start(CustomToken token) throws DriverException {
        // Starting always happens on the local node.
        return startInLocalNode(token);
    }

    /**
     * Starts the argument token in driver local node.
     *
     * @param token   the token representing the root token for a given process instance, should be new (not started)
     *
     * @throws DriverException if error starting the token
     *
     * @return {@link Future}&lt;{@link CustomToken}&gt;
     */
    @Override
    public Future<CustomToken> startInLocalNode(CustomToken token) throws DriverException {
        // Start goes through the one-shot distributed scheduler, while pause, resume, recover,
        // cancel and delete use the recoverable one.
        return callAndForget(new LocalStartToken(token));
    }

    /**
     * Pauses a running token.
     *
     * @param token   the token representing an executing process instance to pause
     *
     * @return {@link Future}&lt;{@link CustomToken}&gt;
     */
    @Override
    public Future<CustomToken> pause(CustomToken token) {
        return call(new PauseToken(token));
    }

    /**
     * Resumes a paused token.
     *
     * @param token   the token representing a paused process instance to resume
     *
     * @throws DriverException if error resuming a token
     *
     * @return {@link Future}&lt;{@link CustomToken}&gt;
     */
    @Override
    public Future<CustomToken> resume(CustomToken token) throws DriverException {
        return call(new LocalResumeToken(token));
    }


    /**
     * Restart a process by creating and starting a new process with the required start variables of the old one.
     *
     * @param process   the process to be re-started
     * @param createId  the create id for the new process, may be blank
     *
     * @throws DriverException if error restarting the process
     *
     * @return {@link Future}&lt;{@link CustomToken}&gt;
     */
    @Override
    public Future<CustomToken> restart(WorkflowProcess process, String createId) throws DriverException {
        // Runs on the local token scheduler. Only required start variables are copied from the old
        // process. Optional ones are not passed to the new process.
        return schedule(new Callable<CustomToken>() {
            @Override
            public CustomToken call() throws Exception {
                WorkflowTemplate template = process.getProcessDefinition();

                Map<String, Object> parameters = new HashMap<>();
                for (TaskVariable variable : template.getStartTaskVariables()) {
                    if (!variable.isRequired()) {
                        continue;
                    }

                    String name = variable.getVariableName();
                    Object value = process.getContextInstance().getVariable(name);
                    parameters.put(name, value);
                }

                IProcessFactory factory = (IProcessFactory)JbpmConfiguration.Configs.getObject("jbpm.process.factory");
                CustomToken token;
                // A blank createId uses the factory overload without a create id.
                if (StringUtils.isBlank(createId)) {
                    token = factory.create(template, process.getPriority(), parameters).getRootToken();
                } else {
                    token = factory.create(createId, template, process.getPriority(), parameters).getRootToken();
                }

                // The start future is not awaited, so restarted() counts the scheduling, not a
                // completed start.
                ProcessManager.this.start(token);
                getCounter().restarted();
                return token;
            }
        });
    }

    /**
     * Dequeue a requeued token.
     *
     * @param token   the requeued token
     *
     * @return {@link Future}&lt;{@link CustomToken}&gt;
     */
    @Override
    public Future<CustomToken> dequeue(CustomToken token) {
        return schedule(new DequeToken(token));
    }


    /**
     * Recovers a token.
     *
     * @param token   the token to recover
     *
     * @return {@link Future}&lt;{@link CustomToken}&gt;
     */
    @Override
    public Future<CustomToken> recover(CustomToken token) {
        return call(new LocalRecoverToken(token));
    }

    /**
     * Cancels an executing token.
     *
     * @param token   the token to cancel
     *
     * @return {@link Future}&lt;{@link CustomToken}&gt;
     */
    @Override
    public Future<CustomToken> cancel(CustomToken token) {
        final Future<CustomToken> future = call(new CancelToken(token));
        // when the scheduled cancel fails and the token is in ERROR state, force cancel locally
        EXECUTOR_SERVICE.submit(() -> {
            try {
                future.get();
            } catch (ExecutionException e) {
                // The fallback applies only when the cause is an IllegalStateException and the
                // token is in ERROR at the time of this check.
                if (e.getCause() instanceof IllegalStateException && ProcessStatus.ERROR == token.getStatus()) {
                    LOGGER.warn("schedule canceling execution exception, forced cancel.");
                    call(new LocalCancelToken(token));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return future;
    }

    /**
     * Delete a process instance.
     *
     * @param process   the process instance to delete
     *
     * @throws DriverException if error deleting process
     *
     * @return {@link Future}&lt;{@link CustomToken}&gt;
     */
    @Override
    public Future<CustomToken> delete(WorkflowProcess process) throws DriverException {
        CustomToken token = process.getRootToken();
        final Future<CustomToken> future = call(new DeleteToken(token));
        // when the scheduled delete fails with an illegal state, force delete locally
        EXECUTOR_SERVICE.submit(() -> {
            try {
                future.get();
            } catch (ExecutionException e) {
                if (e.getCause() instanceof IllegalStateException) {
                    LOGGER.warn("schedule deleting exception, forced deleting.");
                    call(new LocalDeleteToken(token));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return future;
    }

    /**
     * Kicks off the crash recovery.
     *
     * @see #getRecoveryJob()
     *
     * @return {@link Future}&lt;{@link Void}&gt;
     */
    @Override
    public Future<Void> recover() {
        // Runs on the single-threaded global scheduler, shared with the rate and usage jobs.
        return globalScheduler.schedule(getRecoveryJob());
    }

    /**
     * Returns the crash recovery job.
     *
     * @see CrashRecovery
     *
     * @return {@link Callable}&lt;{@link Void}&gt;
     */
    @Override
    public Callable<Void> getRecoveryJob() {
        return new CrashRecovery();
    }

    /**
     * Sets the priority for the argument process and notifies about it for the root token and all its active child tokens.
     *
     * @see ProcessPriority
     * @see WorkflowProcessEvent
     * @see WorkflowProcessEventType#PRIORITY_CHANGED
     *
     * @param process    the process instance to change priority on
     * @param priority   the priority to set for the process instance
     */
    @Override
    public void setPriority(WorkflowProcess process, ProcessPriority priority) {
        process.setPriority(priority);
        CustomToken rootToken = process.getRootToken();
        DefaultMediator.getInstance().sendAsync(createPriorityChangeEvent(process, rootToken));

        // Active child tokens each get their own PRIORITY_CHANGED event, after the root token's
        // event.
        for (Token token : rootToken.getActiveChildTokens()) {
            DefaultMediator.getInstance().sendAsync(createPriorityChangeEvent(process, token));
        }
    }

    private WorkflowProcessEvent createPriorityChangeEvent(WorkflowProcess process, Token token) {
        return new WorkflowProcessEvent(this, process, token, WorkflowProcessEventType.PRIORITY_CHANGED);
    }

    /**
     * Returns the scheduler used by the driver for submitting/processing tokens.
     *
     * @return {@link ISchedulerService}&lt;{@link CustomToken}&gt;
     */
    @Override
    public ISchedulerService<CustomToken> getScheduler() {
        return scheduler;
    }

    @Override
    public ISchedulerService<CustomToken> getAsyncMessageNodePauseScheduler(){
        return asyncMessageNodePauseScheduler;
    }


    @Override
    public void start() {
        // A second start() without a stop() does nothing.
        if (initialized) {
            return;
        }

        LOGGER.debug("Starting process manager service...");

        final IMediator mediator = DefaultMediator.getInstance();
        if (!handlersRegistered) {
            mediator.register(eventhandler);
            mediator.register(activeWOMonitor);
            mediator.register(asyncMessagePauseHandler);
            handlersRegistered = true;
        }
        if (EXECUTOR_SERVICE.isShutdown()) {
            EXECUTOR_SERVICE = Executors.newScheduledThreadPool(1, new NamedThreadFactory("FailToCancelThread-"));
        }

        mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STARTING));
        globalScheduler.start();
        scheduler.start();

        // calculate the 'create-rate' using an exponential moving average (EMA) for every PERIOD x milliseconds
        globalScheduler.schedule(() -> getCounter().recalculateCreateRate(), 0L, EMA_CALCULATION_PERIOD.longValue());

        // An absent or empty property gives a list holding one empty string, not an empty list.
        Collection<String> selectors = Arrays.asList(getProperty("com.sysavio.workflow.process.runtime.selectorKeys", "").split(","));
        usageCalculator = new UsageCalculator(getLicenseCreatedLimit(), selectors, properties);
        // Usage is recalculated once an hour, starting immediately.
        globalScheduler.schedule(usageCalculator, 0L, TimeUnit.HOURS.toMillis(1L));

        initialized = true;

        mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STARTED));
        activeWOMonitor.start();
        LOGGER.info("Process manager service started");
    }

    @Override
    public void setLicenseCreatedLimit(int limit) {
        // usageCalculator is created in start(), so this requires start() to have run. The limit
        // is also written to properties so getLicenseCreatedLimit sees it.
        getProperties().setProperty("create.limit", String.valueOf(limit));
        usageCalculator.setCreatedLimit(limit);
        usageCalculator.calculate();
    }

    public int getLicenseCreatedLimit() {
        // Without "create.limit", this returns Integer.MAX_VALUE.
        return Configuration.build(properties).getInteger("create.limit", Integer.MAX_VALUE);
    }

    @Override
    public void stop() {
        if (!initialized) {
            return;
        }

        final IMediator mediator = DefaultMediator.getInstance();

        // The handlers registered in the constructor are removed before the schedulers stop.
        mediator.unregister(eventhandler);
        mediator.unregister(activeWOMonitor);
        mediator.unregister(asyncMessagePauseHandler);
        handlersRegistered = false;
        activeWOMonitor.stop();

        mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STOPPING));
        asyncMessageNodePauseScheduler.stop();
        scheduler.stop();
        globalScheduler.stop();
        mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STOPPED));
        initialized = false;

        // Pending cancel and delete watchers get up to 60 seconds to finish before they are
        // interrupted.
        EXECUTOR_SERVICE.shutdown();
        try {
            if (!EXECUTOR_SERVICE.awaitTermination(60, TimeUnit.SECONDS)) {
                EXECUTOR_SERVICE.shutdownNow();
            }
        } catch (InterruptedException ex) {
            EXECUTOR_SERVICE.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }


    private Future<CustomToken> schedule(Callable<CustomToken> callable) {
        return scheduler.schedule(callable);
    }


    private Future<CustomToken> call(TokenCallable callable) {
        return getRecoverableDistributedScheduler().schedule(callable);
    }


    private Future<CustomToken> callAndForget(OneShotTokenCallable callable) {
        return getDistributedScheduler().schedule(callable);
    }


    private IProcessSearchService getSearchService() {
        return ServiceRegistry.getDefault().lookup(IProcessSearchService.class);
    }

    private ITokenSearchService getTokenSearchService() {
        return ServiceRegistry.getDefault().lookup(ITokenSearchService.class);
    }

    private String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    /**
     * Looked up lazily and cached once found. A null lookup is retried on the next call.
     */
    private IDistributedSchedulerService<CustomToken> getRecoverableDistributedScheduler() {
        if (recoverableDistributedScheduler == null) {
            recoverableDistributedScheduler = ServiceRegistry.getDefault().lookup("distributed-scheduler");
        }
        return recoverableDistributedScheduler;
    }

    private IDistributedSchedulerService<CustomToken> getDistributedScheduler() {
        if (distributedScheduler == null) {
            distributedScheduler = ServiceRegistry.getDefault().lookup("one-shot-distributed-scheduler");
        }
        return distributedScheduler;
    }
}
