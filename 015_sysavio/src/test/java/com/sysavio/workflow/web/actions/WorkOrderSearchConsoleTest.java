package com.sysavio.workflow.web.actions;

import static org.junit.Assert.assertEquals;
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
import com.sysavio.workflow.web.formbeans.WorkOrderDetailsForm;
import com.sysavio.workflow.web.util.WorkOrderDetails;

import java.io.File;
import java.nio.file.Files;
import java.security.Principal;
import java.util.HashMap;

import javax.servlet.ServletException;

import org.jbpm.JbpmConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The work-order console's search, request by request through struts-config.xml: a work order
 * that the engine ran to its end today is listed by the saved search of today's work orders.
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

	/**
	 * Ingests a template of one step through the template loader and runs a work order of it.
	 */
	private static long runToItsEnd() throws Exception {
		String name = "console-search-" + System.nanoTime();
		File jpdl = File.createTempFile(name, ".xml");
		Files.write(jpdl.toPath(), ("<process-definition name='" + name + "' version='1'>"
				+ "<start-state name='start'><transition to='work'/></start-state>"
				+ "<node name='work'><transition to='end'/></node><end-state name='end'/></process-definition>")
				.getBytes("UTF-8"));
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
		return process.getId();
	}
}
