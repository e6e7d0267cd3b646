/*
 * Runs two work orders end to end on the engine that WorkOrderRunTest starts once for the class.
 * The run helper writes a jPDL file and compiles it through the template loader service. It then
 * polls the template service until the new version is visible, creates the process through the
 * factory held in the jBPM configuration and starts its root token. Finally it polls the token's
 * database row until it reads COMPLETED. The first work order only stores variables, and the
 * second runs the two DirecTV handlers against it.
 */
package com.sysavio.workflow.driver.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.entity.CustomTokenDTO;
import com.sysavio.workflow.core.graph.IProcessFactory;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.driver.WorkOrderRunTest;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.driver.template.watch.FileReader;
import com.sysavio.workflow.plugins.directv.executionhandlers.ExtractContentTypeEH;
import com.sysavio.workflow.plugins.directv.executionhandlers.PurgeExecutionHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;
import org.jbpm.JbpmConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The DirecTV steps that look up earlier work orders through the process search service, by
 * template name, status and process variables: an Asset Arrival Success work order completes,
 * then a later one of the same package finds it, takes its adult flag and title, and lists the
 * files of its material for purging.
 */
public class ProcessSearchRunTest {

	@BeforeClass
	public static void startEngine() throws Exception {
		WorkOrderRunTest.startEngine();
	}

	@AfterClass
	public static void stopEngine() throws Exception {
		WorkOrderRunTest.stopEngine();
	}

	@Test
	public void laterWorkOrderFindsTheArrivedAssetAndItsFiles() throws Exception {
		// The nanoTime suffix gives each run its own package id, so work orders stored by earlier
		// runs don't match the search.
		String pkg = "PKG" + System.nanoTime();
		Map<String, Object> arrived = new HashMap<String, Object>();
		arrived.put("providerId", "hbo.com");
		arrived.put("packageAssetId", pkg);
		arrived.put("titleBrief", "The Movie");
		arrived.put("houseMaterialIdMPEG2", "H" + pkg);
		arrived.put("mpeg2HouseFormatPath", "/media/house/movie/H" + pkg + ".mpg");
		// With no actions the node passes straight to the end, leaving these variables on a
		// completed work order for the later search.
		run("Asset Arrival Success", arrived, "");

		Map<String, Object> later = new HashMap<String, Object>();
		later.put("providerId", "hbo.com");
		later.put("packageAssetId", pkg);
		later.put("contentType", "rowad");
		later.put("assetId", "H" + pkg);
		later.put("houseMaterialId", "H" + pkg);
		// The template name carries the package id too, and the two actions run in this order when
		// the node is entered.
		WorkflowProcess process = run("DirecTV purge " + pkg, later, "<action class='" + ExtractContentTypeEH.class.getName()
				+ "'/><action class='" + PurgeExecutionHandler.class.getName() + "'/>");

		// The handlers store their results as strings; with one matching file, PathList is that
		// single path.
		assertEquals("false", process.getContextInstance().getVariable("isAdultContent"));
		assertEquals("The Movie", process.getContextInstance().getVariable("titleBrief"));
		assertEquals("true", process.getContextInstance().getVariable("arePathsFound"));
		assertEquals("/media/house/movie/H" + pkg + ".mpg", process.getContextInstance().getVariable("PathList"));
	}

	/**
	 * Ingests a template whose start task takes the variables and whose node runs the actions on
	 * entry, starts a work order of it and waits until its row is completed.
	 */
	private static WorkflowProcess run(String name, Map<String, Object> variables, String actions) throws Exception {
		StringBuilder controller = new StringBuilder();
		for (String variable : variables.keySet()) {
			controller.append("<variable name='").append(variable).append("'/>");
		}
		// Seconds since the epoch give each ingest a higher version than the ones before it, which
		// the wait below looks for.
		int version = (int) (System.currentTimeMillis() / 1000);
		File jpdl = File.createTempFile("directv", ".xml");
		Files.write(jpdl.toPath(), ("<process-definition name='" + name + "' version='" + version + "'>"
				+ "<start-state name='start'><task name='start'><controller>" + controller + "</controller></task>"
				+ "<transition to='work'/></start-state><node name='work'><event type='node-enter'>"
				+ actions + "</event><transition to='end'/></node><end-state name='end'/></process-definition>").getBytes("UTF-8"));
		ServiceRegistry registry = ServiceRegistry.getDefault();
		// The wait below does not assume the compiled template is visible as soon as this call
		// returns.
		registry.lookup(ITemplateLoaderService.class).runCompiler(jpdl, new FileReader(jpdl));
		ITemplateService templates = registry.lookup(ITemplateService.class);
		WorkflowTemplate template = null;
		// an earlier version of the name may be held already
		for (long deadline = System.currentTimeMillis() + 30000; (template == null || template.getVersion() != version)
				&& System.currentTimeMillis() < deadline; Thread.sleep(200)) {
			template = templates.getTemplateByName(name);
		}
		assertNotNull("the template was not ingested", template);

		IProcessFactory factory = (IProcessFactory) JbpmConfiguration.Configs.getObject("jbpm.process.factory");
		WorkflowProcess process = factory.create(template, ProcessPriority.P10, variables);
		registry.lookup(IProcessManagerService.class).start(process.getRootToken());
		CustomTokenDTO token = null;
		// Each try opens its own session, so it reads the row as it is stored now rather than an
		// entity cached by an earlier session.
		for (long deadline = System.currentTimeMillis() + 30000; System.currentTimeMillis() < deadline
				&& (token == null || token.getOperationalStatus() != ProcessStatus.COMPLETED); Thread.sleep(200)) {
			Session session = HibernateUtil.getSessionFactory().openSession();
			try {
				token = (CustomTokenDTO) session.get(CustomTokenDTO.class, process.getRootToken().getId());
			} finally {
				session.close();
			}
		}
		// After 30 seconds without completion this fails with the last status read.
		assertEquals(ProcessStatus.COMPLETED, token.getOperationalStatus());
		return process;
	}
}
