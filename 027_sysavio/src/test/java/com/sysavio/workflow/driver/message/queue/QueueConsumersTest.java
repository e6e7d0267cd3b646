package com.sysavio.workflow.driver.message.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ericsson.cms.neptune.rabbitmq.workflow.IRabbitMQDeclarer;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.entity.CustomTokenDTO;
import com.sysavio.workflow.core.entity.WorkflowProcessDTO;
import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.driver.internal.AuthorizationManager;
import com.sysavio.workflow.driver.search.elasticsearch.util.sync.ElasticsearchTestNode;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.driver.template.watch.FileReader;
import com.sysavio.workflow.message.ArchiveMessage;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageBuilder;
import com.sysavio.workflow.message.producer.ComponentType;
import com.sysavio.workflow.message.producer.IArchiveMessageProducer;
import com.sysavio.workflow.message.producer.MessageConvertor;
import com.sysavio.workflow.message.producer.MessageProducer;
import com.sysavio.workflow.process.ratelimiter.IRateLimiter;
import com.sysavio.workflow.settings.RateLimiterSettingUpdateListener;
import com.sysavio.workflow.util.ApplicationProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.node.Node;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the engine behind the licence check, with an in-process Elasticsearch node, and sends
 * messages through the machine's RabbitMQ to the engine's consumers: work-order creation messages,
 * as WPCL text, on the work-order exchange, which routes them to cms.queue.workorder, and straight
 * on cms.queue.bypass.wo, where the consumer runs the work order each asks for to its end, or
 * rejects the message when it cannot, and a source that the settings name for bypassing is routed
 * to cms.queue.bypass.wo; and a
 * batch on cms.queue.archive.wo, whose consumer archives the failed work order it names, in the
 * database and in the search index.
 */
public class QueueConsumersTest {

	private static final String ACTIVATORS = "<activators>"
			+ "<activator bundle='com.sysavio.workflow.dao' class='com.sysavio.workflow.dao.Activator'/>"
			+ "<activator bundle='com.sysavio.workflow.monitor' class='com.sysavio.workflow.monitor.Activator'/>"
			+ "<activator bundle='com.sysavio.workflow.adaptor' class='com.sysavio.workflow.adaptor.boot.Activator'/>"
			+ "<activator bundle='com.sysavio.workflow.driver' class='com.sysavio.workflow.driver.boot.Activator'/>"
			+ "</activators>";

	private static Node elasticsearch;
	private static File activators;
	private static AuthorizationManager authorization;
	private static String template;
	private static String failing;

	@BeforeClass
	public static void startEngine() throws Exception {
		elasticsearch = ElasticsearchTestNode.start(9300, false);
		elasticsearch.client().admin().indices().prepareCreate("wfs").setSource(IOUtils.toString(
				QueueConsumersTest.class.getResourceAsStream("/com/sysavio/workflow/driver/search/elasticsearch/wfs_index.json"),
				"UTF-8"), XContentType.JSON).get();
		activators = File.createTempFile("activator", ".xml");
		Files.write(activators.toPath(), ACTIVATORS.getBytes("UTF-8"));
		Platform.getPlatform().start(activators.getPath());
		authorization = new AuthorizationManager(HibernateUtil.getSessionFactory());
		ServiceRegistry.getDefault().register(authorization.getServiceName(), authorization);
		authorization.start();
		template = ingest("<start-state name='start'><transition to='end'/></start-state>");
		failing = ingest("<start-state name='start'><transition to='fail'/></start-state><node name='fail'><action class='"
				+ Fail.class.getName() + "'/><transition to='end'/></node>");
	}

	@AfterClass
	public static void stopEngine() throws Exception {
		authorization.stop();
		ServiceRegistry.getDefault().unregister(authorization);
		Platform.getPlatform().stop(activators.getPath());
		elasticsearch.close();
	}

	@Test
	public void publishedCreationMessageStartsItsWorkOrder() throws Exception {
		String createId = "wo-queue-" + System.nanoTime();
		MessageProducer producer = ServiceRegistry.getDefault().lookup(MessageProducer.MESSAGE_PRODUCER_SERVICE);
		assertEquals(createId, producer.publish(ComponentType.WORKFLOW_UI, creation(createId)));

		assertCompleted(createId);
	}

