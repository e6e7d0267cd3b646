package com.sysavio.workflow.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.entity.CustomTokenDTO;
import com.sysavio.workflow.core.graph.IProcessFactory;
import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.driver.internal.AuthorizationManager;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.driver.template.watch.FileReader;
import com.sysavio.workflow.log.WorkflowLogService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.common.logging.LogConfigurator;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.apache.commons.io.IOUtils;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;
import org.hibernate.Session;
import org.jbpm.JbpmConfiguration;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.log.NodeLog;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the engine behind the licence check (database, cluster, adaptor and engine driver activators),
 * ingests jPDL templates through the template loader, and runs work orders from them to their end.
 * The resource activator reads licence values and is left out, as no licence ships; its
 * authorization service, which it starts before that read, is started here.
 * Needs the machine's PostgreSQL and RabbitMQ; Elasticsearch runs here as an in-process node.
 */
public class WorkOrderRunTest {

	private static final String ACTIVATORS = "<activators>"
			+ "<activator bundle='com.sysavio.workflow.dao' class='com.sysavio.workflow.dao.Activator'/>"
			+ "<activator bundle='com.sysavio.workflow.monitor' class='com.sysavio.workflow.monitor.Activator'/>"
			+ "<activator bundle='com.sysavio.workflow.adaptor' class='com.sysavio.workflow.adaptor.boot.Activator'/>"
			+ "<activator bundle='com.sysavio.workflow.driver' class='com.sysavio.workflow.driver.boot.Activator'/>"
			+ "</activators>";

	private static Node elasticsearch;
	private static File activators;
	private static AuthorizationManager authorization;

	@BeforeClass
	public static void startEngine() throws Exception {
		File home = Files.createTempDirectory("es").toFile();
		Settings settings = Settings.builder().put("path.home", home.getPath())
				.put("cluster.name", "cms-es-application").put("transport.type", "netty4")
				.put("http.enabled", false).put("transport.tcp.port", 9300).put("network.host", "127.0.0.1").build();
		elasticsearch = new Node(InternalSettingsPreparer.prepareEnvironment(settings, null),
				Collections.singletonList(Netty4Plugin.class), true) {
			@Override
			protected void registerDerivedNodeNameWithLogger(String nodeName) {
				LogConfigurator.setNodeName(nodeName);
			}
		};
		elasticsearch.start();
		// The work-order index is created at deployment, from the mapping that ships with the program.
		elasticsearch.client().admin().indices().prepareCreate("wfs").setSource(IOUtils.toString(
				WorkOrderRunTest.class.getResourceAsStream("/com/sysavio/workflow/driver/search/elasticsearch/wfs_index.json"),
				"UTF-8"), XContentType.JSON).get();
		activators = File.createTempFile("activator", ".xml");
		Files.write(activators.toPath(), ACTIVATORS.getBytes("UTF-8"));
		Platform.getPlatform().start(activators.getPath());
		// Template ingestion reads protection keys through the authorization service, which the
		// resource activator registers before it reads its licence values.
		authorization = new AuthorizationManager(HibernateUtil.getSessionFactory());
		ServiceRegistry.getDefault().register(authorization.getServiceName(), authorization);
		authorization.start();
	}

	@AfterClass
	public static void stopEngine() throws Exception {
		authorization.stop();
		ServiceRegistry.getDefault().unregister(authorization);
		Platform.getPlatform().stop(activators.getPath());
		elasticsearch.close();
	}

	@Test
	public void workOrderRunsFromTemplateToItsEnd() throws Exception {
		WorkflowProcess process = start(ingest("<node name='work'><transition to='end'/></node>", "work"));

		CustomTokenDTO token = awaitPersisted(process, ProcessStatus.COMPLETED);
		assertEquals(ProcessStatus.COMPLETED, token.getOperationalStatus());
		assertEquals("end", token.getCurrentNodeName());
	}

	/**
	 * A pause asked for while a step runs takes effect when the step is left: the work order
	 * rests before its next node, and a resume runs it on to its end.
	 */
	@Test
	public void pausedWorkOrderRestsBeforeItsNextNodeAndResumes() throws Exception {
		WorkflowProcess process = start(ingest("<node name='step'><action class='" + Step.class.getName()
				+ "'/><transition to='next'/></node><node name='next'><transition to='end'/></node>", "step"));
		CustomToken root = process.getRootToken();
		assertTrue(Step.entered.await(30, TimeUnit.SECONDS));
		IProcessManagerService manager = ServiceRegistry.getDefault().lookup(IProcessManagerService.class);
		manager.pause(root);
		for (long deadline = System.currentTimeMillis() + 30000; root.getRequestedStatus() != ProcessStatus.PAUSED
				&& System.currentTimeMillis() < deadline; Thread.sleep(100)) {
		}
		Step.leave.countDown();

		CustomTokenDTO token = awaitPersisted(process, ProcessStatus.PAUSED);
		assertEquals(ProcessStatus.PAUSED, token.getOperationalStatus());
		assertEquals("next", token.getCurrentNodeName());

		manager.resume(root).get();
		token = awaitPersisted(process, ProcessStatus.COMPLETED);
		assertEquals(ProcessStatus.COMPLETED, token.getOperationalStatus());
		assertEquals("end", token.getCurrentNodeName());
	}

