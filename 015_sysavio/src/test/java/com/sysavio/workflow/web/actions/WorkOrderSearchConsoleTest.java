package com.sysavio.workflow.web.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.evtario.ConsoleDriver;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.IProcessFactory;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.WorkOrderRunTest;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.driver.template.watch.FileReader;
import com.sysavio.workflow.web.formbeans.WorkOrderTaskForm;
import com.sysavio.workflow.web.formbeans.WorkOrderDetailsForm;
import com.sysavio.workflow.web.util.WorkOrderDetails;

import java.io.File;
import java.nio.file.Files;
import java.security.Principal;
import java.util.Collection;
import java.util.Iterator;
import java.util.HashMap;

import javax.servlet.ServletException;

import org.jbpm.JbpmConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The work-order console, request by request through struts-config.xml: a work order that the
 * engine ran to its end today is listed by the saved search of today's work orders; the creation
 * screen sends the request for a work order; the task screen shows where a work order waits.
 * Starts the engine as WorkOrderRunTest does (PostgreSQL, RabbitMQ, an in-process Elasticsearch).
 */
public class WorkOrderSearchConsoleTest {

	private static ConsoleDriver console;

	@BeforeClass
	public static void startConsole() throws Exception {
		WorkOrderRunTest.startEngine();
		console = new ConsoleDriver();
	}

	@AfterClass
	public static void stopConsole() throws Exception {
		WorkOrderRunTest.stopEngine();
	}

	@Test
	public void savedSearchListsTodaysWorkOrder() throws Exception {
		long id = runToItsEnd();
		Principal operator = () -> "operator";

		String link = "/workOrderSearch.do?method=getWorkOrdersBySearch&sourcePage=savedsearch&savedSearch=today";
		WorkOrderDetails found = null;
		for (long deadline = System.currentTimeMillis() + 30000; found == null
				&& System.currentTimeMillis() < deadline; Thread.sleep(500)) {
			ConsoleDriver.Result result;
			try {
				result = console.request(operator, link);
			} catch (ServletException notIndexedYet) {
				// the search index is made when the first work order is written to it
				continue;
			}
			assertEquals("/pages/workOrderSearchResult.jsp", result.forward);
			WorkOrderDetailsForm form = (WorkOrderDetailsForm) result.attributes.get("workOrderDetailsForm");
			for (WorkOrderDetails details : form.getWorkOrderDetails()) {
				if (details.getWorkOrderNumber() == id) {
					found = details;
				}
			}
		}
		assertNotNull("the work order is not listed", found);
		assertEquals("COMPLETED", found.getStatusDisplayMessage());
	}

	@Test
	public void creationRequestIsSentForTheChosenTemplate() throws Exception {
		String name = ingest("<node name='work'><transition to='end'/></node>", "work").getName();
		ConsoleDriver.Result created = console.request(() -> "operator", "/wfsprocess.do?method=createWorkOrder",
				"templateName", name, "priority", "P10");
		assertEquals("/pages/workOrderCreated.jsp", created.forward);
		assertNotNull(created.attributes.get("createId"));
	}

	@Test
	public void taskScreenShowsTheStepWhereTheWorkOrderWaits() throws Exception {
		IProcessFactory factory = (IProcessFactory) JbpmConfiguration.Configs.getObject("jbpm.process.factory");
		WorkflowProcess process = factory.create(ingest("<state name='wait'><transition to='end'/></state>", "wait"),
				ProcessPriority.P10, new HashMap<String, Object>());
		ServiceRegistry.getDefault().lookup(IProcessManagerService.class).start(process.getRootToken());
		for (long deadline = System.currentTimeMillis() + 30000; !"wait".equals(process.getRootToken().getNode().getName())
				&& System.currentTimeMillis() < deadline; Thread.sleep(200)) {
		}

		ConsoleDriver.Result screen = console.request(() -> "operator",
				"/workOrderTask.do?method=getWorkOrderTask&workOrderNo=" + process.getId());
		assertEquals("/pages/workOrderTask.jsp", screen.forward);
		@SuppressWarnings("unchecked")
		Collection<WorkOrderTaskForm> current = (Collection<WorkOrderTaskForm>) screen.attributes.get("currTasks");
		// the step it waits in, then the step pending after it
		Iterator<WorkOrderTaskForm> tasks = current.iterator();
		assertEquals("wait", tasks.next().getTaskName());
		assertEquals("end", tasks.next().getTaskName());
		assertFalse(tasks.hasNext());
	}

	/**
	 * Ingests a template of one step through the template loader and runs a work order of it.
	 */
	private static long runToItsEnd() throws Exception {
		IProcessFactory factory = (IProcessFactory) JbpmConfiguration.Configs.getObject("jbpm.process.factory");
		WorkflowProcess process = factory.create(ingest("<node name='work'><transition to='end'/></node>", "work"),
				ProcessPriority.P10, new HashMap<String, Object>());
		ServiceRegistry.getDefault().lookup(IProcessManagerService.class).start(process.getRootToken());
		return process.getId();
	}

	/**
	 * Ingests a template with the given steps, the first of them after the start, through the
	 * template loader.
	 */
	private static WorkflowTemplate ingest(String nodes, String first) throws Exception {
		String name = "console-search-" + System.nanoTime();
		File jpdl = File.createTempFile(name, ".xml");
		Files.write(jpdl.toPath(), ("<process-definition name='" + name + "' version='1'>"
				+ "<start-state name='start'><transition to='" + first + "'/></start-state>"
				+ nodes + "<end-state name='end'/></process-definition>").getBytes("UTF-8"));
		ServiceRegistry registry = ServiceRegistry.getDefault();
		registry.lookup(ITemplateLoaderService.class).runCompiler(jpdl, new FileReader(jpdl));
		WorkflowTemplate template = null;
		for (long deadline = System.currentTimeMillis() + 30000; template == null
				&& System.currentTimeMillis() < deadline; Thread.sleep(200)) {
			template = registry.lookup(ITemplateService.class).getTemplateByName(name);
		}
		assertNotNull("the template was not ingested", template);
		return template;
	}
}
