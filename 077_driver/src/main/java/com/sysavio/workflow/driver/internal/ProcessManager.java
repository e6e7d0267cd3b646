/*
 * Handles the lifecycle of workflow processes. Start, pause, resume, recover, cancel, delete and
 * enter-node requests are each wrapped in a token callable and passed to one of two distributed
 * schedulers. Both schedulers are looked up lazily by name from the service registry. Restart and
 * dequeue run on the local token thread pool. The constructor reads rate and pool settings from a
 * resource bundle named after the package plus ".service" and builds the combined statistics.
 * start registers the event handler and work-order monitor with the mediator, starts both local
 * schedulers, and schedules the create-rate recalculation and the hourly usage calculation. stop
 * undoes these steps in reverse order.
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
import com.sysavio.workflow.driver.internal.callable.EnterNodeToken;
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
 * The process manager is the focal point for starting, pausing and restarting processes.
 * 
 */
public class ProcessManager implements IProcessManagerService {

	/**
	 * This is the local token pool used by restart and dequeue. setTokenThreadPoolSize casts it,
	 * so it must stay a DynamicThreadPoolSchedule.
	 */
	private ISchedulerService<CustomToken> scheduler;

	/**
	 * Runs the whole-node recovery job, the create-rate recalculation and the usage calculation.
	 */
	private ISchedulerService<Void> globalScheduler;

	/**
	 * Cached after the first non-null lookup of "distributed-scheduler". It is used by call for
	 * every token operation except start.
	 */
	private IDistributedSchedulerService<CustomToken> recoverableDistributedScheduler;
	/**
	 * Cached after the first non-null lookup of "one-shot-distributed-scheduler". It is used only
	 * by callAndForget, that is, for starting processes.
	 */
	private IDistributedSchedulerService<CustomToken> distributedScheduler;

	/** listens to the events of process token transitions */
	private EventHandler eventhandler;

	/**
	 * monitors the active work orders, and controls the work load to prevent node resource exhaustion hopefully
	 */
	private IActiveWorkOrderMonitor activeWOMonitor;

	private static final String SERVICE_NAME = "Process Manager";

	/**
	 * Makes repeated start or stop calls no-ops until the opposite call has run.
	 */
	private boolean initialized;

	private Properties properties;

	private IStatistics statistics;

	/**
	 * period in millisecond used to calculate the exponential moving average.
	 */
	public static final Long EMA_CALCULATION_PERIOD = 500l;

	static final int MAX_ERROR_PROCESSES = 1000;

	static final String ID = "id";

	static final Logger LOGGER = Logger.getLogger(ProcessManager.class);

	/**
	 * Created in start, so it is null until the service has been started.
	 */
	private UsageCalculator usageCalculator;

	public ProcessManager(Properties properties) {

		// These two listeners are registered in start() and unregistered in stop().
		eventhandler = new EventHandler();
		// Both listeners are created here but only receive events after start registers them.
		activeWOMonitor = new ActiveWorkOrderMonitorProvider().create();

		globalScheduler = new Scheduler("process-runtime", 1, 1);

		ResourceBundle bundle = ResourceBundle.getBundle(getClass().getPackage().getName() + ".service");
		Configuration config = Configuration.build(bundle);

		double maxCreateRate = config.getDouble("max.create.rate");
		double factor = config.getDouble("history.factor");

		// The cumulative monitor is built from the configured maximum create rate and history
		// factor, averaged over 500 ms periods. getCounter later casts this monitor to
		// IProcessCounter.
		IProcessMonitor cumulative = new CumulativeStatistics(maxCreateRate, factor, EMA_CALCULATION_PERIOD);
		IProcessMonitor current = new ProcessStatistics(getSearchService());
		IProcessMonitor branches = new TokenStatistics(getTokenSearchService());

		statistics = new Statistics(current, cumulative, branches);

		int defaultPoolSize = config.getInteger("scheduler.pool.size");
		// The "pool.size" property overrides the bundle value. For example, a bundle value of 10
		// with no property gives 10, and pool.size=20 gives 20.
		defaultPoolSize = Configuration.build(properties).getInteger("pool.size", defaultPoolSize);

		this.scheduler = new DynamicThreadPoolSchedule<CustomToken>("token-thread", defaultPoolSize);
		this.properties = properties;
	}

	/**
	 * Change the pool size for the Runtime scheduler.
	 * 
	 * @param threadPoolSize new pool size
	 * @param coreSizeRatioToMax core thread pool size fraction from max size
	 */
	@Override
	public void setTokenThreadPoolSize(int threadPoolSize, int coreSizeRatioToMax) {
		((DynamicThreadPoolSchedule<CustomToken>) scheduler).setPoolSize(threadPoolSize, coreSizeRatioToMax);

		// The message scheduler may be absent. In that case only the token pool is resized.
		DynamicThreadPoolSchedule<Void> messageScheduler = ServiceLookup.findMessageScheduler();
		if (messageScheduler != null) {
			messageScheduler.setPoolSize(threadPoolSize, coreSizeRatioToMax);
		}
	}

