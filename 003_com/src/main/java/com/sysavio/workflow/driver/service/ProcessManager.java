/*
 * Creates, runs and controls workflow process instances on behalf of a driver. create checks each
 * start-task variable against the caller's map, fills in defaults, converts the values and saves a
 * new process whose root token it returns. The token operations run as callables on the token
 * scheduler and hand back futures. The global pause and resume run on a one-thread scheduler,
 * store a halted flag in the driver properties and then queue a pause or resume for each matching
 * process. start() recovers unfinished processes, and stop() shuts both schedulers down, after
 * which the token operations return null futures.
 */
package com.sysavio.workflow.driver.service;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.Datatype;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.driver.DriverException;
import com.sysavio.workflow.driver.DriverRuntimeException;
import com.sysavio.workflow.driver.EngineDriverProperties;
import com.sysavio.workflow.driver.IEngineDriver;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;
import com.sysavio.workflow.driver.plugin.ICreateDelegate;
import com.sysavio.workflow.log.events.ProcessLogEvent;
import com.sysavio.workflow.util.DatatypeConverter;
import com.sysavio.workflow.util.TypeConversionException;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.taskmgmt.def.Task;

public class ProcessManager implements IProcessManagerService {
	private IEngineDriver driver;
	private ISchedulerService<CustomToken> scheduler;
	/**
	 * One core thread and a maximum of one, so global pause and resume tasks run one at a time, in
	 * the order they were submitted.
	 */
	private ISchedulerService<Void> globalScheduler = new Scheduler<Void>("Global Scheduler", 1, 1);
	private static final String SERVICE_NAME = "Process Manager";
	private static final Logger logger = Logger.getLogger(ProcessManager.class);

	/**
	 * Pool sizes for the token scheduler come from the scheduler resource bundle; the public
	 * constructor chains here before it sets the driver.
	 */
	private ProcessManager() {
		this.scheduler = new Scheduler<CustomToken>("Token Scheduler");
	}

	public ProcessManager(IEngineDriver driver) {
		this();
		this.driver = driver;
	}

	@Override
	public CustomToken create(ProcessDefinition template, Map<String, Object> parameters) throws DriverException {
		return this.create(template, ProcessPriority.NORMAL, parameters);
	}

	@Override
	public CustomToken create(ProcessDefinition template, ProcessPriority priority, Map<String, Object> parameters)
	throws DriverException {
		// Only variables declared on the start task reach the new process, and other keys in
		// parameters are ignored. A null or blank string counts as missing: a required variable
		// throws, and an optional one gets a default for its datatype. For example, an optional
		// INT given as "  " becomes 0 before conversion. A conversion failure becomes a
		// DriverException.
		final Map<String, Object> copy = new HashMap<String, Object>();
		final DatatypeConverter converter = DatatypeConverter.getInstance();

		for (final TaskVariable variable : getStartTaskVariables(template)) {
			final Datatype datatype = variable.getDatatype();
			final String key = variable.getVariableName();

			Object value = parameters.get(key);

			if (value == null ||
					(value instanceof String && ((String) value).trim().length() == 0)) {
				if (variable.isRequired()) {
					throw new DriverException("Required variable (" + key + ") is not defined");
				} else {
					value = getDefaultValue(datatype);
				}
			}

			try {
				copy.put(key, converter.convert(value, datatype));
			} catch (TypeConversionException e) { 
				throw new DriverException("Input value data type mismatch", e);
			}
		}

		// The delegate class is looked up and instantiated on every call, and it receives the
		// caller's original map, not the converted copy.
		ICreateDelegate delegate = (ICreateDelegate) getCallback("driver.create.delegate");

		delegate.create(template, parameters);
		
		// The process is built only after every variable has passed, so a missing or mismatched
		// input leaves nothing created or saved.
		final WorkflowProcess process = new WorkflowProcess(template, priority);

		for (final String name : copy.keySet()) {
			process.getContextInstance().setVariable(name, copy.get(name));
		}

		// The returned root token is saved but not started; the caller passes it to start.
		driver.save(process);

		return process.getRootToken();
	}

	@Override
	public Future<CustomToken> start(final CustomToken token) throws DriverException {
		Future<CustomToken> future = this.schedule(new Callable<CustomToken>() {
			@Override
			public CustomToken call() throws Exception {				
				// The NodeLog uses the same date for its start and end and is sent asynchronously.
				// The halted flag is read when the task runs, not when it is queued, so a token
				// queued before a global pause is suspended instead of started.
				final Node startNode = token.getNode();
				final Date date = new Date();
				final NodeLog startNodeLog = new NodeLog(startNode, date, date);

				startNodeLog.setToken(token);
				startNodeLog.setDate(date);

				DefaultMediator.getInstance().sendAsync(new ProcessLogEvent(this, startNodeLog));

				if (getIsHalted()) {
					token.suspend();
				} else {
					token.start();
				}

				return token;
			}
		});		

		return future;
	}

