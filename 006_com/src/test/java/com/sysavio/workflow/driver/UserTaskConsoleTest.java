/*
 * Integration test that drives the task console through ConsoleDriver, on the engine
 * ManualTaskRunTest starts once for the whole class. Each test ingests and starts a one-node
 * manual-task work order and polls the process for up to 30 seconds until its task instance
 * exists. It then sends console requests as the principal "operator" and checks the forward path
 * and the request attributes the actions set.
 */
package com.sysavio.workflow.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evtario.ConsoleDriver;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.web.formbeans.TaskForm;
import com.sysavio.workflow.web.formbeans.UserTasksForm;

import java.security.Principal;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The user task console on the engine started as ManualTaskRunTest starts it: the inbox of a user
 * shows the tasks allocated to the user's human resource, of which the licence grants none here;
 * the task opens by its work order and task instance, and ending it there runs the work order on
 * to its end with the value entered.
 */
public class UserTaskConsoleTest {

	private static ConsoleDriver console;
	/**
	 * A lambda Principal whose getName returns "operator"; every request in both tests is made as
	 * this user.
	 */
	private static final Principal operator = () -> "operator";

	@BeforeClass
	public static void startConsole() throws Exception {
		// The engine starts before the driver is built and stops only once, after all tests.
		ManualTaskRunTest.startEngine();
		console = new ConsoleDriver();
	}

	@AfterClass
	public static void stopConsole() throws Exception {
		ManualTaskRunTest.stopEngine();
	}

	@Test
	public void opensAndEndsAManualTask() throws Exception {
		WorkflowProcess process = WorkOrderRunTest.start(WorkOrderRunTest.ingest("<manual-task-node name='review'>"
				+ "<resource-group name='Operators'/><task name='review'><controller><variable name='approved' access='read,write'/>"
				+ "</controller></task><transition to='end'/></manual-task-node>", "review"));
		TaskInstance task = null;
		// Polls every 200 ms for up to 30 s. The inner loop keeps the last unfinished task, and
		// this work order has only one.
		for (long deadline = System.currentTimeMillis() + 30000; task == null && System.currentTimeMillis() < deadline; Thread.sleep(200)) {
			for (Object open : process.getTaskMgmtInstance().getUnfinishedTasks(process.getRootToken())) {
				task = (TaskInstance) open;
			}
		}
		assertNotNull("the manual task was not created", task);

		// no human resource is licensed, so the user has none to be allocated tasks
		ConsoleDriver.Result inbox = console.request(operator, "/userTasksAction.do", "method", "getUserTasks");
		assertEquals("/pages/userTasks.jsp", inbox.forward);
		// With no licensed human resource, the action sets no task groups and records the error
		// key checked below.
		assertNull(((UserTasksForm) inbox.attributes.get("userTasksForm")).getUserTaskGroups());
		ActionMessages errors = (ActionMessages) inbox.attributes.get(Globals.ERROR_KEY);
		assertEquals("No Resource Found for operator", ((ActionMessage) errors.get().next()).getKey());

		// The task parameter is the work order id and the task instance id joined by a colon, for
		// example 42:7.
		String id = process.getId() + ":" + task.getId();
		ConsoleDriver.Result opened = console.request(operator, "/wfstask.do", "method", "selectTaskInstance", "task", id);
		assertEquals("/pages/task.jsp", opened.forward);
		// The controller's single read-write variable becomes the form's first task parameter.
		assertEquals("approved", ((TaskForm) opened.attributes.get("taskForm")).getTaskFormParameters().get(0).getName());

		ConsoleDriver.Result ended = console.request(operator, "/wfstask.do", "method", "saveAndCloseTask", "task", id, "paramValue", "yes");
		// Ending the task forwards back to the inbox. The work order then goes on to its end
		// state, and the entered value is stored in the approved variable.
		assertEquals("/userTasksAction.do?method=getUserTasks", ended.forward);
		assertEquals(ProcessStatus.COMPLETED, WorkOrderRunTest.awaitPersisted(process, ProcessStatus.COMPLETED).getOperationalStatus());
		assertEquals("yes", process.getContextInstance().getVariable("approved"));
		// an ended task no longer opens
		assertEquals("/userTasksAction.do?method=getUserTasks", console.request(operator, "/wfstask.do", "method", "selectTaskInstance", "task", id).forward);
	}

	@Test
	public void opensATaskWhosePageFlagsAreDeclaredButUnset() throws Exception {
		// Both page flags are declared as read-only BOOLEAN variables but are never given values.
		WorkflowProcess process = WorkOrderRunTest.start(WorkOrderRunTest.ingest("<manual-task-node name='check'>"
				+ "<resource-group name='Operators'/><task name='check'><controller><variable name='_external_page' type='BOOLEAN' access='read'/>"
				+ "<variable name='_externally_performed' type='BOOLEAN' access='read'/></controller></task><transition to='end'/></manual-task-node>", "check"));
		TaskInstance task = null;
		for (long deadline = System.currentTimeMillis() + 30000; task == null && System.currentTimeMillis() < deadline; Thread.sleep(200)) {
			for (Object open : process.getTaskMgmtInstance().getUnfinishedTasks(process.getRootToken())) {
				task = (TaskInstance) open;
			}
		}
		assertNotNull("the manual task was not created", task);

		// the flags keep their defaults: an external page, not performed externally
		ConsoleDriver.Result opened = console.request(operator, "/wfstask.do", "method", "selectTaskInstance", "task", process.getId() + ":" + task.getId());
		assertEquals("/pages/task.jsp", opened.forward);
		assertTrue(((TaskForm) opened.attributes.get("taskForm")).getExternalPage());
		assertFalse(((TaskForm) opened.attributes.get("taskForm")).getExternallyPerformed());
	}
}