	/**
	 * A timer that a template creates on entering a waiting node fires through the timer manager
	 * and takes the work order out of the node on its timeout transition.
	 */
	@Test
	public void timerOfAWaitingNodeTakesItsTimeoutTransition() throws Exception {
		WorkflowProcess process = start(ingest("<state name='wait'><event type='node-enter'>"
				+ "<create-timer name='wait-timeout' duedate='00:00:01' transition='timeout'/></event>"
				+ "<transition to='end'/><transition name='timeout' to='timed-out'/>"
				+ "</state><end-state name='timed-out'/>", "wait"));

		CustomTokenDTO token = awaitPersisted(process, ProcessStatus.COMPLETED);
		assertEquals(ProcessStatus.COMPLETED, token.getOperationalStatus());
		assertEquals("timed-out", token.getCurrentNodeName());
	}

	/**
	 * Each node that a work order passes is logged to its history, and the history log service
	 * reads the logs back for the history page.
	 */
	@Test
	public void historyOfAWorkOrderIsWrittenAndReadBack() throws Exception {
		WorkflowTemplate template = ingest("<node name='work'><transition to='end'/></node>", "work");
		WorkflowProcess process = start(template);
		awaitPersisted(process, ProcessStatus.COMPLETED);

		WorkflowLogService history = ServiceRegistry.getDefault().lookup(WorkflowLogService.class);
		List<NodeLog> logs = Collections.emptyList();
		for (long deadline = System.currentTimeMillis() + 30000; logs.isEmpty()
				&& System.currentTimeMillis() < deadline; Thread.sleep(500)) {
			logs = history.findNodeLogs(template, process.getId(), 0, 0);
		}
		assertTrue("no history was read back", history.hasLogs(process.getId()));
		// a log keeps its node's id, which names the node read back
		List<String> nodes = new ArrayList<String>();
		for (NodeLog log : logs) {
			nodes.add(log.getNode().getName());
		}
		assertTrue(nodes.toString(), nodes.contains(String.valueOf(template.getNode("work").getId())));
	}

	/**
	 * A decision by its transitions' conditions takes the transition whose condition holds on the
	 * work order's variable, and its default, the first, when none does.
	 */
	@Test
	public void decisionTakesTheTransitionWhoseConditionHolds() throws Exception {
		WorkflowTemplate template = ingest("<task name='start'><controller><variable name='kind'/></controller></task>",
				"<decision name='d'><transition name='other' to='end'/>"
				+ "<transition name='audio' to='audio'><condition>#{kind == 'audio'}</condition></transition>"
				+ "<transition name='video' to='video'><condition>#{kind == 'video'}</condition></transition>"
				+ "</decision><end-state name='audio'/><end-state name='video'/>", "d");
		for (String kind : new String[] { "audio", "video", "text" }) {
			WorkflowProcess process = start(template, Collections.<String, Object>singletonMap("kind", kind));

			CustomTokenDTO token = awaitPersisted(process, ProcessStatus.COMPLETED);
			assertEquals(kind, ProcessStatus.COMPLETED, token.getOperationalStatus());
			assertEquals(kind.equals("text") ? "end" : kind, token.getCurrentNodeName());
		}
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

	/**
	 * Drops a template with the given nodes after its start, and before its end, where the start
	 * leads to the first node, into the template loader and waits until the store holds it.
	 */
	public static WorkflowTemplate ingest(String nodes, String first) throws Exception {
		return ingest("", nodes, first);
	}

	/**
	 * Ingests so a template whose start state holds the given start task, which takes the work
	 * order's variables.
	 */
	public static WorkflowTemplate ingest(String startTask, String nodes, String first) throws Exception {
		String name = "engine-run-" + System.nanoTime();
		File jpdl = File.createTempFile(name, ".xml");
		Files.write(jpdl.toPath(), ("<process-definition name='" + name + "' version='1'>"
				+ "<start-state name='start'>" + startTask + "<transition to='" + first + "'/></start-state>" + nodes
				+ "<end-state name='end'/></process-definition>").getBytes("UTF-8"));

		ServiceRegistry registry = ServiceRegistry.getDefault();
		registry.lookup(ITemplateLoaderService.class).runCompiler(jpdl, new FileReader(jpdl));
		ITemplateService templates = registry.lookup(ITemplateService.class);
		WorkflowTemplate template = null;
		for (long deadline = System.currentTimeMillis() + 30000; template == null
				&& System.currentTimeMillis() < deadline; Thread.sleep(200)) {
			template = templates.getTemplateByName(name);
		}
		assertNotNull("the template was not ingested", template);
		return template;
	}

	public static WorkflowProcess start(WorkflowTemplate template) throws Exception {
		return start(template, new HashMap<String, Object>());
	}

	static WorkflowProcess start(WorkflowTemplate template, Map<String, Object> variables) throws Exception {
		IProcessFactory factory = (IProcessFactory) JbpmConfiguration.Configs.getObject("jbpm.process.factory");
		WorkflowProcess process = factory.create(template, ProcessPriority.P10, variables);
		ServiceRegistry.getDefault().lookup(IProcessManagerService.class).start(process.getRootToken());
		return process;
	}

	/**
	 * Reads the root token's row until it holds the status, or 30 seconds have passed.
	 */
	static CustomTokenDTO awaitPersisted(WorkflowProcess process, ProcessStatus status) throws Exception {
		CustomTokenDTO token = null;
		for (long deadline = System.currentTimeMillis() + 30000; System.currentTimeMillis() < deadline; Thread.sleep(200)) {
			Session session = HibernateUtil.getSessionFactory().openSession();
			try {
				token = (CustomTokenDTO) session.get(CustomTokenDTO.class, process.getRootToken().getId());
			} finally {
				session.close();
			}
			if (token != null && token.getOperationalStatus() == status) {
				break;
			}
		}
		assertNotNull("the work order was not persisted", token);
		return token;
	}
}