	@Override
	public Future<CustomToken> pause(final CustomToken token) throws DriverException {
		// pause, resume and cancel each wrap a single token call; any exception it throws reaches
		// the caller through Future.get.
		Future<CustomToken> future = this.schedule(new Callable<CustomToken>() {
			@Override
			public CustomToken call() throws Exception {
				token.suspend();
				return token;	
			}
		});

		return future;
	}

	@Override
	public Future<CustomToken> resume(final CustomToken token) throws DriverException {
		Future<CustomToken> future = this.schedule(new Callable<CustomToken>() {
			@Override
			public CustomToken call() throws Exception {
				token.resume();
				return token;
			}
		});

		return future;
	}

	@Override
	public Future<CustomToken> restart(final Serializable id) throws DriverException {
		Future<CustomToken> future = this.schedule(new Callable<CustomToken>() {
			@Override
			public CustomToken call() throws Exception {
				// Builds a new process from the stored one's template, priority and current
				// start-task values. create validates these again, so a required value that is now
				// blank fails the future. start queues a further task, so this future completes
				// once the new token exists, not once it has started.
				final WorkflowProcess process = getDriver().get(id);				
				final ProcessDefinition template = process.getProcessDefinition();
				final Map<String, Object> parameters = new HashMap<String, Object>();

				for (final TaskVariable variable : getStartTaskVariables(template)) {
					String name = variable.getVariableName();
					Object value = process.getContextInstance().getVariable(name);

					parameters.put(name, value);
				}

				final CustomToken token = create(template, process.getPriority(), parameters);

				start(token);

				return token;
			}
		});
		
		return future;
	}

	@Override
	public Future<CustomToken> dequeue(final CustomToken token) {
		Future<CustomToken> future = this.schedule(new Callable<CustomToken>() {
			@Override
			public CustomToken call() throws Exception {
				// Any Throwable is logged and swallowed, so this future always completes normally
				// with the token, even when dequeue failed.
				try {
					token.dequeue();
				} catch (Throwable t) {
					logger.error(token, t);
				}
				
				return token;
			}
		});

		return future;
	}

	@Override
	public Future<CustomToken> cancel(final CustomToken token) throws DriverException {
		Future<CustomToken> future = this.schedule(new Callable<CustomToken>() {
			@Override
			public CustomToken call() throws Exception {
				token.cancel();
				return token;
			}
		});

		return future;
	}

	@Override
	public Future<CustomToken> delete(final WorkflowProcess process) throws DriverException {
		Future<CustomToken> future = this.schedule(new Callable<CustomToken>() {
			@Override
			public CustomToken call() throws Exception {
				process.delete();
				return process.getRootToken();
			}
		});

		return future;
	}

	@Override
	public Future<Void> pause() throws DriverException {
		Future<Void> future = globalScheduler.schedule(new Callable<Void>() {
			@Override
			public Void call() throws DriverException {
				// The flag is set and saved first, so start tasks that run afterwards suspend.
				// This future completes once the pause tasks are queued, not once they have run.
				setIsHalted(true);

				final IProcessSearchService service = driver.getSearchService();

				for (final WorkflowProcess process : service.findAllByStatus(ProcessStatus.ACTIVE, ProcessStatus.BRANCHED, ProcessStatus.QUEUED)) {
					pause(process.getRootToken());
				}

				return null;
			}
		});

		return future;
	}

	@Override
	public Future<Void> resume() throws DriverException {
		Future<Void> future = globalScheduler.schedule(new Callable<Void>() {
			@Override
			public Void call() throws DriverException {
				setIsHalted(false);

				final IProcessSearchService service = getDriver().getSearchService();
				final List<WorkflowProcess> processes = service.findAllByStatus(ProcessStatus.PAUSED);

				// Higher priority comes first, because p2 is compared with p1. Equal priorities go
				// by earlier start time, so NORMAL processes started at 100 and 200 give -1 and
				// the one started at 100 comes first.
				Collections.sort(processes, new Comparator<WorkflowProcess>() {
					@Override
					public int compare(WorkflowProcess p1, WorkflowProcess p2) {
						if (p1.getPriority() == p2.getPriority()) {
							return (p2.getStart().getTime() > p1.getStart().getTime() ? -1 : ((p2.getStart().getTime() == p1.getStart().getTime()) ? 0 : 1));
						} else {
							return (p2.getPriority().compareTo(p1.getPriority()));
						}
					}
				});

				for (final WorkflowProcess process : processes) {
					// Resume tasks are queued in the sorted order, which fixes the order they are
					// submitted in, not when each one finishes.
					resume(process.getRootToken());
				}
				
				return null;
			}
		});

		return future;
	}

