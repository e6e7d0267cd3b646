package com.sysavio.workflow.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.entity.CustomTokenDTO;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.exe.message.MessageEmitter;
import com.sysavio.workflow.resourcemanager.ResourceManager;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.util.resource.InternalResourceService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.devices.BatonServer;
import stubs.devices.RhozetServer;

/**
 * A work order whose node names the resource group of a device plug-in is allocated a resource of
 * that device's type, created as the resources console creates it, and its message reaches the
 * device at the resource's URL: the Baton stand-in's task id comes back into the work order. A Rhozet
 * resource comes online through its initialization check, and a Rhozet work order queues a transcode
 * job and waits for it to its end; a failed job's reason shows in the work order's error. The
 * resource manager is started with licensed counts, as the resource activator would start it after
 * the licence check.
 */
public class DeviceResourceRunTest {

	private static ResourceManager resources;
	private static InternalResourceService allocation;
	private static BatonServer device;
	private static RhozetServer transcoder;

	@BeforeClass
	public static void startEngine() throws Exception {
		device = new BatonServer(0, "Broadcast HD");
		device.start();
		transcoder = new RhozetServer(0);
		new Thread(transcoder).start();
		WorkOrderRunTest.startEngine();
		resources = new ResourceManager(HibernateUtil.getSessionFactory(), 10, 10);
		ServiceRegistry.getDefault().register(resources.getServiceName(), resources);
		resources.start();
		allocation = new InternalResourceService();
		ServiceRegistry.getDefault().register(allocation.getServiceName(), allocation);
		allocation.start();
	}

	@AfterClass
	public static void stopEngine() throws Exception {
		allocation.stop();
		ServiceRegistry.getDefault().unregister(allocation);
		resources.stop();
		ServiceRegistry.getDefault().unregister(resources);
		WorkOrderRunTest.stopEngine();
		device.stop();
		transcoder.close();
	}

	@Test
	public void messageReachesTheDeviceOfTheAllocatedResource() throws Exception {
		Resource baton = create("bv", "http://127.0.0.1:" + device.getPort());
		try {
			WorkflowProcess process = WorkOrderRunTest.start(WorkOrderRunTest.ingest("<protection-key name='Public'/><node name='go'><transition to='qc'>"
					+ "<action ref-name='resource-request'/></transition></node><automatic-task-node name='qc'><resource-group name='Baton'/>"
					+ "<action class='" + MessageEmitter.class.getName() + "'><send>01bv01</send><map>"
					+ "<entry><key>testPlanName</key><value>Broadcast HD</value></entry>"
					+ "<entry><key>sourceFile</key><value>/media/in/movie.mxf</value></entry></map></action>"
					+ "<task name='qc'><controller><variable name='taskId' access='write'/></controller></task>"
					+ "<transition to='end'><action ref-name='resource-release'/></transition></automatic-task-node>", "go"));

			CustomTokenDTO token = WorkOrderRunTest.awaitPersisted(process, ProcessStatus.COMPLETED);
			assertEquals(ProcessStatus.COMPLETED, token.getOperationalStatus());
			// the stand-in numbers its tasks from 1001
			assertEquals("1001", process.getContextInstance().getVariable("taskId"));
		} finally {
			resources.setResourceOffline(baton.getId());
			resources.deleteResource(baton.getId());
		}
	}

	@Test
	public void transcodeRunsOnTheAllocatedRhozetToItsEndAndAFailedJobGivesItsReason() throws Exception {
		Resource rhozet = create("tt", "127.0.0.1:" + transcoder.getPort());
		try {
			WorkflowProcess done = WorkOrderRunTest.start(transcode("/media/in/movie.mpg"));
			CustomTokenDTO token = WorkOrderRunTest.awaitPersisted(done, ProcessStatus.COMPLETED);
			assertEquals(ProcessStatus.COMPLETED, token.getOperationalStatus());
			assertEquals("COMPLETED", done.getContextInstance().getVariable("JobStatus"));

			WorkflowProcess failed = WorkOrderRunTest.start(transcode("/media/in/fail.mpg"));
			assertEquals(ProcessStatus.ERROR, WorkOrderRunTest.awaitPersisted(failed, ProcessStatus.ERROR).getOperationalStatus());
			String error = failed.getRootToken().getErrorDetails().getMessage();
			assertTrue(error, error.contains("Cannot decode"));
		} finally {
			resources.setResourceOffline(rhozet.getId());
			resources.deleteResource(rhozet.getId());
		}
	}

	/**
	 * A template that queues a transcode of the file on a resource of the group Rhozet and waits
	 * for the job, polling each second.
	 */
	private static WorkflowTemplate transcode(String file) throws Exception {
		return WorkOrderRunTest.ingest("<protection-key name='Public'/><node name='go'><transition to='transcode'>"
				+ "<action ref-name='resource-request'/></transition></node>"
				+ "<automatic-task-node name='transcode'><resource-group name='Rhozet'/>"
				+ "<action class='" + MessageEmitter.class.getName() + "'><send>01tt03</send><map>"
				+ "<entry><key>filePath</key><value>" + file + "</value></entry>"
				+ "<entry><key>destinationFolder</key><value>/media/out</value></entry></map></action>"
				+ "<task name='transcode'><controller><variable name='jobId' access='write'/></controller></task>"
				+ "<transition to='wait'/></automatic-task-node>"
				+ "<automatic-task-node name='wait'><resource-group name='Rhozet'/>"
				+ "<action class='" + MessageEmitter.class.getName() + "'><send>01tt07</send><map>"
				+ "<entry><key>delay</key><value>1</value></entry></map></action>"
				+ "<task name='wait'><controller><variable name='jobId' access='read'/>"
				+ "<variable name='JobStatus' access='write'/></controller></task>"
				+ "<transition to='end'><action ref-name='resource-release'/></transition></automatic-task-node>", "go");
	}

	/**
	 * Creates a resource of the device type in its plug-in's group, as the resources console creates it.
	 */
	private static Resource create(String systemId, String connection) throws Exception {
		Resource resource = new Resource();
		resource.setName(systemId + "-" + System.nanoTime());
		resource.setConnectionString(connection);
		resource.setHeartbeatConnectionString(connection);
		resource.setHeartbeatFrequency(60L);
		resource.setMaxConcurrentUsers(1);
		resource.setResourceType(resources.getResourceTypeBySystemId(systemId));
		resource.addResourceGroup(resources.getResourceGroupsByResourceType(resource.getResourceType().getId()).get(0));
		return resources.createResource(resource);
	}
}
