package com.sysavio.workflow.web.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evtario.ConsoleDriver;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.entity.CustomTokenDTO;
import com.sysavio.workflow.core.graph.IProcessFactory;
import com.sysavio.workflow.core.health.ComponentHealthStatus;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.driver.WorkOrderRunTest;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.driver.template.watch.FileReader;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.web.formbeans.DashBoardForm;
import com.sysavio.workflow.web.formbeans.WorkOrderTaskForm;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.struts.action.ActionMessages;
import org.hibernate.Session;
import org.jbpm.JbpmConfiguration;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The work-order console's pause and resume of all work orders, its work-order view and its
 * dashboard, request by request through struts-config.xml, on the engine started as
 * WorkOrderRunTest does: a running work order rests before its next node, opens with that node as
 * its current task, counts on the dashboard as paused, and the resume, handed to every member of
 * the cluster, runs it on to its end.
 */
public class WorkOrderConsoleTest {

	private static ConsoleDriver console;
	private static final Principal operator = () -> "operator";

	@BeforeClass
	public static void startConsole() throws Exception {
		WorkOrderRunTest.startEngine();
		// the resource manager starts behind the licence: here it has no resources and no groups
		ServiceRegistry.getDefault().register("resource-manager", (ResourceManagement) Proxy.newProxyInstance(
				WorkOrderConsoleTest.class.getClassLoader(), new Class<?>[] { ResourceManagement.class },
				(p, m, a) -> m.getReturnType() == List.class ? Collections.emptyList()
						: m.getReturnType() == ComponentHealthStatus.class ? ComponentHealthStatus.OK : null));
		console = new ConsoleDriver();
	}

	@AfterClass
	public static void stopConsole() throws Exception {
		ServiceRegistry.getDefault().unregister("resource-manager");
		WorkOrderRunTest.stopEngine();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void pausesOpensCountsAndResumesWorkOrders() throws Exception {
		try {
			WorkflowProcess process = start("<node name='step'><action class='" + Step.class.getName()
					+ "'/><transition to='next'/></node><node name='next'><transition to='end'/></node>");
			assertTrue(Step.entered.await(30, TimeUnit.SECONDS));
			// the count is of all the database's work orders
			assertTrue(message(console.request(operator, "/pauseResumeAction.do", "method", "pauseAllWorkOrder")).matches("[1-9]\\d* work order\\(s\\) are scheduled to pause\\."));
			Thread.sleep(2000);
			Step.leave.countDown();
			assertEquals("next", await(process, ProcessStatus.PAUSED).getCurrentNodeName());
			// the paused work order opens with its current task
			ConsoleDriver.Result opened = console.request(operator, "/workOrderTask.do", "method", "getWorkOrderTask", "workOrderNo", String.valueOf(process.getId()));
			assertEquals("/pages/workOrderTask.jsp", opened.forward);
			assertEquals("next", ((Collection<WorkOrderTaskForm>) opened.attributes.get("currTasks")).iterator().next().getTaskName());
			// the dashboard counts it among the paused work orders
			ConsoleDriver.Result dashboard = console.request(operator, "/dashboardview.do", "method", "getDashBoard");
			assertEquals("/pages/dashboard.jsp", dashboard.forward);
			assertTrue(((DashBoardForm) dashboard.attributes.get("dashBoardForm")).getPaused() >= 1);
			assertTrue(message(console.request(operator, "/pauseResumeAction.do", "method", "resumeAllWorkOrder")).matches("[1-9]\\d* work order\\(s\\) are scheduled to resume\\."));
			// the resume, handed on through the work-order queue, runs it on to its end
			assertEquals("end", await(process, ProcessStatus.COMPLETED).getCurrentNodeName());
		} finally {
			// the engine keeps its halted state in the product folder
			console.request(operator, "/pauseResumeAction.do", "method", "resumeAllWorkOrder");
		}
	}

	private static String message(ConsoleDriver.Result result) {
		assertEquals("/pages/pauseResume.jsp", result.forward);
		ActionMessages messages = (ActionMessages) result.attributes.get(org.apache.struts.Globals.MESSAGE_KEY);
		return (String) ((org.apache.struts.action.ActionMessage) messages.get("infoMessages").next()).getValues()[0];
	}

	/**
	 * A step that holds its work order until the test lets it leave.
	 */
	public static class Step implements ActionHandler {
		private static final long serialVersionUID = 1L;
		static final CountDownLatch entered = new CountDownLatch(1);
		static final CountDownLatch leave = new CountDownLatch(1);

		@Override
		public void execute(ExecutionContext context) throws Exception {
			entered.countDown();
			leave.await(30, TimeUnit.SECONDS);
			context.leaveNode();
		}
	}

	private static WorkflowProcess start(String nodes) throws Exception {
		String name = "console-pause-" + System.nanoTime();
		File jpdl = File.createTempFile(name, ".xml");
		Files.write(jpdl.toPath(), ("<process-definition name='" + name + "' version='1'><start-state name='start'>"
				+ "<transition to='step'/></start-state>" + nodes + "<end-state name='end'/></process-definition>").getBytes("UTF-8"));
		ServiceRegistry registry = ServiceRegistry.getDefault();
		registry.lookup(ITemplateLoaderService.class).runCompiler(jpdl, new FileReader(jpdl));
		WorkflowTemplate template = null;
		for (long deadline = System.currentTimeMillis() + 30000; template == null
				&& System.currentTimeMillis() < deadline; Thread.sleep(200)) {
			template = registry.lookup(ITemplateService.class).getTemplateByName(name);
		}
		assertNotNull("the template was not ingested", template);
		IProcessFactory factory = (IProcessFactory) JbpmConfiguration.Configs.getObject("jbpm.process.factory");
		WorkflowProcess process = factory.create(template, ProcessPriority.P10, new HashMap<String, Object>());
		registry.lookup(IProcessManagerService.class).start(process.getRootToken());
		return process;
	}

	private static CustomTokenDTO await(WorkflowProcess process, ProcessStatus status) throws Exception {
		CustomTokenDTO token = null;
		for (long deadline = System.currentTimeMillis() + 30000; System.currentTimeMillis() < deadline; Thread.sleep(200)) {
			Session session = HibernateUtil.getSessionFactory().openSession();
			try {
				token = (CustomTokenDTO) session.get(CustomTokenDTO.class, process.getRootToken().getId());
			} finally {
				session.close();
			}
			if (token != null && token.getOperationalStatus() == status) {
				return token;
			}
		}
		throw new AssertionError("the work order is not " + status + ": " + (token == null ? null : token.getOperationalStatus()));
	}
}
