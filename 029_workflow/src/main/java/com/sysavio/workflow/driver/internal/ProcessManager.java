/*
 * Fronts the process runtime: each token operation is wrapped in a callable and handed to one of
 * three schedulers, and each operation returns that scheduler's future. Start requests go to a
 * one-shot distributed scheduler. Pause, resume, recover, cancel and delete go to a recoverable
 * distributed scheduler. Dequeue and restart run on the local token pool. The constructor
 * registers the event handlers with the shared mediator and builds the statistics and pools,
 * start() launches the periodic jobs, and stop() unregisters the handlers. Both start() and stop()
 * are guarded by the initialized flag, so repeated calls do nothing until the state flips.
 */
package com.sysavio.workflow.driver.internal;

import com.ericsson.cms.neptune.cluster.service.IDistributedSchedulerService;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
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
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jbpm.JbpmConfiguration;
import org.jbpm.graph.exe.Token;

/**
 * This acts as the Facade to the process runtime services.
 */
public class ProcessManager implements IProcessManagerService {
  /**
   * Local pool that runs the work submitted through schedule(); setTokenThreadPoolSize can resize
   * it later.
   */
  private ISchedulerService<CustomToken> scheduler;
  /**
   * Runs the whole-runtime jobs: the create-rate recalculation, the hourly usage calculation and
   * crash recovery.
   */
  private ISchedulerService<Void> globalScheduler;
  private ISchedulerService<CustomToken> asyncMessageNodePauseScheduler;
  /**
   * Both distributed schedulers stay null until first use, when the getters at the end of the
   * class resolve them from the service registry by name.
   */
  private IDistributedSchedulerService<CustomToken> recoverableDistributedScheduler;
  private IDistributedSchedulerService<CustomToken> distributedScheduler;
  /**
   * This handler, the active work order monitor and the pause handler are registered with the
   * mediator in the constructor and unregistered in stop().
   */
  private EventHandler eventhandler = new EventHandler();
  private AsyncMessagePauseHandler asyncMessagePauseHandler;
  private IActiveWorkOrderMonitor activeWOMonitor = new ActiveWorkOrderMonitorProvider().create();

  private static final String SERVICE_NAME = "Process Manager";

  /**
   * Set near the end of start() and cleared at the end of stop(), so each of those methods runs
   * its body only once per state change.
   */
  private boolean initialized;
  private Properties properties;
  private IStatistics statistics;
  /**
   * Shared by the cumulative statistics and the repeating create-rate job, so both use the same
   * interval.
   */
  public static final Long EMA_CALCULATION_PERIOD = 500L;
  static final int MAX_ERROR_PROCESSES = 1000;
  static final int PAUSE_THREADPOOL_INIT_SIZE = 5;
  static final int PAUSE_THREADPOOL_MAX_SIZE = 50;
  static final String ID = "id";

  final static Logger LOGGER = Logger.getLogger(ProcessManager.class);

  /**
   * Created in start() and null before it, so setLicenseCreatedLimit needs start() to have run
   * first.
   */
  private UsageCalculator usageCalculator;

  /**
   * The properties may override the pool size and also supply the create limit and the selector
   * keys; they are stored only after the schedulers are built.
   */
  public ProcessManager(Properties properties) {
    asyncMessagePauseHandler = new AsyncMessagePauseHandler();
    DefaultMediator.getInstance().register(eventhandler);
    DefaultMediator.getInstance().register(activeWOMonitor);
    DefaultMediator.getInstance().register(asyncMessagePauseHandler);
    globalScheduler = new Scheduler("process-runtime", 1, 1);
    // load the statistic class, which depends on the configuration
    ResourceBundle bundle = ResourceBundle.getBundle(getClass().getPackage().getName() + ".service");
    Configuration config = com.sysavio.workflow.core.util.Configuration.build(bundle);
    double maxCreateRate = config.getDouble("max.create.rate");
    double factor = config.getDouble("history.factor");
    // The maximum create rate and the history factor come only from the bundle, never from the
    // properties.
    IProcessMonitor cumulative = new CumulativeStatistics(maxCreateRate, factor, EMA_CALCULATION_PERIOD);
    IProcessMonitor current = new ProcessStatistics(getSearchService());
    IProcessMonitor branches = new TokenStatistics(getTokenSearchService());
    statistics = new Statistics(current, cumulative, branches);

    // create the token scheduler
    int core = config.getInteger("scheduler.pool.size");
    // A pool.size entry in the properties overrides the bundle value: with a bundle value of 10
    // and pool.size=20 the pool gets 20, and with no entry it keeps 10.
    core = Configuration.build(properties).getInteger("pool.size", core);
    scheduler = new DynamicThreadPoolSchedule<CustomToken>("token-thread", core);
    // The pause pool has fixed bounds, 5 initial and 50 maximum, and is not affected by the
    // properties.
    asyncMessageNodePauseScheduler = new DynamicThreadPoolSchedule<CustomToken>("asyncMessagenode-pause", PAUSE_THREADPOOL_INIT_SIZE, PAUSE_THREADPOOL_MAX_SIZE);
    this.properties = properties;
  }

