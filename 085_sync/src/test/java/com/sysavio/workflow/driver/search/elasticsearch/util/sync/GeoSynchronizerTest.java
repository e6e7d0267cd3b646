package com.sysavio.workflow.driver.search.elasticsearch.util.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.entity.CustomTokenDTO;
import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.driver.WorkOrderRunTest;
import com.sysavio.workflow.driver.internal.AuthorizationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.node.Node;
import org.hibernate.Session;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Geo-sync of the work orders that the engine ran: the engine, started behind the licence check as
 * the engine tests start it, runs one work order to its end and leaves another active when it goes
 * down; a sync writes both from the workflow database to the secondary node. Started again, the
 * engine recovers the active one to its end, and the next sync writes only that one. Needs the
 * machine's PostgreSQL and RabbitMQ; Elasticsearch runs here as in-process nodes: the engine's
 * (the primary site) and the secondary one, which the search client of the sync reaches.
 */
public class GeoSynchronizerTest {
	private static final String PRODUCT_DIR = "com.sysavio.cms.product.dir";

	private static Node primary;
	private static Node secondary;
	private static File activators;
	private static File secondaryProduct;
	private static AuthorizationManager authorization;
	private static com.sysavio.workflow.driver.boot.Activator driver;

	@BeforeClass
	public static void startElasticsearch() throws Exception {
		primary = ElasticsearchTestNode.start(9300, false);
		primary.client().admin().indices().prepareCreate("wfs").setSource(IOUtils.toString(
				GeoSynchronizerTest.class.getResourceAsStream("/com/sysavio/workflow/driver/search/elasticsearch/wfs_index.json"),
				"UTF-8"), XContentType.JSON).get();
		int port = ElasticsearchTestNode.freePort();
		secondary = ElasticsearchTestNode.start(port, false);
		secondaryProduct = Files.createTempDirectory("product").toFile();
		File conf = new File(secondaryProduct, "conf/workflow");
		conf.mkdirs();
		Files.write(new File(conf, "WFSElasticSearch.properties").toPath(),
				("cluster.name=" + ElasticsearchTestNode.CLUSTER_NAME + "\nport.transport=" + port + "\n").getBytes(StandardCharsets.UTF_8));
		System.setProperty("work_folder", Files.createTempDirectory("work").toString());
		activators = File.createTempFile("activator", ".xml");
		Files.write(activators.toPath(), ("<activators>"
				+ "<activator bundle='com.sysavio.workflow.dao' class='com.sysavio.workflow.dao.Activator'/>"
				+ "<activator bundle='com.sysavio.workflow.monitor' class='com.sysavio.workflow.monitor.Activator'/>"
				+ "<activator bundle='com.sysavio.workflow.adaptor' class='com.sysavio.workflow.adaptor.boot.Activator'/>"
				+ "</activators>").getBytes("UTF-8"));
	}

	@AfterClass
	public static void stopElasticsearch() throws Exception {
		secondary.close();
		primary.close();
	}

	@Test
	public void workOrdersRunByTheEngineAreSyncedAndThenOnlyTheOneChangedSince() throws Exception {
		startEngine();
		WorkflowProcess recovered = WorkOrderRunTest.start(WorkOrderRunTest.ingest("<node name='work'><action class='"
				+ CutOff.class.getName() + "'/><transition to='end'/></node>", "work"));
		for (long deadline = System.currentTimeMillis() + 30000; !CutOff.cut.contains(recovered.getId())
				&& System.currentTimeMillis() < deadline; Thread.sleep(200)) {
		}
		WorkflowTemplate template = WorkOrderRunTest.ingest("<node name='work'><transition to='end'/></node>", "work");
		WorkflowProcess completed = WorkOrderRunTest.start(template);
		awaitPersisted(completed, ProcessStatus.COMPLETED);
		stopEngine();
		// the next sync reads from the second its predecessor started in
		Thread.sleep(1000);

		sync();
		Client client = secondary.client();
		GetResponse document = awaitDocument(client, completed, "COMPLETED");
		assertEquals(template.getName() + " - v" + template.getVersion(), document.getSourceAsMap().get("templateName"));
		assertNotEquals("COMPLETED", client.prepareGet("wfs", "_doc", String.valueOf(recovered.getId())).get().getSourceAsMap().get("status"));

		startEngine();
		awaitPersisted(recovered, ProcessStatus.COMPLETED);
		stopEngine();

		sync();
		awaitDocument(client, recovered, "COMPLETED");
		assertEquals(document.getVersion(), client.prepareGet("wfs", "_doc", String.valueOf(completed.getId())).get().getVersion());
	}

	/**
	 * One geo-sync run from the workflow database to the secondary node, the search client of the
	 * sync reading the secondary node's settings.
	 */
	private static void sync() {
		String productDir = System.setProperty(PRODUCT_DIR, secondaryProduct.getPath());
		try {
			GeoSynchronizer synchronizer = new GeoSynchronizer();
			synchronizer.setPrimaryClient(primary.client());
			synchronizer.setSecondaryClient(secondary.client());
			synchronizer.setReadyExit(false);
			synchronizer.runSync();
		} finally {
			System.setProperty(PRODUCT_DIR, productDir);
		}
	}

	private static void startEngine() throws Exception {
		Platform.getPlatform().start(activators.getPath());
		authorization = new AuthorizationManager(HibernateUtil.getSessionFactory());
		ServiceRegistry.getDefault().register(authorization.getServiceName(), authorization);
		authorization.start();
		driver = new com.sysavio.workflow.driver.boot.Activator();
		driver.start();
	}

	private static void stopEngine() throws Exception {
		driver.stop();
		authorization.stop();
		ServiceRegistry.getDefault().unregister(authorization);
		Platform.getPlatform().stop(activators.getPath());
	}

	private static void awaitPersisted(WorkflowProcess process, ProcessStatus status) throws InterruptedException {
		for (long deadline = System.currentTimeMillis() + 30000; System.currentTimeMillis() < deadline; Thread.sleep(200)) {
			Session session = HibernateUtil.getSessionFactory().openSession();
			try {
				CustomTokenDTO token = (CustomTokenDTO) session.get(CustomTokenDTO.class, process.getRootToken().getId());
				if (token != null && token.getOperationalStatus() == status) {
					return;
				}
			} finally {
				session.close();
			}
		}
		throw new AssertionError("work order " + process.getId() + " not " + status);
	}

	private static GetResponse awaitDocument(Client client, WorkflowProcess process, String status) throws InterruptedException {
		for (long deadline = System.currentTimeMillis() + 30000; System.currentTimeMillis() < deadline; Thread.sleep(200)) {
			GetResponse response = client.prepareGet("wfs", "_doc", String.valueOf(process.getId())).get();
			if (response.isExists() && status.equals(response.getSourceAsMap().get("status"))) {
				return response;
			}
		}
		throw new AssertionError("work order " + process.getId() + " not " + status + " in Elasticsearch");
	}

	/**
	 * A step whose first run in a work order is cut off by the engine going down, and whose run
	 * after the recovery leaves the node.
	 */
	public static class CutOff implements ActionHandler {
		private static final long serialVersionUID = 1L;
		static final Set<Long> cut = ConcurrentHashMap.newKeySet();

		@Override
		public void execute(ExecutionContext context) throws Exception {
			if (cut.add(context.getProcessInstance().getId())) {
				try {
					new CountDownLatch(1).await(60, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// the engine went down
				}
				return;
			}
			context.leaveNode();
		}
	}
}
