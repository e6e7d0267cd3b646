package com.sysavio.workflow.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.IAdaptorService;
import com.sysavio.workflow.adaptor.webservice.AdaptorRequestFactory;
import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.TCPDevice;
import com.sysavio.workflow.comm.routing.RoutingServiceFactory;
import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.message.selector.TemplateSelectorFactory;
import com.sysavio.workflow.message.MessageKeyImpl;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.command.ICommandExecutor;

import java.io.File;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.axis.Message;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.devices.CmsServer;
import stubs.devices.VtpsServer;

/**
 * Starts the Platform with the adaptor activator: the DirecTV, generic metadata and utilities
 * plug-ins register their messages, and the router sends each through the handler and dispatcher
 * that the plug-in's adaptor.xml names, to the CMS stand-in at the resource's URL or on this host;
 * the CMS's own asset delivery data becomes a work order request for the template its selector picks,
 * and the VTPS answers the link check and reports the progress of the job the CMS gave it.
 */
public class PluginAdaptorsTest {

	/**
	 * The Platform is started and stopped with the path of a file holding these two activators.
	 */
	private static final String ACTIVATORS = "<activators>"
			+ "<activator bundle='com.sysavio.workflow.monitor' class='com.sysavio.workflow.monitor.Activator'/>"
			+ "<activator bundle='com.sysavio.workflow.adaptor' class='com.sysavio.workflow.adaptor.boot.Activator'/>"
			+ "</activators>";

	private static CmsServer cms;
	private static File activators;

	@BeforeClass
	public static void start() throws Exception {
		cms = new CmsServer(0);
		cms.start();
		activators = File.createTempFile("activator", ".xml");
		Files.write(activators.toPath(), ACTIVATORS.getBytes("UTF-8"));
		Platform.getPlatform().start(activators.getPath());
	}

	@AfterClass
	public static void stop() throws Exception {
		Platform.getPlatform().stop(activators.getPath());
		cms.stop();
	}

	@Test
	public void assetArrivalIsAcknowledgedByTheCms() throws Exception {
		// Checks first that the message registry maps this UID to device 02, so a missing
		// registration fails here rather than inside the send.
		assertEquals("02", ServiceRegistry.getDefault().lookup(IAdaptorService.class).getMessageRegistry().getMessageDeviceID("010201"));
		WorkflowMessage arrival = message("010201");
		arrival.putValue("house-material-id", "H4001");
		arrival.putValue("broadcast-material-id", "B4001");
		arrival.putValue("title", "Movie");

		WorkflowMessage reply = send(arrival, new HTTPDevice("http://localhost:" + cms.getPort() + "/cms", "cms"));

		assertEquals(WorkflowMessage.MessageType.ack, reply.getType());
		assertEquals("H4001", reply.getValue("house-material-id"));
		assertEquals("B4001", reply.getValue("broadcast-material-id"));
		// The reply carries the two material ids back but not the title.
		assertNull(reply.getValue("title"));
	}

	@Test
	public void metadataFieldAndFolderListingAreAnsweredOnThisHost() throws Exception {
		// A temporary folder with one ADI.XML serves all three messages: 01gm01 and 01gm05 read
		// fields from the file, and 01ut01 lists the folder.
		File folder = Files.createTempDirectory("package").toFile();
		File adi = new File(folder, "ADI.XML");
		Files.write(adi.toPath(), ("<ADI><Metadata><AMS Provider=\"HBO\" Provider_ID=\"hbo.com\" Asset_ID=\"PKG0001\" "
				+ "Version_Major=\"1\" Version_Minor=\"0\" Verb=\"\"/></Metadata></ADI>").getBytes("UTF-8"));
		WorkflowMessage read = message("01gm01");
		read.putValue("url", adi.getPath());
		// The plain localhost URL named host sends these messages to handling on this host rather
		// than to the CMS.
		assertEquals("hbo.com", send(read, new HTTPDevice("http://localhost", "host")).getValue("providerId"));
		WorkflowMessage alias = message("01gm05");
		alias.putValue("url", adi.getPath());
		assertEquals("CL1_1", send(alias, new HTTPDevice("http://localhost", "host")).getValue("specAlias"));

		WorkflowMessage list = message("01ut01");
		list.putValue("directory", folder.getPath());
		// This is a regular expression: the Java literal is .*\.XML, which matches names ending in
		// .XML, and the listing comes back as absolute paths.
		list.putValue("filter", ".*\\.XML");
		assertEquals(Arrays.asList(adi.getAbsolutePath()), send(list, new HTTPDevice("http://localhost", "host")).getParameterValue("fileList"));
	}

