package com.sysavio.workflow.driver.message.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ericsson.cms.neptune.rabbitmq.service.RabbitMQService;
import com.mediakind.neptune.common.http.util.ApiUtil;
import com.sysavio.workflow.adaptor.registration.AdaptorRegistration;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.IProcessFactory;
import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.driver.internal.AuthorizationManager;
import com.sysavio.workflow.driver.search.elasticsearch.util.sync.ElasticsearchTestNode;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.driver.template.watch.FileReader;
import com.sysavio.workflow.exe.message.MessageReceiver;
import com.sysavio.workflow.pluginmanager.entities.AdaptorDescriptor;
import com.sysavio.workflow.pluginmanager.entities.MessageDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;
import com.sysavio.workflow.resourcemanager.ResourceManager;
import com.sysavio.workflow.webservice.common.AsyncResponseMQConfiguration;
import com.sysavio.workflow.webservice.common.AsyncResponseProducer;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.node.Node;
import org.jbpm.JbpmConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the engine behind the licence check with the activators of activator.xml up to the engine
 * driver, and answers a waiting work order as a subsystem's web service answers asynchronously: its
 * reply is published on the async response exchange, the engine's consumer hands it to the
 * adaptor of its message (the file subsystem's, whose handler names the task-complete command),
 * and the engine holds the reply for the work order that its request key names: the message
 * receiver of the work order's waiting node, in its node group, takes it, copies its values and
 * runs the work order on to its end. The nodes name no resource group and so need no resource.
 */
public class AsyncResponseConsumerTest {

	private static final String ACTIVATORS = "<activators>"
			+ "<activator bundle='com.sysavio.workflow.dao' class='com.sysavio.workflow.dao.Activator'/>"
			+ "<activator bundle='com.sysavio.workflow.monitor' class='com.sysavio.workflow.monitor.Activator'/>"
			+ "<activator bundle='com.sysavio.workflow.adaptor' class='com.sysavio.workflow.adaptor.boot.Activator'/>"
			+ "<activator bundle='com.sysavio.workflow.driver' class='com.sysavio.workflow.driver.boot.Activator'/>"
			+ "</activators>";

	private static Node elasticsearch;
	private static File activators;
	private static AuthorizationManager authorization;
	private static ResourceManager resources;
	private static RabbitMQService subsystem;

	@BeforeClass
	public static void startEngine() throws Exception {
		elasticsearch = ElasticsearchTestNode.start(9300, false);
		elasticsearch.client().admin().indices().prepareCreate("wfs").setSource(IOUtils.toString(
				AsyncResponseConsumerTest.class.getResourceAsStream("/com/sysavio/workflow/driver/search/elasticsearch/wfs_index.json"),
				"UTF-8"), XContentType.JSON).get();
		activators = File.createTempFile("activator", ".xml");
		Files.write(activators.toPath(), ACTIVATORS.getBytes("UTF-8"));
		Platform.getPlatform().start(activators.getPath());
		// The resource activator reads its caps from the licence, which does not ship: its
		// authorization service and resource manager are started here, the latter with no caps.
		authorization = new AuthorizationManager(HibernateUtil.getSessionFactory());
		resources = new ResourceManager(HibernateUtil.getSessionFactory(), 0, 0);
		for (Service service : new Service[] { authorization, resources }) {
			ServiceRegistry.getDefault().register(service.getServiceName(), service);
			service.start();
		}

		// The file subsystem's resource type: its async reply 070107 gets the task-complete command.
		File plugin = Files.createTempDirectory("filesubsystem").toFile();
		File conf = new File(plugin, "adaptor/070107/adaptor.xml");
		conf.getParentFile().mkdirs();
		Files.write(conf.toPath(), ("<message UID='070107'><handler>"
				+ "<parameter name='CLASS_NAME' value='com.sysavio.workflow.adaptor.handler.CommandInserter'/>"
				+ "<parameter name='COMMAND' value='task-complete'/></handler></message>").getBytes("UTF-8"));
		MessageDescriptor reply = new MessageDescriptor();
		reply.setUID("070107");
		reply.setName("Async Response");
		ResourceTypeDescriptor fileSubsystem = new ResourceTypeDescriptor();
		fileSubsystem.setSystemId("07");
		fileSubsystem.setAdaptor(new AdaptorDescriptor());
		fileSubsystem.setMessages(Collections.singletonMap("070107", reply));
		fileSubsystem.setClassLoader(new URLClassLoader(new URL[] {plugin.toURI().toURL()},
				AsyncResponseConsumerTest.class.getClassLoader()));
		new AdaptorRegistration().registerAdaptor(fileSubsystem);

		subsystem = new RabbitMQService(AsyncResponseMQConfiguration.class);
		subsystem.start();
	}

	@AfterClass
	public static void stopEngine() throws Exception {
		subsystem.stop();
		for (Service service : new Service[] { resources, authorization }) {
			service.stop();
			ServiceRegistry.getDefault().unregister(service);
		}
		Platform.getPlatform().stop(activators.getPath());
		elasticsearch.close();
	}

	@Test
	public void asyncReplyLetsTheWaitingWorkOrderRunToItsEnd() throws Exception {
		WorkflowProcess process = start(ingest("<node-group name='copy'><automatic-task-node name='wait'>"
				+ "<action class='" + MessageReceiver.class.getName() + "'><receive>070107</receive></action>"
				+ "<task name='wait'><controller><variable name='md5' access='read,write'/></controller></task>"
				+ "<transition to='../end'/></automatic-task-node></node-group>"));
		CustomToken token = process.getRootToken();
		for (long deadline = System.currentTimeMillis() + 30000; token.getNode() == null
				|| !"wait".equals(token.getNode().getName()); Thread.sleep(200)) {
			assertTrue("the work order did not reach its waiting node", System.currentTimeMillis() < deadline);
		}

		assertTrue(new AsyncResponseProducer(subsystem).send(ApiUtil.getDeviceRequestPayload("070107",
				String.valueOf(token.getId()), "notification", Collections.<String, Object>singletonMap("md5", "5d41402abc4b2a76"))));

		for (long deadline = System.currentTimeMillis() + 60000; token.getStatus() != ProcessStatus.COMPLETED
				&& token.getStatus() != ProcessStatus.ERROR; Thread.sleep(300)) {
			assertTrue("the work order did not run on after the reply", System.currentTimeMillis() < deadline);
		}
		assertEquals(ProcessStatus.COMPLETED, token.getStatus());
		assertEquals("end", token.getNode().getName());
		assertEquals("5d41402abc4b2a76", process.getContextInstance().getVariable("md5"));
	}

	/**
	 * Drops a template with the given nodes between its start and its end into the template loader
	 * and waits until the store holds it.
	 */
	private static WorkflowTemplate ingest(String nodes) throws Exception {
		String name = "async-" + System.nanoTime();
		File jpdl = File.createTempFile(name, ".xml");
		Files.write(jpdl.toPath(), ("<process-definition name='" + name + "' version='1'>"
				+ "<start-state name='start'><transition to='copy'/></start-state>" + nodes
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

	private static WorkflowProcess start(WorkflowTemplate template) throws Exception {
		IProcessFactory factory = (IProcessFactory) JbpmConfiguration.Configs.getObject("jbpm.process.factory");
		WorkflowProcess process = factory.create(template, ProcessPriority.P10, new HashMap<String, Object>());
		ServiceRegistry.getDefault().lookup(IProcessManagerService.class).start(process.getRootToken());
		return process;
	}
}
