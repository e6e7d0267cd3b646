/*
 * Runs one Platform for the whole class. A stub device server listens on its own thread, and a
 * temporary activator file makes the Platform start only the monitor and adaptor activators. The
 * first test reads the adaptor and message registries and sends a message to the stub over TCP;
 * the second registers and removes message owners by hand. Both tests share that Platform's
 * registries.
 */
package com.sysavio.workflow.adaptor.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sysavio.workflow.adaptor.IAdaptorService;
import com.sysavio.workflow.adaptor.registry.IAdaptorRegistry;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.TCPDevice;
import com.sysavio.workflow.comm.routing.RoutingServiceFactory;
import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.MessageKeyImpl;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.registry.IMessageRegistry;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.devices.RhozetServer;

/**
 * Starts the Platform with the adaptor activator, as activator.xml places it after the monitor:
 * the adaptor service registers the adaptors of the device plug-ins, and the router sends a
 * message through the registered adaptor to the device it names.
 */
public class AdaptorActivatorTest {

	/**
	 * The Platform is given the path of a temporary file holding this text, written in start(),
	 * not the text itself.
	 */
	private static final String ACTIVATORS = "<activators>"
			+ "<activator bundle='com.sysavio.workflow.monitor' class='com.sysavio.workflow.monitor.Activator'/>"
			+ "<activator bundle='com.sysavio.workflow.adaptor' class='com.sysavio.workflow.adaptor.boot.Activator'/>"
			+ "</activators>";

	private static RhozetServer device;
	private static File activators;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 is passed, and the test later asks the stub for its port instead of assuming one.
		// Running it on its own thread keeps start() from waiting on it.
		device = new RhozetServer(0);
		new Thread(device).start();
		activators = File.createTempFile("activator", ".xml");
		Files.write(activators.toPath(), ACTIVATORS.getBytes("UTF-8"));
		Platform.getPlatform().start(activators.getPath());
	}

	@AfterClass
	public static void stop() throws Exception {
		// Stops with the same activator file the Platform was started with.
		Platform.getPlatform().stop(activators.getPath());
		device.close();
	}

	@Test
	public void deviceAdaptorsAreRegisteredAndAMessageIsRoutedToTheDevice() throws Exception {
		IAdaptorService service = ServiceRegistry.getDefault().lookup(IAdaptorService.class);
		IAdaptorRegistry registry = service.getRegistry();
		for (String systemId : new String[] {"tt", "TF", "bv", "ea", "oa"}) {
			assertNotNull(systemId, registry.getDeviceAdaptor(systemId));
		}
		// The message registry must name tt as the owner of the UID that the message below
		// carries.
		assertEquals("tt", service.getMessageRegistry().getMessageDeviceID("01tt03"));

		WorkflowMessage transcode = new WorkflowMessage(new MessageUIDImpl("01tt03"), new MessageKeyImpl(1L));
		transcode.putValue("filePath", "/media/in/movie.mpg");
		transcode.putValue("destinationFolder", "/media/out");
		List<IDestination> destinations = new ArrayList<IDestination>();
		// The destination is the stub on the loopback address, at the port the stub reports.
		destinations.add(new TCPDevice("127.0.0.1", device.getPort(), "carbon"));
		WorkflowMessage queued = RoutingServiceFactory.newInstance().createRoutingService().send(transcode, destinations);

		// send returns the reply, which must be an ack carrying a job id from the stub.
		assertEquals(WorkflowMessage.MessageType.ack, queued.getType());
		assertNotNull(queued.getValue("jobId"));
	}

	@Test
	public void aMessageClaimedByAnotherDeviceStaysRegisteredWhenTheFirstDeviceGoes() throws Exception {
		IMessageRegistry messages = ServiceRegistry.getDefault().lookup(IAdaptorService.class).getMessageRegistry();
		Set<IMessageUID> uids = Collections.<IMessageUID> singleton(new MessageUIDImpl("01zz01"));
		messages.registerMessages("za", uids);
		messages.registerMessages("zb", uids);
		messages.unregisterMessages("za");
		assertEquals("zb", messages.getMessageDeviceID("01zz01"));
		// Removing zb as well leaves the shared registry without this UID for the other test of
		// the class.
		messages.unregisterMessages("zb");
	}
}
