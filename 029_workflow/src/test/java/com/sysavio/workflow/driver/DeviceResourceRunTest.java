package com.sysavio.workflow.driver;

import static org.junit.Assert.assertEquals;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.entity.CustomTokenDTO;
import com.sysavio.workflow.core.service.Service;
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

/**
 * A work order whose node names the resource group of a device plug-in is allocated a resource of
 * that device's type, created as the resources console creates it, and its message reaches the
 * device at the resource's URL: the Baton stand-in's task id comes back into the work order. The
 * resource manager is started with licensed counts, as the resource activator would start it after
 * the licence check.
 */
public class DeviceResourceRunTest {

	private static ResourceManager resources;
	private static InternalResourceService allocation;
	private static BatonServer device;

	@BeforeClass
	public static void startEngine() throws Exception {
		device = new BatonServer(0, "Broadcast HD");
		device.start();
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
		ServiceRegistry.getDefault().unregister((Service) allocation);
		resources.stop();
		ServiceRegistry.getDefault().unregister((Service) resources);
		WorkOrderRunTest.stopEngine();
		device.stop();
	}

	@Test
	public void messageReachesTheDeviceOfTheAllocatedResource() throws Exception {
		Resource baton = new Resource();
		baton.setName("baton-" + System.nanoTime());
		baton.setConnectionString("http://127.0.0.1:" + device.getPort());
		baton.setHeartbeatConnectionString(baton.getConnectionString());
		baton.setHeartbeatFrequency(60L);
		baton.setMaxConcurrentUsers(1);
		baton.setResourceType(resources.getResourceTypeBySystemId("bv"));
		baton.addResourceGroup(resources.getResourceGroupsByResourceType(baton.getResourceType().getId()).get(0));
		baton = resources.createResource(baton);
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
}