	/**
	 * Returns the current statistics.
	 * 
	 * @return a statistic implementation.
	 */
	@Override
	public IStatistics getStatistics() {
		return statistics;
	}

	/**
	 * Returns the properties associated with this class.
	 * 
	 * @return the properties object.
	 */
	@Override
	public Properties getProperties() {
		return properties;
	}

	public IActiveWorkOrderMonitor getLocalActiveWOMonitor() {
		return activeWOMonitor;
	}

	/**
	 * @return workflow driver's statistics monitor
	 */
	protected IProcessCounter getCounter() {
		// Relies on the cumulative monitor given to Statistics in the constructor, a
		// CumulativeStatistics, also implementing IProcessCounter.
		return (IProcessCounter) statistics.getCumulativeStatistics();
	}

	/**
	 * Starts a process in the local node.
	 * 
	 * @param token the root token.
	 * @return the root token.
	 */
	@Override
	public Future<CustomToken> start(CustomToken token) throws DriverException {
		return startInLocalNode(token);
	}

	@Override
	public Future<CustomToken> startInLocalNode(CustomToken token) throws DriverException {
		// This is the only operation sent to the one-shot distributed scheduler. The other token
		// operations use the recoverable one.
		return callAndForget(new LocalStartToken(token));
	}

	/**
	 * Suspends the process of this token.
	 * 
	 * @param token the root token.
	 */
	@Override
	public Future<CustomToken> pause(CustomToken token) {
		return call(new PauseToken(token));
	}

	/**
	 * Resumes the process that is suspended.
	 * 
	 * @param token the root token.
	 */
	@Override
	public Future<CustomToken> resume(CustomToken token) throws DriverException {
		return call(new LocalResumeToken(token));
	}

