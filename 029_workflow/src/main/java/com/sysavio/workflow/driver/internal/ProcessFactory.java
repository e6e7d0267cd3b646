/*
 * Builds workflow processes, either top-level or as children of a token, and starts them only
 * through start. Each path first computes the initial variables from the definition and the
 * caller's parameters, then sets them on the new process's context. postCreate then applies the
 * configured log level, persists the process and counts it as created. Services are looked up on
 * each call, and checked DriverExceptions are rethrown as DriverRuntimeException.
 */
package com.sysavio.workflow.driver.internal;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.LogLevel;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.core.graph.IProcessFactory;
import com.sysavio.workflow.driver.DriverException;
import com.sysavio.workflow.driver.DriverRuntimeException;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;
import com.sysavio.workflow.driver.monitor.IProcessCounter;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.message.command.ICreateIdGenerator;
import com.sysavio.workflow.message.createid.CreateIDContextFactory;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jbpm.graph.def.ProcessDefinition;

/**
 * Service {@link IProcessFactory} to initialize a new process without actually starting it.
 */
public class ProcessFactory implements IProcessFactory {

	@Override
	public WorkflowProcess create(ProcessDefinition template, ProcessPriority priority,
			Map<String, Object> parameters) {
		return create(createUUID(), template, priority, parameters);
	}

	@Override
	public WorkflowProcess create(String createId, ProcessDefinition template, ProcessPriority priority,
			Map<String, Object> parameters) {
		// A null or blank id is replaced by a fresh UUID, so callers may pass an empty id to get a
		// generated one.
		if (StringUtils.isBlank(createId)) {
			createId = createUUID();
		}

		try {
			// Variables are computed before the process object exists, so a DriverException here
			// leaves nothing created or persisted.
			Map<String, Object> copy = getInitialVariables(template, parameters);

			WorkflowProcess process = new WorkflowProcess(createId, template, priority);

			for (String name : copy.keySet()) {
				process.getContextInstance().setVariable(name, copy.get(name));
			}

			postCreate(process);
			return process;
		} catch (DriverException e) {
			throw new DriverRuntimeException(e);
		}
	}

	private String createUUID() {
		return getCreateIdGenerator().newUUID();
	}

	public WorkflowProcess create(CustomToken token, ProcessDefinition template,
			Map<String, Object> parameters) {

		WorkflowProcess process = null;
		// The parent process stays locked through sub-process creation, persistence and the CHILD
		// event. The finally block releases the lock even when creation fails.
		token.getProcessInstance().lock();
		try {
			Map<String, Object> copy = getInitialVariables(template, parameters);

			process = token.createSubProcessInstance(template);
			for (String name : copy.keySet()) {
				process.getContextInstance().setVariable(name, copy.get(name));
			}

			postCreate(process);
			token.fireEvent(WorkflowProcessEventType.CHILD);
		} catch (DriverException e) {
			// Unlike the top-level create path, failures here are tagged with the child-launch
			// error category name.
			throw new DriverRuntimeException(ErrorCategory.CHILD_PROCESS_LAUNCH_FAIL.name(), e);
		} finally {
			token.getProcessInstance().unlock();
		}

		return process;
	}

	public WorkflowProcess start(CustomToken token, ProcessDefinition template,
			Map<String, Object> parameters) {
		return start(false, token, template, parameters);
	}

	public WorkflowProcess start(boolean inLocalNode ,CustomToken token, ProcessDefinition template,
			Map<String, Object> parameters) {
		// The child is created and persisted under the parent's lock; starting it happens only
		// after that lock is released.
		WorkflowProcess process = create(token, template, parameters);
		try {
			// The two-argument start always passes false, so it uses the general start rather than
			// startInLocalNode.
			if (inLocalNode) {
				getProcessManagerService().startInLocalNode(process.getRootToken());
			} else {
				getProcessManagerService().start(process.getRootToken());
			}

			return process;
		} catch (DriverException e) {
			throw new DriverRuntimeException(e);
		}
	}

	protected void postCreate(WorkflowProcess process) {
		// The log level is set before the process is handed to the persistence service. The root
		// token is counted only after persistence returns.
		process.setLogLevel(getLogLevel());
		IPersistenceService persistenceService = ServiceLookup.findProcessPersistenceService();
		persistenceService.create(process);

		getCounter().created(process.getRootToken());
	}

	protected LogLevel getLogLevel() {
		// The log.level property defaults to ALL and is upper-cased, so a lower-case value matches
		// its constant name; a value naming no LogLevel constant makes valueOf throw
		// IllegalArgumentException.
		String level = getProcessManagerService().getProperties().getProperty("log.level",
			LogLevel.ALL.toString());
		return LogLevel.valueOf(level.toUpperCase());
	}

	protected IProcessCounter getCounter() {
		// The cast requires the cumulative statistics to implement IProcessCounter; otherwise it
		// throws ClassCastException.
		return (IProcessCounter)getProcessManagerService().getStatistics().getCumulativeStatistics();
	}

	/**
	 * Collect the value of all variables initialized at process start. Subclasses can override this method to include
	 * their own variables.
	 * @param template    the process definition
	 * @param parameters  the initial variable values set by the caller to create method
	 * @return a map of initialized variables
	 */
	protected Map<String, Object> getInitialVariables(ProcessDefinition template,
			Map<String, Object> parameters) throws DriverException {

		return new VariableInitializer(template, parameters).initialize();
	}

	private IProcessManagerService getProcessManagerService() {

		return ServiceLookup.findProcessManagerService();
	}

	private ICreateIdGenerator getCreateIdGenerator(){

		// The generator is requested from the factory each time an id is made.
		return CreateIDContextFactory.createJavaUUIDGenerator();
	}

}