	@Test
	public void creationMessageStartsItsWorkOrderAtThePriorityItNames() throws Exception {
		String createId = "wo-priority-" + System.nanoTime();
		MessageProducer producer = ServiceRegistry.getDefault().lookup(MessageProducer.MESSAGE_PRODUCER_SERVICE);
		producer.publish(ComponentType.WORKFLOW_UI, new WorkflowMessageBuilder().createMessage().createCommand()
				.createId(createId).templateName(template).priority(" P3 ").build());

		assertCompleted(createId);
		Session session = HibernateUtil.getSessionFactory().openSession();
		try {
			assertEquals(ProcessPriority.P3, ((WorkflowProcessDTO) session.createCriteria(WorkflowProcessDTO.class)
					.add(Restrictions.eq("createId", createId)).uniqueResult()).getPriority());
		} finally {
			session.close();
		}
	}

	@Test
	public void creationMessageOnTheBypassQueueStartsItsWorkOrder() throws Exception {
		String createId = "wo-bypass-" + System.nanoTime();
		MessageProducer producer = ServiceRegistry.getDefault().lookup(MessageProducer.MESSAGE_PRODUCER_SERVICE);
		assertTrue(producer.getMessageSender().send("", IRabbitMQDeclarer.BYPASS_QUEUE_NAME, Collections.<String, Object>emptyMap(),
				0, new MessageConvertor().asString(creation(createId))));

		assertCompleted(createId);
	}

	/**
	 * A creation message for a template that the store does not hold is taken off the queue and
	 * kept, as WPCL text, in the rejected folder of the install directory.
	 */
	@Test
	public void creationMessageOfAnUnknownTemplateIsRejected() throws Exception {
		String createId = "wo-rejected-" + System.nanoTime();
		MessageProducer producer = ServiceRegistry.getDefault().lookup(MessageProducer.MESSAGE_PRODUCER_SERVICE);
		producer.publish(ComponentType.WORKFLOW_UI, new WorkflowMessageBuilder().createMessage().createCommand()
				.createId(createId).templateName("unknown-" + createId).priority("P3").build());

		File rejected = new File(ApplicationProperties.getInstance().getProperty("install.dir"), "rejected/" + createId + ".xml");
		for (long deadline = System.currentTimeMillis() + 60000; !rejected.exists()
				&& System.currentTimeMillis() < deadline; Thread.sleep(300)) {
		}
		assertEquals(createId, new MessageConvertor().asWorkflowMessage(FileUtils.readFileToString(rejected, "UTF-8")).getCreateId());
	}

	@Test
	public void archiveMessageArchivesItsFailedWorkOrder() throws Exception {
		String createId = "wo-archive-" + System.nanoTime();
		MessageProducer producer = ServiceRegistry.getDefault().lookup(MessageProducer.MESSAGE_PRODUCER_SERVICE);
		producer.publish(ComponentType.WORKFLOW_UI, new WorkflowMessageBuilder().createMessage().createCommand()
				.createId(createId).templateName(failing).priority("P3").build());
		ArchiveMessage archive = new ArchiveMessage();
		archive.setProcessId(await(createId, ProcessStatus.ERROR).getProcessId());
		// The archive request is made for a work order that the search index shows failed.
		assertEquals("ERROR", indexedStatus(archive.getProcessId(), "ERROR"));

		ServiceRegistry.getDefault().lookup(IArchiveMessageProducer.class).batchPublish(Collections.singletonList(archive),
				Collections.<String, Object>emptyMap());
		assertEquals(ProcessStatus.ARCHIVED, await(createId, ProcessStatus.ARCHIVED).getOperationalStatus());
		assertEquals("ARCHIVED", indexedStatus(archive.getProcessId(), "ARCHIVED"));
	}

	/**
	 * Reads the status of the work order's document in the search index until it is the given one,
	 * or 30 seconds have passed.
	 */
	private static Object indexedStatus(long processId, String status) throws Exception {
		Object indexed = null;
		for (long deadline = System.currentTimeMillis() + 30000; !status.equals(indexed)
				&& System.currentTimeMillis() < deadline; Thread.sleep(300)) {
			GetResponse document = elasticsearch.client().prepareGet("wfs", "_doc", String.valueOf(processId)).get();
			indexed = document.isExists() ? document.getSourceAsMap().get("status") : null;
		}
		return indexed;
	}

