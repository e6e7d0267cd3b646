/*
 * Integration test that starts an Axis2 HTTP server on a free port from the web application's
 * WEB-INF and points SANManager.ServiceURL at it. Only then does it boot the Platform with the
 * dao, adaptor and util.io activators, so the SAN manager can use that URL. The test makes a temp
 * folder holding one subfolder and one file and registers it as a SAN drive. Console requests then
 * check that the tree lists the drive, that selecting it lists its file and adds its folder as a
 * child, and that expanding a path not in the tree still forwards to the page.
 */
package com.sysavio.workflow.web.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtario.ConsoleDriver;
import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.sanmanager.SANManagement;
import com.sysavio.workflow.sanmanager.entities.SANDrive;
import com.sysavio.workflow.util.ApplicationProperties;
import com.sysavio.workflow.web.formbeans.RepositoryFile;
import com.sysavio.workflow.web.formbeans.RepositoryForm;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.transport.http.SimpleHTTPServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.webtree.TreeData;
import org.webtree.TreeNode;
import org.webtree.TreeView;

/**
 * The repository browser, through struts-config.xml, on the SAN manager that its activator starts
 * from the product folder's settings: the content repository lists the SAN drives, and a drive
 * opened shows its folders and files, which the SAN manager lists through the file subsystem
 * plug-in and the file subsystem web service as the web application deploys it.
 */
public class RepositoryBrowsingTest {

	private static final String ACTIVATORS = "<activators>"
			+ "<activator bundle='com.sysavio.workflow.dao' class='com.sysavio.workflow.dao.Activator'/>"
			+ "<activator bundle='com.sysavio.workflow.adaptor' class='com.sysavio.workflow.adaptor.boot.Activator'/>"
			+ "<activator bundle='com.sysavio.workflow.util.io' class='com.sysavio.workflow.util.io.Activator'/>"
			+ "</activators>";

	private static final Principal operator = () -> "operator";
	private static File activators;
	private static ConsoleDriver console;
	private static ConfigurationContext axis;
	private static SimpleHTTPServer services;

	@BeforeClass
	public static void startBrowser() throws Exception {
		// basedir falls back to the working directory when the build does not set it.
		axis = ConfigurationContextFactory.createConfigurationContextFromFileSystem(
				new File(System.getProperty("basedir", "."), "src/main/webapp/WEB-INF").getPath(), null);
		int port;
		// Binding port 0 lets the system pick a free port; the socket is closed so the Axis2
		// server can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		services = new SimpleHTTPServer(axis, port);
		services.start();
		// Set before Platform.start, so the URL is already in the properties when the activators
		// run.
		ApplicationProperties.getInstance().setProperty("SANManager.ServiceURL",
				"http://127.0.0.1:" + port + "/axis2/services/FileSubsystemWebservice");
		activators = File.createTempFile("activator", ".xml");
		Files.write(activators.toPath(), ACTIVATORS.getBytes("UTF-8"));
		Platform.getPlatform().start(activators.getPath());
		console = new ConsoleDriver();
	}

	@AfterClass
	public static void stopBrowser() throws Exception {
		// Shutdown runs in the reverse order of startup.
		Platform.getPlatform().stop(activators.getPath());
		services.stop();
		axis.terminate();
	}

	@Test
	public void listsTheDrivesAndOpensOne() throws Exception {
		// The drive holds exactly one subfolder and one file, so the file list must be only a.txt
		// and the folder list only sub.
		Path drive = Files.createTempDirectory("drive");
		Files.createDirectory(drive.resolve("sub"));
		Files.write(drive.resolve("a.txt"), "a".getBytes("UTF-8"));
		SANManagement sanManager = ServiceRegistry.getDefault().lookup(SANManagement.class);
		SANDrive san = new SANDrive();
		san.setName("Drive " + drive.getFileName());
		san.setPath(drive.toString());
		// 1L << 30 is 1,073,741,824 bytes, one GiB.
		san.setCapacity(1L << 30);
		sanManager.persistSANDrive(san);
		try {
			ConsoleDriver.Result repository = console.request(operator, "/repositoryBrowsing.do", "method", "getRepository");
			assertEquals("/pages/repositoryBrowsing.jsp", repository.forward);
			// The action keeps the tree in the session under "data", not in the request. The
			// root's children have ids equal to drive paths.
			TreeNode root = ((TreeData) console.session.get("data")).getRoot();
			assertEquals("Content Repository", root.getId());
			List<String> drives = new ArrayList<String>();
			for (TreeNode child : root.getChildren()) {
				drives.add(child.getId());
			}
			// Other drives may also be registered, so only containment is checked; the failure
			// message shows the ids that were found.
			assertTrue(drives.toString(), drives.contains(drive.toString()));

			// The page's tree tag keeps the tree's view state in the session when it shows the tree.
			console.session.put("view", new TreeView());
			// The select parameter carries the drive path, which is the drive node's id.
			ConsoleDriver.Result opened = console.request(operator, "/repositoryBrowsing.do", "method", "getRepository",
					"select", drive.toString());
			List<String> files = new ArrayList<String>();
			for (RepositoryFile file : ((RepositoryForm) opened.attributes.get("repositoryForm")).getFiles()) {
				files.add(file.getName());
			}
			assertEquals(Arrays.asList("a.txt"), files);
			// The drive node is taken at the index it had in the first listing, so this relies on
			// the children keeping their order between requests.
			TreeNode[] folders = ((TreeData) console.session.get("data")).getRoot().getChildren()[drives.indexOf(drive.toString())]
					.getChildren();
			assertEquals(1, folders.length);
			assertEquals(drive.resolve("sub").toString(), folders[0].getId());

			// a folder no longer in the tree, as from a page left open, still shows the page
			ConsoleDriver.Result stale = console.request(operator, "/repositoryBrowsing.do", "method", "getRepository",
					"expand", drive.resolve("gone").toString());
			assertEquals("/pages/repositoryBrowsing.jsp", stale.forward);
		} finally {
			// Deleted in finally so that a failed assertion does not leave the drive registered.
			// deleteSANDrive takes the ids as strings.
			sanManager.deleteSANDrive(new String[] { String.valueOf(san.getId()) });
		}
	}
}
