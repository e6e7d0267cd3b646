package com.sysavio.workflow.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.entity.CustomTokenDTO;
import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.driver.internal.AuthorizationManager;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.search.elasticsearch.util.sync.ElasticsearchTestNode;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.node.Node;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A work order that the engine leaves active when it goes down is recovered when the engine
 * starts again: the crash recovery publishes a recovery message through the machine's RabbitMQ,
 * the work-order consumer runs the recover command, and the step that was cut off runs again
 * and the work order goes on to its end. The engine starts behind the licence check in the order
 * of activator.xml, the authorization service of the resource activator before the driver.
 */
public class CrashRecoveryRunTest {

	private static Node elasticsearch;
	private static File activators;
	private static AuthorizationManager authorization;
	private static com.sysavio.workflow.driver.boot.Activator driver;

	@BeforeClass
	public static void startElasticsearch() throws Exception {
		elasticsearch = ElasticsearchTestNode.start(9300, false);
		elasticsearch.client().admin().indices().prepareCreate("wfs").setSource(IOUtils.toString(
				CrashRecoveryRunTest.class.getResourceAsStream("/com/sysavio/workflow/driver/search/elasticsearch/wfs_index.json"),
				"UTF-8"), XContentType.JSON).get();
		activators = File.createTempFile("activator", ".xml");
		Files.write(activators.toPath(), ("<activators>"
				+ "<activator bundle='com.sysavio.workflow.dao' class='com.sysavio.workflow.dao.Activator'/>"
				+ "<activator bundle='com.sysavio.workflow.monitor' class='com.sysavio.workflow.monitor.Activator'/>"
				+ "<activator bundle='com.sysavio.workflow.adaptor' class='com.sysavio.workflow.adaptor.boot.Activator'/>"
				+ "</activators>").getBytes("UTF-8"));
		startEngine();
	}

	@AfterClass
	public static void stopElasticsearch() throws Exception {
		stopEngine();
		elasticsearch.close();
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

	@Test
	public void workOrderLeftActiveIsRecoveredOnRestart() throws Exception {
		WorkflowProcess process = WorkOrderRunTest.start(WorkOrderRunTest.ingest("<node name='work'><action class='"
				+ CutOff.class.getName() + "'/><transition to='end'/></node>", "work"));
		assertTrue(CutOff.entered.await(30, TimeUnit.SECONDS));
		// the row keeps the status that the work order was last saved with
		assertTrue(ProcessStatus.getActiveSet().contains(WorkOrderRunTest.awaitPersisted(process, ProcessStatus.CREATED).getOperationalStatus()));

		stopEngine();
		startEngine();

		CustomTokenDTO token = WorkOrderRunTest.awaitPersisted(process, ProcessStatus.COMPLETED);
		assertEquals(ProcessStatus.COMPLETED, token.getOperationalStatus());
	}

	/**
	 * The process manager of an engine that went down and started again still cancels a waiting
	 * work order.
	 */
	@Test
	public void waitingWorkOrderIsCancelledAfterRestart() throws Exception {
		stopEngine();
		startEngine();
		WorkflowProcess process = WorkOrderRunTest.start(WorkOrderRunTest.ingest("<state name='wait'><transition to='end'/></state>", "wait"));
		WorkOrderRunTest.awaitPersisted(process, ProcessStatus.RUNNING);

		ServiceRegistry.getDefault().lookup(IProcessManagerService.class).cancel(process.getRootToken()).get(30, TimeUnit.SECONDS);
		assertEquals(ProcessStatus.CANCELLED, WorkOrderRunTest.awaitPersisted(process, ProcessStatus.CANCELLED).getOperationalStatus());
	}

	/**
	 * A step whose first run in a work order is cut off by the engine going down, and whose run
	 * after the recovery leaves the node.
	 */
	public static class CutOff implements ActionHandler {
		private static final long serialVersionUID = 1L;
		static final CountDownLatch entered = new CountDownLatch(1);
		private static final Set<Long> cut = ConcurrentHashMap.newKeySet();

		@Override
		public void execute(ExecutionContext context) throws Exception {
			if (cut.add(context.getProcessInstance().getId())) {
				entered.countDown();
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
