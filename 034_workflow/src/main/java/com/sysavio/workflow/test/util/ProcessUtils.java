/*
 * Static test helpers drive workflow processes through the process factory, the process manager
 * and the persistence service. Processes are built from a named template at priority P10, then
 * optionally started from their root token. Status checks re-read each process by id from
 * persistence, so they see stored state rather than the state of the object passed in. Polling
 * helpers wait for a status or for processes to leave the running states, and the manual-task
 * helpers end open task instances.
 */
package com.sysavio.workflow.test.util;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.IProcessFactory;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.DriverException;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.ITaskCompletionService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.jbpm.JbpmConfiguration;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.testng.Assert;

public class ProcessUtils {
	private ProcessUtils() {
	}

	/**
	 * Create and start a process with the given template and variables, and
	 * add it to the given list.
	 * 
	 * @param templateName
	 * @return the started process
	 * @throws DriverException
	 */
	public static WorkflowProcess create(String templateName, HashMap<String, Object> params, List<WorkflowProcess> createdProcesses)
			throws DriverException {
		// The process is added to the caller's list only after it has started, so a failed start
		// leaves the list unchanged.
		WorkflowProcess wp = create(templateName, params);
		createdProcesses.add(wp);
		return wp;
	}

	public static WorkflowProcess create(String templateName, List<WorkflowProcess> createdProcesses) throws DriverException {
		WorkflowProcess wp = create(templateName, new HashMap<String, Object>());
		createdProcesses.add(wp);
		return wp;
	}

	public static WorkflowProcess create(String templateName, Map<String, Object> params) throws DriverException {
		WorkflowTemplate template = TestUtil.getTemplateService().getTemplateByName(templateName);
		// Unlike createIdle, this continues on to start the root token, so the returned process is
		// already running.
		WorkflowProcess wp = getProcessFactory().create(template, ProcessPriority.P10, params);
		getProcessManager().start(wp.getRootToken());
		return wp;
	}

	public static WorkflowProcess createIdle(String templateName) throws DriverException {
		return createIdle(templateName, new HashMap<String, Object>());
	}

	public static WorkflowProcess createIdle(String templateName, Map<String, Object> parameters) throws DriverException {
		WorkflowTemplate template = TestUtil.getTemplateService().getTemplateByName(templateName);
		// Only created, not started; the caller must start it or keep it idle.
		return getProcessFactory().create(template, ProcessPriority.P10, parameters);
	}

	public static WorkflowProcess get(long id) {
		return ServiceRegistry.getDefault().lookup(IPersistenceService.class).get(id);
	}

	public static void pause(WorkflowProcess process) {
		getProcessManager().pause(process.getRootToken());
	}

	public static void resume(WorkflowProcess process) throws DriverException {
		getProcessManager().resume(process.getRootToken());
	}

	public static void cancel(WorkflowProcess process) {
		getProcessManager().cancel(process.getRootToken());
	}

	public static Future<CustomToken> restart(WorkflowProcess process) throws DriverException {
		return getProcessManager().restart(process, null);
	}

	@SuppressWarnings("unchecked")
	public static String getStringVariable(WorkflowProcess wp, String name) {
		return (String) wp.getContextInstance().getVariables().get(name);
	}

	@SuppressWarnings("unchecked")
	public static int getIntegerVariable(WorkflowProcess wp, String name) {
		// A missing variable is null, and unboxing it to int throws NullPointerException.
		return (Integer) wp.getContextInstance().getVariables().get(name);
	}

	@SuppressWarnings("unchecked")
	public static List<Object> getListVariable(WorkflowProcess wp, String name) {
		return (List<Object>) wp.getContextInstance().getVariables().get(name);
	}

	public static void performManualTasks(Set<WorkflowProcess> processes) throws InterruptedException {
		// Collections2.filter returns a lazy view, so each status is read while the loop below
		// iterates.
		Collection<WorkflowProcess> busyProcesses = Collections2.filter(processes, new Predicate<WorkflowProcess>() {
			@Override
			public boolean apply(WorkflowProcess wp) {
				return wp.getRootToken().getStatus() == ProcessStatus.BUSY;
			}
		});

		for (WorkflowProcess process : busyProcesses) {
			performManualTask(process);
		}
	}