	@Test
	public void assetDeliveryDataBecomesAWorkOrderRequestForItsTemplate() throws Exception {
		Engine engine = new Engine();
		ServiceRegistry.getDefault().register(engine.getServiceName(), engine);
		try {
			// Wraps the SOAP envelope, which holds one material targeted at MPEG4, in an adaptor
			// request.
			IAdaptorRequest request = AdaptorRequestFactory.newInstance().createRequest(new Message(
					"<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'><soapenv:Body>"
					+ "<bbv:asset-delivery-data xmlns:bbv='http://cms.directv.com/xml/bbv/wfs-message'><materials>"
					+ "<material><house-material-id>h4001</house-material-id><target>MPEG4</target>"
					+ "<broadcast-material-id>b4001</broadcast-material-id></material></materials>"
					+ "<content-type>movie</content-type><provider-id>hbo.com</provider-id><asset-id>MOV1</asset-id>"
					+ "<package-asset-id>PKG1</package-asset-id></bbv:asset-delivery-data></soapenv:Body></soapenv:Envelope>"),
					"127.0.0.1", 8080);

			// The registry picks the adaptor for this request, and the payload content of its
			// reply is the SOAP acknowledgement text.
			String ack = ServiceRegistry.getDefault().lookup(IAdaptorService.class).getRegistry().getAdaptor(request)
					.transmit(request).getMessage().getPayload().getContent();

			assertTrue(ack, ack.contains("<status>ack</status>"));
			assertTrue(ack, ack.contains("<materials/>"));
			WorkflowMessage create = engine.requests.get(0);
			assertEquals("create", create.getCommand().getName());
			// Set by Engine.execute from the first template that the named selector returned for
			// this create request.
			assertEquals("Non-Adult Movie SD Template", engine.selectionKey);
			// Each material's ids get its target as a suffix: target MPEG4 gives
			// houseMaterialIdMPEG4 and targetMPEG4 true, the absent VC1 target gives false, and no
			// unsuffixed houseMaterialId is set.
			assertEquals("h4001", create.getValue("houseMaterialIdMPEG4"));
			assertEquals("b4001", create.getValue("broadcastMaterialIdMPEG4"));
			assertEquals("true", create.getValue("targetMPEG4"));
			assertEquals("false", create.getValue("targetVC1"));
			assertEquals("PKG1", create.getValue("packageAssetId"));
			assertNull(create.getValue("houseMaterialId"));
		} finally {
			ServiceRegistry.getDefault().unregister(engine);
		}
	}

	@Test
	public void vtpsAnswersItsLinkCheckAndReportsTheProgressOfAJob() throws Exception {
		Engine engine = new Engine();
		ServiceRegistry.getDefault().register(engine.getServiceName(), engine);
		VtpsServer vtps = new VtpsServer(0);
		new Thread(vtps).start();
		try {
			WorkflowMessage pong = send(message("010301"), new TCPDevice("127.0.0.1", vtps.getPort(), "vtps"));
			assertEquals(WorkflowMessage.MessageType.ack, pong.getType());
			assertEquals("PONG", pong.getValue("response"));

			// This second connection plays the CMS. It sends one start command line, which the
			// autoflushing writer sends at once, then waits up to 10 seconds for two requests.
			try (Socket cms = new Socket("127.0.0.1", vtps.getPort())) {
				new PrintWriter(cms.getOutputStream(), true).println("start 1 b7001 h7001");
				for (long deadline = System.currentTimeMillis() + 10000; engine.requests.size() < 2
						&& System.currentTimeMillis() < deadline; Thread.sleep(100)) {
				}
			}
			Set<String> progress = new HashSet<String>();
			// The progress reports carry no command, so Engine only acknowledges them; each must
			// carry UID 030103 and the job's house id.
			for (WorkflowMessage status : engine.requests) {
				assertEquals("030103", status.getMessageUID().getUID());
				assertEquals("h7001", status.getValue("houseMaterialId"));
				progress.add(status.getValue("percentComplete"));
			}
			// The reports are compared as a set, so their order and any repeats don't matter.
			assertEquals(new HashSet<String>(Arrays.asList("50", "100")), progress);
		} finally {
			vtps.close();
			ServiceRegistry.getDefault().unregister(engine);
		}
	}

	/**
	 * The work flow server's side of a create request: the template selector that the request
	 * names picks the template, and the request is acknowledged.
	 */
	private static class Engine implements ICommandExecutor, Service {
		/**
		 * Requests may be added while the test iterates over them; a copy-on-write list lets that
		 * iteration run without ConcurrentModificationException.
		 */
		final List<WorkflowMessage> requests = new CopyOnWriteArrayList<WorkflowMessage>();
		String selectionKey;

		public WorkflowMessage execute(WorkflowMessage message) {
			requests.add(message);
			// Messages with no command, such as the VTPS progress reports here, are only
			// acknowledged.
			if (message.getCommand() == null) {
				return new WorkflowMessage(message.getMessageUID(), WorkflowMessage.MessageType.ack);
			}
			try {
				// Uses the selector named by the command's selector parameter and keeps the key of
				// its first result; a failure is wrapped unchecked because execute declares no
				// checked exception.
				selectionKey = TemplateSelectorFactory.createInstance().getTemplateSelector(
						message.getCommand().getParameterValue("selector")).selectTemplates(message).get(0).getSelectionKey();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return new WorkflowMessage(message.getMessageUID(), WorkflowMessage.MessageType.ack);
		}

		public WorkflowMessage executeImmediate(WorkflowMessage message) {
			return execute(message);
		}

		public String getServiceName() {
			return "commandExecutor";
		}

		public void start() {
		}

		public void stop() {
		}
	}

	private static WorkflowMessage message(String uid) {
		return new WorkflowMessage(new MessageUIDImpl(uid), new MessageKeyImpl(1L));
	}

	/**
	 * One destination per send; the routing service returns the reply it received.
	 */
	private static WorkflowMessage send(WorkflowMessage message, IDestination destination) throws Exception {
		List<IDestination> destinations = new ArrayList<IDestination>();
		destinations.add(destination);
		return RoutingServiceFactory.newInstance().createRoutingService().send(message, destinations);
	}
}
