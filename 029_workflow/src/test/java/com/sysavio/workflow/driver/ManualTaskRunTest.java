package com.sysavio.workflow.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.entity.CustomTokenDTO;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.driver.service.ITaskCompletionService;
import com.sysavio.workflow.resourcemanager.ResourceManager;

import java.util.Collections;

import org.jbpm.taskmgmt.exe.TaskInstance;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A manual task of a template waits for its user and, ended through the task completion service
 * as the task console ends it, lets its work order run on to its end. The task names the human
 * resource group of the resource manager, which is started here with no licensed resources, as
 * the resource activator would start it after the licence check.
 */
public class ManualTaskRunTest {

	private static ResourceManager resources;

	@BeforeClass
	public static void startEngine() throws Exception {
		// The resource types and groups of the plug-ins are read through the adaptor activator, which it starts.
		WorkOrderRunTest.startEngine();
		resources = new ResourceManager(HibernateUtil.getSessionFactory(), 0, 0);
		ServiceRegistry.getDefault().register(resources.getServiceName(), resources);
		resources.start();
	}

	@AfterClass
	public static void stopEngine() throws Exception {
		resources.stop();
		ServiceRegistry.getDefault().unregister(resources);
		WorkOrderRunTest.stopEngine();
	}

	@Test
	public void manualTaskWaitsUntilItsUserEndsIt() throws Exception {
		WorkflowProcess process = WorkOrderRunTest.start(WorkOrderRunTest.ingest("<manual-task-node name='review'>"
				+ "<resource-group name='Operators'/><task name='review'/><transition to='end'/></manual-task-node>", "review"));
		TaskInstance task = null;
		for (long deadline = System.currentTimeMillis() + 30000; task == null && System.currentTimeMillis() < deadline; Thread.sleep(200)) {
			for (Object open : process.getTaskMgmtInstance().getUnfinishedTasks(process.getRootToken())) {
				task = (TaskInstance) open;
			}
		}
		assertNotNull("the manual task was not created", task);
		assertEquals(ProcessStatus.BUSY, process.getRootToken().getStatus());

		ServiceRegistry.getDefault().lookup(ITaskCompletionService.class).endTask(process.getRootToken(), task,
				Collections.<String, Object>singletonMap("approved", "yes")).get();
		CustomTokenDTO token = WorkOrderRunTest.awaitPersisted(process, ProcessStatus.COMPLETED);
		assertEquals(ProcessStatus.COMPLETED, token.getOperationalStatus());
		assertEquals("yes", process.getContextInstance().getVariable("approved"));
	}
}