	public static void performManualTask(WorkflowProcess process) {
		TaskInstance task = getTaskInstance(process);
		// A process with no unended task is skipped silently.
		if (task == null)
			return;

		// The task is ended with an empty variable map, so no process variables are set by the
		// completion.
		TestUtil.getService(ITaskCompletionService.class).endTask(process.getRootToken(), task, new HashMap<String, Object>());
	}

	public static TaskInstance getTaskInstance(WorkflowProcess process) {
		// Null and all-ended task lists both yield null below.
		Collection<TaskInstance> tasks = process.getTaskMgmtInstance().getTaskInstances();
		if (tasks == null)
			return null;

		Collection<TaskInstance> filtered = Collections2.filter(tasks, new Predicate<TaskInstance>() {
			@Override
			public boolean apply(TaskInstance t) {
				return !t.hasEnded();
			}
		});

		if (filtered.isEmpty())
			return null;

		// Returns the first unended task in the collection's iteration order.
		return filtered.iterator().next();
	}

	/**
	 * Sleep till a process is complete, checking its status every 100 ms.
	 * 
	 * @param id
	 *            process ID
	 * @param timeoutMillisecs
	 *            max time to wait
	 * @return true if process completed, false if timed out
	 * @throws Exception
	 */
	public static boolean sleepUntilComplete(long id, long timeoutMillisecs) throws Exception {
		return sleepUntilStatus(id, timeoutMillisecs, ProcessStatus.COMPLETED);
	}

	public static boolean sleepUntilComplete(WorkflowProcess wp, long timeoutMillisecs) throws Exception {
		return sleepUntilComplete(wp.getId(), timeoutMillisecs);
	}

	public static boolean sleepUntilStatus(long id, long timeoutMillisecs, ProcessStatus status) throws Exception {
		// The count advances 100 per pass and ignores time spent in get, so a timeout of 250
		// checks at 0, 100 and 200, sleeps three times and returns false. A timeout of zero or
		// less returns false without checking.
		for (long t = 0; t < timeoutMillisecs; t += 100) {
			if (get(id).getRootToken().getStatus() == status)
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	public static void sleepWhileActive(List<WorkflowProcess> list, long timeoutMillisecs) throws Exception {
		long start = System.currentTimeMillis();
		ArrayList<WorkflowProcess> copy = new ArrayList<WorkflowProcess>(list);
		do {
			for (int i = 0; i < copy.size(); i++) {
				if (!isRunning(copy.get(i))) {
					// The index is stepped back after a removal so the element that shifted into
					// this slot is not skipped.
					copy.remove(copy.get(i));
					i--;
				}
			}
		} while (System.currentTimeMillis() - start < timeoutMillisecs && !copy.isEmpty());

		if (!copy.isEmpty())
			throw new Exception("Timeout occured. Some of the work orders are still active");
	}

	public static boolean isRunning(WorkflowProcess wp) {
		ProcessStatus status = get(wp.getId()).getRootToken().getStatus();
		// CREATED, RUNNING, QUEUED and BUSY count as running; every other status means the process
		// has finished.
		return status == ProcessStatus.CREATED || status == ProcessStatus.RUNNING || status == ProcessStatus.QUEUED
				|| status == ProcessStatus.BUSY;
	}

	public static void assertStatus(long processId, ProcessStatus desiredStatus, long timeoutMillisecs) throws InterruptedException {
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start < timeoutMillisecs && (get(processId).getRootToken().getStatus() != desiredStatus)) {
			Thread.sleep(100);
		}

		// Re-reads the status after the wait so the assertion reports what the process holds at
		// timeout, and a TestNG AssertionError fails the test when it differs.
		ProcessStatus actualStatus = get(processId).getRootToken().getStatus();

		Assert.assertEquals(actualStatus, desiredStatus);
	}

	static IProcessFactory getProcessFactory() {
		// The factory is taken from the jBPM configuration object registered under that name.
		return (IProcessFactory) JbpmConfiguration.Configs.getObject("jbpm.process.factory");
	}

	public static IProcessManagerService getProcessManager() {
		return ServiceRegistry.getDefault().lookup(IProcessManagerService.class);
	}
}