	@Override
	public void setPriority(WorkflowProcess process, ProcessPriority priority) {
		// Runs on the caller's thread, not the scheduler. It sends one PRIORITY_CHANGED event for
		// the root token and one for each active child token.
		process.setPriority(priority);

		CustomToken rootToken = process.getRootToken();

		DefaultMediator.getInstance().sendAsync(
			new WorkflowProcessEvent(this, process, rootToken, WorkflowProcessEventType.PRIORITY_CHANGED)
		);

		for (Object child : rootToken.getActiveChildTokens()) {
			Token token = (CustomToken) child;
			DefaultMediator.getInstance().sendAsync(
				new WorkflowProcessEvent(this, process, token, WorkflowProcessEventType.PRIORITY_CHANGED)
			);
		}
	}

	@Override
	public IEngineDriver getDriver() {
		return driver;
	}

	@Override
	public void start() {
		logger.debug("Starting process manager service...");

		this.globalScheduler.start();
		this.scheduler.start();

		// Recovers every ACTIVE, BRANCHED or QUEUED process. Those whose root token is BRANCHED or
		// QUEUED are first added to the driver cache under the process id, and then the token is
		// recovered.
		final IProcessSearchService service = driver.getSearchService();

		for (final WorkflowProcess process : service.findAllByStatus(ProcessStatus.ACTIVE, ProcessStatus.BRANCHED, ProcessStatus.QUEUED)) {
			final CustomToken token = process.getRootToken();

			if ( token.getStatus() == ProcessStatus.BRANCHED ||
						token.getStatus() == ProcessStatus.QUEUED ) {
				driver.getCache().add(process.getId(), process);
			}

			token.recover();
		}

		logger.debug("Process manager service started");
	}

	@Override
	public void stop() {
		// shutdownNow interrupts running tasks and drops queued ones, and later schedule calls are
		// rejected.
		this.scheduler.stop();
		this.globalScheduler.stop();
	}

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	// Returns null if the scheduler rejects the task
	private Future<CustomToken> schedule(Callable<CustomToken> callable) {
		Future<CustomToken> future = null;
		
		try {
			future = this.scheduler.schedule(callable);
		} catch (RejectedExecutionException e) {
			logger.warn("Could not add scheduled task to " + scheduler.getServiceName(), e);
		}

		return future;
	}

	/**
	 * Boolean.parseBoolean is true only for "true" in any letter case, so a missing property reads
	 * as not halted.
	 */
	private boolean getIsHalted() {
		final EngineDriverProperties properties = EngineDriverProperties.getInstance();
		final String haltedValue = properties.getProperty(EngineDriverProperties.DRIVER_HALTED_PROPERTY);
		final boolean isHalted = Boolean.parseBoolean(haltedValue);

		return isHalted;
	}

	private void setIsHalted(boolean isHalted) {
		final EngineDriverProperties properties = EngineDriverProperties.getInstance();
		final String value = Boolean.toString(isHalted);

		// The flag in memory is changed even if saving fails; the failure is only logged.
		properties.setProperty(EngineDriverProperties.DRIVER_HALTED_PROPERTY, value);

		try {
			properties.save();
		} catch (Exception e) {
			logger.warn("Failed to save the halted state", e);
		}
	}

	private Object getDefaultValue(Datatype type) {
		Object value = null;

		// STRING, FILE and URL default to "", BOOLEAN to false, INT to 0 and any other type to
		// null. The default still goes through the converter.
		switch (type) {
		case STRING:
			value = "";
			break;
		case BOOLEAN:
			value = Boolean.FALSE;
			break;
		case INT:
			value = 0;
			break;
		case FILE:
			value = "";
			break;
		case URL:
			value = "";
			break;
		default:
			value = null;
			break;
		}

		return value;
	}
	
	@SuppressWarnings("unchecked")
	private List<TaskVariable> getStartTaskVariables(ProcessDefinition template) {
		final Task t = template.getTaskMgmtDefinition().getStartTask();
		
		// Unchecked cast: each variable access of the start task's controller is treated as a
		// TaskVariable.
		return (List<TaskVariable>) t.getTaskController().getVariableAccesses();
	}
	
	private Object getCallback(String id) {
		Object callback = null;
		
		// The bundle is named after the driver implementation's package plus ".driver". A missing
		// key throws MissingResourceException here, outside the try. A class that cannot be loaded
		// or instantiated with its no-arg constructor becomes a DriverRuntimeException.
		ResourceBundle bundle = ResourceBundle.getBundle(getDriver().getClass().getPackage().getName() + ".driver");
		String className = bundle.getString(id);
		
		try { 
			Class<?> clazz = getClass().getClassLoader().loadClass(className);
			callback = clazz.newInstance();
		} catch (Exception e) {
			throw new DriverRuntimeException("Failed to load delegate", e);
		}
		
		return callback;
	}
}