	/**
	 * Restarts the process of this template.
	 * 
	 * @param processToRestart the process with the root token
	 */
	@Override
	public Future<CustomToken> restart(final WorkflowProcess processToRestart) throws DriverException {

		// Restart runs on the local pool rather than on a distributed scheduler.
		return schedule(new Callable<CustomToken>() {

			@Override
			public CustomToken call() throws Exception {
				// extract the required variable names from the start node of
				// this workflow and read the process variables stored
				// in the context instance as the arguments for the process
				// factory.
				// Note process variable names are the same with task variables
				// names

				final WorkflowTemplate template = processToRestart.getProcessDefinition();

				Map<String, Object> args = new HashMap<String, Object>();
				// Only required start variables are copied from the old process's context.
				// Optional ones are dropped, and a required variable missing from the context is
				// passed with whatever value getVariable returns.
				for (TaskVariable tVar : template.getStartTaskVariables()) {
					if (!tVar.isRequired()) {
						continue;
					}

					String varName = tVar.getVariableName();
					Object varValue = processToRestart.getContextInstance().getVariable(varName);

					args.put(varName, varValue);
				}

				IProcessFactory factory = (IProcessFactory) JbpmConfiguration.Configs.getObject("jbpm.process.factory");
				// Builds a new process from the same template and priority. The old process is not
				// modified here.
				CustomToken root = factory.create(template, processToRestart.getPriority(), args).getRootToken();

				// start only submits the new root to the one-shot scheduler. The restart future
				// therefore completes once that submission is made, not when the new process
				// finishes starting.
				start(root);

				getCounter().restarted();

				return root;
			}

		});
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public Future<CustomToken> dequeue(CustomToken token) {

		return schedule(new DequeToken(token));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Future<CustomToken> recover(CustomToken token) {
		return call(new LocalRecoverToken(token));
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public Future<CustomToken> cancel(CustomToken token) {
		return call(new CancelToken(token));
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public Future<CustomToken> delete(WorkflowProcess process) throws DriverException {
		CustomToken token = process.getRootToken();
		return call(new DeleteToken(token));
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public Future<Void> recover() {
		// Runs the crash-recovery job on the global scheduler, which is started in start.
		return globalScheduler.schedule(getRecoveryJob());
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public Future<CustomToken> enterNode(CustomToken token) {

		return call(new EnterNodeToken(token));
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public Callable<Void> getRecoveryJob() {
		return new CrashRecovery();
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void setPriority(WorkflowProcess process, ProcessPriority priority) {
		// The priority is set on the process first, so the events sent afterwards carry the new
		// value.
		process.setPriority(priority);

		CustomToken root = process.getRootToken();

		DefaultMediator.getInstance().sendAsync(createPriorityChangeEvent(process, root));

		// Besides the root, only the active child tokens returned here get an event. Each event is
		// sent asynchronously.
		for (Token t : root.getActiveChildTokens()) {
			DefaultMediator.getInstance().sendAsync(createPriorityChangeEvent(process, t));
		}
	}

	private WorkflowProcessEvent createPriorityChangeEvent(WorkflowProcess process, Token t) {
		return new WorkflowProcessEvent(this, process, t, WorkflowProcessEventType.PRIORITY_CHANGED);
	}

	@Override
	public ISchedulerService<CustomToken> getScheduler() {
		return scheduler;
	}

	@Override
	public void start() {
		if (initialized) {
			return;
		}

		LOGGER.debug("Starting process manager service...");

		IMediator mediator = DefaultMediator.getInstance();
		// Listeners are registered before STARTING is announced.
		mediator.register(eventhandler);
		mediator.register(activeWOMonitor);
		mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STARTING));

		globalScheduler.start();

		scheduler.start();

		// Runs immediately and then every 500 ms, keeping the create-rate moving average current.
		globalScheduler.schedule(new Runnable() {

			@Override
			public void run() {
				getCounter().recalculateCreateRate();
			}
		}, 0L, EMA_CALCULATION_PERIOD.longValue());

		// The selector keys are comma-separated. For example, "a,b" gives [a, b], and a missing
		// property gives a list holding one empty string.
		Collection<String> selectors = Arrays.asList(getProperty("com.sysavio.workflow.process.runtime.selectorKeys", "").split(","));
		// Reads the create limit as it stands at start time. Later changes go through
		// setLicenseCreatedLimit.
		usageCalculator = new UsageCalculator(getLicenseCreatedLimit(), selectors, properties);
		// Runs once immediately and then every hour.
		globalScheduler.schedule(usageCalculator, 0L, TimeUnit.HOURS.toMillis(1));

		// Set before STARTED is sent and before the work-order monitor starts.
		initialized = true;

		mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STARTED));

		activeWOMonitor.start();

		LOGGER.info("Process manager service started");
	}

	@Override
	public void setLicenseCreatedLimit(int limit) {

		// The limit is written to the properties so that getLicenseCreatedLimit reflects it.
		// usageCalculator is only created in start, so this method needs start to have run.
		getProperties().setProperty("create.limit", String.valueOf(limit));
		usageCalculator.setCreatedLimit(limit);
		// Recalculates at once instead of waiting for the next hourly run.
		usageCalculator.calculate();
	}

	public int getLicenseCreatedLimit() {
		// Without a "create.limit" property, the limit is Integer.MAX_VALUE, which puts no
		// practical bound on created processes.
		return Configuration.build(properties).getInteger("create.limit", Integer.MAX_VALUE);
	}

	@Override
	public void stop() {

		if (!initialized) {
			return;
		}

		IMediator mediator = DefaultMediator.getInstance();
		// Listeners are removed and the monitor is stopped before the schedulers are shut down.
		mediator.unregister(eventhandler);
		mediator.unregister(activeWOMonitor);
		activeWOMonitor.stop();
		mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STOPPING));

		scheduler.stop();
		globalScheduler.stop();

		mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STOPPED));

		// Cleared last so that a later start runs the full startup again.
		initialized = false;
	}

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	private Future<CustomToken> schedule(Callable<CustomToken> callable) {
		// Runs on the local token pool.
		return scheduler.schedule(callable);
	}

	private Future<CustomToken> call(TokenCallable callable) {
		// Sent to the scheduler registered as "distributed-scheduler".
		return getRecoverableDistributedScheduler().schedule(callable);
	}

	private Future<CustomToken> callAndForget(OneShotTokenCallable callable) {
		// Sent to the scheduler registered as "one-shot-distributed-scheduler".
		return getDistributedScheduler().schedule(callable);
	}

	private IProcessSearchService getSearchService() {
		return (IProcessSearchService) ServiceRegistry.getDefault().lookup(IProcessSearchService.class);
	}

	private ITokenSearchService getTokenSearchService() {
		return (ITokenSearchService) ServiceRegistry.getDefault().lookup(ITokenSearchService.class);
	}

	private String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	private IDistributedSchedulerService<CustomToken> getRecoverableDistributedScheduler() {
		// A null lookup result is not cached, so the lookup is retried on the next call.
		if (recoverableDistributedScheduler == null) {
			recoverableDistributedScheduler = (IDistributedSchedulerService) ServiceRegistry.getDefault().lookup("distributed-scheduler");
		}

		return recoverableDistributedScheduler;
	}

	private IDistributedSchedulerService<CustomToken> getDistributedScheduler() {
		// Works the same way as getRecoverableDistributedScheduler, but for the one-shot
		// scheduler.
		if (distributedScheduler == null) {
			distributedScheduler = (IDistributedSchedulerService) ServiceRegistry.getDefault().lookup("one-shot-distributed-scheduler");
		}

		return distributedScheduler;
	}

}