	/**
	 * The rate limiter settings name a source whose messages bypass it: the exchange rebinding
	 * service binds that source to cms.queue.bypass.wo, where its creation message waits while the
	 * consumers are paused, and from where it runs once they go on.
	 */
	@Test
	public void sourceNamedInTheSettingsIsRoutedToTheBypassQueue() throws Exception {
		String createId = "wo-routed-" + System.nanoTime();
		WorkOrderMessageConsumer consumer = ServiceRegistry.getDefault().lookup(WorkOrderMessageConsumer.class);
		RateLimiterSettingUpdateListener settings = new RateLimiterSettingUpdateListener();
		Connection connection = new ConnectionFactory().newConnection();
		consumer.stopConsume();
		try {
			settings.changed(Collections.singletonMap(IRateLimiter.BYPASS_COMPONENTS_KEY, ComponentType.ADI.toString()));
			// the rebinding runs on the service's own thread
			Thread.sleep(2000);
			MessageProducer producer = ServiceRegistry.getDefault().lookup(MessageProducer.MESSAGE_PRODUCER_SERVICE);
			producer.publish(ComponentType.ADI, creation(createId));
			Channel channel = connection.createChannel();
			int waiting = 0;
			for (long deadline = System.currentTimeMillis() + 10000; waiting == 0
					&& System.currentTimeMillis() < deadline; Thread.sleep(300)) {
				waiting = channel.queueDeclarePassive(IRabbitMQDeclarer.BYPASS_QUEUE_NAME).getMessageCount();
			}
			assertEquals(1, waiting);
		} finally {
			settings.changed(Collections.singletonMap(IRateLimiter.BYPASS_COMPONENTS_KEY, ""));
			consumer.startConsume();
			connection.close();
		}
		assertCompleted(createId);
	}

	private static WorkflowMessage creation(String createId) {
		return new WorkflowMessageBuilder().createMessage().createCommand().createId(createId).templateName(template)
				.priority("P3").build();
	}

	/**
	 * A step that fails its work order.
	 */
	public static class Fail implements ActionHandler {
		private static final long serialVersionUID = 1L;

		@Override
		public void execute(ExecutionContext context) throws Exception {
			throw new IllegalStateException("failed on purpose");
		}
	}

	/**
	 * Drops a template with the given nodes before its end into the template loader and waits
	 * until the store holds it.
	 */
	private static String ingest(String nodes) throws Exception {
		String name = "queued-" + System.nanoTime();
		File jpdl = File.createTempFile(name, ".xml");
		Files.write(jpdl.toPath(), ("<process-definition name='" + name + "' version='1'>" + nodes
				+ "<end-state name='end'/></process-definition>").getBytes("UTF-8"));
		ServiceRegistry registry = ServiceRegistry.getDefault();
		registry.lookup(ITemplateLoaderService.class).runCompiler(jpdl, new FileReader(jpdl));
		ITemplateService templates = registry.lookup(ITemplateService.class);
		for (long deadline = System.currentTimeMillis() + 30000; templates.getTemplateByName(name) == null
				&& System.currentTimeMillis() < deadline; Thread.sleep(200)) {
		}
		assertNotNull("the template was not ingested", templates.getTemplateByName(name));
		return name;
	}

	private static CustomTokenDTO assertCompleted(String createId) throws Exception {
		CustomTokenDTO token = await(createId, ProcessStatus.COMPLETED);
		assertEquals(ProcessStatus.COMPLETED, token.getOperationalStatus());
		return token;
	}

	/**
	 * Reads the root token of the create id's work order until it holds the status, or 60 seconds
	 * have passed.
	 */
	private static CustomTokenDTO await(String createId, ProcessStatus status) throws Exception {
		CustomTokenDTO token = null;
		for (long deadline = System.currentTimeMillis() + 60000; System.currentTimeMillis() < deadline; Thread.sleep(300)) {
			Session session = HibernateUtil.getSessionFactory().openSession();
			try {
				WorkflowProcessDTO process = (WorkflowProcessDTO) session.createCriteria(WorkflowProcessDTO.class)
						.add(Restrictions.eq("createId", createId)).uniqueResult();
				token = process == null ? null : (CustomTokenDTO) session.get(CustomTokenDTO.class, process.getRootTokenId());
				if (token != null && token.getOperationalStatus() == status) {
					break;
				}
			} finally {
				session.close();
			}
		}
		assertNotNull("no work order of " + createId, token);
		return token;
	}
}