  @Override
  public void setTokenThreadPoolSize(int max, int coreSizeRatioToMax){
    ((DynamicThreadPoolSchedule)scheduler).setPoolSize(max, coreSizeRatioToMax);
    DynamicThreadPoolSchedule<Void> messageScheduler = ServiceLookup.findMessageScheduler();
    if(messageScheduler!=null){
      messageScheduler.setPoolSize(max, coreSizeRatioToMax);
    }
  }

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

  /**
   * The restart counts and the create-rate recalculation both go through this view of the
   * cumulative statistics.
   */
  protected IProcessCounter getCounter() {
    return (IProcessCounter)statistics.getCumulativeStatistics();
  }

  @Override
  public Future<CustomToken> start(CustomToken token) throws DriverException {
    // Always takes the same path as startInLocalNode.
    return startInLocalNode(token);
  }

  @Override
  public Future<CustomToken> startInLocalNode(final CustomToken token) throws DriverException {
    // Submitted fire-and-forget through the one-shot distributed scheduler, unlike pause, resume,
    // recover, cancel and delete, which use the recoverable one.
    return callAndForget(new LocalStartToken(token));
  }

  @Override
  public Future<CustomToken> pause(CustomToken token) {
    return call(new PauseToken(token));
  }

  @Override
  public Future<CustomToken> resume(CustomToken token) throws DriverException {
    return call(new LocalResumeToken(token));
  }

  @Override
  public Future<CustomToken> restart(final WorkflowProcess process, final String createId) throws DriverException {
    return this.schedule(new Callable<CustomToken>() {
      @Override
      public CustomToken call() throws Exception {
        WorkflowTemplate template = process.getProcessDefinition();
        Map<String, Object> parameters = new HashMap<>();
        for (TaskVariable variable : template.getStartTaskVariables()) {
          // Optional start variables are skipped even when the old process holds a value for them.
          if (!variable.isRequired()) {
            continue;
          }
          String name = variable.getVariableName();
          // A variable that is unset on the old process is still put into the map, with a null
          // value.
          Object value = process.getContextInstance().getVariable(name);
          parameters.put(name, value);
        }

        IProcessFactory factory = (IProcessFactory)JbpmConfiguration.Configs.getObject("jbpm.process.factory");
        CustomToken token;
        // If create id is empty, the system will generate an new create id for this cloned order.
        // Otherwise, the user-defined create id will be used.
        if (StringUtils.isBlank(createId)) {
          token = factory.create(template, process.getPriority(), parameters).getRootToken();
        } else {
          token = factory.create(createId, template, process.getPriority(), parameters).getRootToken();
        }

        // start() only submits the token and returns at once, so the restart counter goes up as
        // soon as the token is submitted, not when it finishes.
        ProcessManager.this.start(token);
        ProcessManager.this.getCounter().restarted();
        return token;
      }
    });
  }

  @Override
  public Future<CustomToken> dequeue(CustomToken token) {
    // Runs on the local token pool, not on a distributed scheduler.
    return schedule(new DequeToken(token));
  }

  @Override
  public Future<CustomToken> recover(CustomToken token) {
    return call(new LocalRecoverToken(token));
  }

  @Override
  public Future<CustomToken> cancel(CustomToken token) {
    return call(new CancelToken(token));
  }

  @Override
  public Future<CustomToken> delete(WorkflowProcess process) throws DriverException {
    // The delete callable receives only the process's root token.
    CustomToken token = process.getRootToken();
    return call(new DeleteToken(token));
  }

  @Override
  public Future<Void> recover() {
    // Crash recovery runs on the global scheduler, alongside the periodic jobs.
    return globalScheduler.schedule(getRecoveryJob());
  }

  @Override
  public Callable<Void> getRecoveryJob() {
    // Each call returns a new recovery job, so callers may run it on a scheduler of their own.
    return new CrashRecovery();
  }

  @Override
  public void setPriority(WorkflowProcess process, ProcessPriority priority) {
    // The priority is stored before any event is sent. Events go out asynchronously, one for the
    // root and one per active child token: a root with two active children yields three events.
    process.setPriority(priority);
    // send an event for each token of this process so that we can update the token scheduler
    CustomToken rootToken = process.getRootToken();
    DefaultMediator.getInstance().sendAsync(createPriorityChangeEvent(process, rootToken));
    for (Token token : rootToken.getActiveChildTokens()) {
      DefaultMediator.getInstance().sendAsync(createPriorityChangeEvent(process, token));
    }
  }

