package com.sysavio.workflow.driver.message.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ericsson.cms.neptune.rabbitmq.service.RabbitMQService;
import com.mediakind.neptune.common.http.util.ApiUtil;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.driver.ManualTaskRunTest;
import com.sysavio.workflow.driver.WorkOrderRunTest;
import com.sysavio.workflow.exe.message.MessageReceiver;
import com.sysavio.workflow.webservice.common.AsyncResponseMQConfiguration;
import com.sysavio.workflow.webservice.common.AsyncResponseProducer;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the engine behind the licence check with the activators of activator.xml up to the engine
 * driver, and answers a waiting work order as a subsystem's web service answers asynchronously: its
 * reply is published on the async response exchange, the engine's consumer hands it to the
 * adaptor of its message (the file subsystem's plug-in, whose handler names the task-complete command),
 * and the engine holds the reply for the work order that its request key names: the message
 * receiver of the work order's waiting node, in its node group, takes it, copies its values and
 * runs the work order on to its end. The nodes name no resource group and so need no resource.
 */
public class AsyncResponseConsumerTest {

	private static RabbitMQService subsystem;

	@BeforeClass
	public static void startEngine() throws Exception {
		// The engine with the resource manager, started with no caps, as for manual tasks; the
		// adaptor activator registers the file subsystem of the product's plug-ins, whose async
		// reply 070107 gets the task-complete command.
		ManualTaskRunTest.startEngine();

		subsystem = new RabbitMQService(AsyncResponseMQConfiguration.class);
		subsystem.start();
	}

	@AfterClass
	public static void stopEngine() throws Exception {
		subsystem.stop();
		ManualTaskRunTest.stopEngine();
	}

	@Test
	public void asyncReplyLetsTheWaitingWorkOrderRunToItsEnd() throws Exception {
		WorkflowProcess process = startWaitingWorkOrder("md5");
		CustomToken token = process.getRootToken();

		assertTrue(new AsyncResponseProducer(subsystem).send(ApiUtil.getDeviceRequestPayload("070107",
				String.valueOf(token.getId()), "notification", Collections.<String, Object>singletonMap("md5", "5d41402abc4b2a76"))));

		awaitEnd(token);
		assertEquals("5d41402abc4b2a76", process.getContextInstance().getVariable("md5"));
	}

	/**
	 * Starts a work order whose node, in a node group, waits for the async reply 070107 and copies
	 * the variable from it, and waits until the work order stands in that node.
	 */
	public static WorkflowProcess startWaitingWorkOrder(String variable) throws Exception {
		WorkflowProcess process = WorkOrderRunTest.start(WorkOrderRunTest.ingest("<node-group name='copy'><automatic-task-node name='wait'>"
				+ "<action class='" + MessageReceiver.class.getName() + "'><receive>070107</receive></action>"
				+ "<task name='wait'><controller><variable name='" + variable + "' access='read,write'/></controller></task>"
				+ "<transition to='../end'/></automatic-task-node></node-group>", "copy"));
		CustomToken token = process.getRootToken();
		for (long deadline = System.currentTimeMillis() + 30000; token.getNode() == null
				|| !"wait".equals(token.getNode().getName()); Thread.sleep(200)) {
			assertTrue("the work order did not reach its waiting node", System.currentTimeMillis() < deadline);
		}
		return process;
	}

	/**
	 * Waits until the work order has run on after the reply, and sees it completed at its end.
	 */
	public static void awaitEnd(CustomToken token) throws Exception {
		for (long deadline = System.currentTimeMillis() + 60000; token.getStatus() != ProcessStatus.COMPLETED
				&& token.getStatus() != ProcessStatus.ERROR; Thread.sleep(300)) {
			assertTrue("the work order did not run on after the reply", System.currentTimeMillis() < deadline);
		}
		assertEquals(ProcessStatus.COMPLETED, token.getStatus());
		assertEquals("end", token.getNode().getName());
	}
}