  private WorkflowProcessEvent createPriorityChangeEvent(WorkflowProcess process, Token token) {
    return new WorkflowProcessEvent(this, process, token, WorkflowProcessEventType.PRIORITY_CHANGED);
  }

  @Override
  public ISchedulerService<CustomToken> getScheduler() {
    return scheduler;
  }

  @Override
  public ISchedulerService<CustomToken> getAsyncMessageNodePauseScheduler() {
    return this.asyncMessageNodePauseScheduler;
  }

  @Override
  public void start() {
    if (initialized) {
      return;
    }
    LOGGER.debug("Starting process manager service...");
    IMediator mediator = DefaultMediator.getInstance();
    mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STARTING));
    globalScheduler.start();
    scheduler.start();
    // Repeats every EMA_CALCULATION_PERIOD (500) from time zero.
    globalScheduler.schedule(() -> {
      getCounter().recalculateCreateRate();
    }, 0L, EMA_CALCULATION_PERIOD);

    // Selector keys are read from one comma-separated property.
    Collection<String> selectors = Arrays.asList(getProperty("com.sysavio.workflow.process.runtime.selectorKeys", "").split(","));
    usageCalculator = new UsageCalculator(getLicenseCreatedLimit(), selectors, properties);
    // Runs the usage calculation once at start and then every hour (3,600,000 ms).
    globalScheduler.schedule(usageCalculator, 0L, TimeUnit.HOURS.toMillis(1));
    // The flag is set before STARTED is sent and before the monitor starts.
    initialized = true;
    mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STARTED));
    activeWOMonitor.start();
    LOGGER.info("Process manager service started");
  }

  @Override
  public void setLicenseCreatedLimit(int limit) {
    // Stores the limit in the properties so that getLicenseCreatedLimit reports it, then passes it
    // to the calculator and recalculates at once instead of waiting for the hourly run.
    getProperties().setProperty("create.limit", String.valueOf(limit));
    usageCalculator.setCreatedLimit(limit);
    usageCalculator.calculate();
  }

  public int getLicenseCreatedLimit() {
    // Without a create.limit property the limit is Integer.MAX_VALUE.
    return com.sysavio.workflow.core.util.Configuration.build(properties)
            .getInteger("create.limit", Integer.MAX_VALUE);
  }

  @Override
  public void stop() {
    if (!initialized) {
      return;
    }

    IMediator mediator = DefaultMediator.getInstance();
    // The handlers are unregistered first so they receive no further events; the pools are then
    // stopped in the order pause pool, token pool, global scheduler.
    mediator.unregister(eventhandler);
    mediator.unregister(activeWOMonitor);
    mediator.unregister(asyncMessagePauseHandler);
    activeWOMonitor.stop();
    mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STOPPING));
    asyncMessageNodePauseScheduler.stop();
    scheduler.stop();
    globalScheduler.stop();
    mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STOPPED));
    initialized = false;
  }

  @Override
  public String getServiceName() {
    return SERVICE_NAME;
  }

  // private methods

  private Future<CustomToken> schedule(Callable<CustomToken> callable) {
    // The local token pool, used by dequeue and restart.
    return scheduler.schedule(callable);
  }

  private Future<CustomToken> call(TokenCallable callable) {
    // The recoverable distributed scheduler, looked up under the name distributed-scheduler.
    return getRecoverableDistributedScheduler().schedule(callable);
  }

  private Future<CustomToken> callAndForget(OneShotTokenCallable callable) {
    // The one-shot distributed scheduler, used only by start requests.
    return getDistributedScheduler().schedule(callable);
  }

  private IProcessSearchService getSearchService() {
    return (IProcessSearchService)ServiceRegistry.getDefault().lookup(IProcessSearchService.class);
  }
  private ITokenSearchService getTokenSearchService() {
    return (ITokenSearchService)ServiceRegistry.getDefault().lookup(ITokenSearchService.class);
  }

  private String getProperty(String key, String defaultValue) {
    // Returns the default when the key is absent from the stored properties.
    return properties.getProperty(key, defaultValue);
  }

  private IDistributedSchedulerService<CustomToken> getRecoverableDistributedScheduler() {
    // Looked up once and kept in the field for later calls; the one-shot getter below does the
    // same.
    if (recoverableDistributedScheduler == null) {
      recoverableDistributedScheduler = (IDistributedSchedulerService)ServiceRegistry.
              getDefault().lookup("distributed-scheduler");
    }
    return recoverableDistributedScheduler;
  }

  private IDistributedSchedulerService<CustomToken> getDistributedScheduler() {
    if (distributedScheduler == null) {
      distributedScheduler = (IDistributedSchedulerService)ServiceRegistry.
              getDefault().lookup("one-shot-distributed-scheduler");
    }
    return distributedScheduler;
  }
}
