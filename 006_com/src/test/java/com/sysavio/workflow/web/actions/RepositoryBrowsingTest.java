package com.sysavio.workflow.web.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtario.ConsoleDriver;
import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.sanmanager.SANManagement;
import com.sysavio.workflow.sanmanager.entities.SANDrive;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.solmevio.TreeData;
import org.solmevio.TreeNode;

/**
 * The repository browser, through struts-config.xml, on the SAN manager that its activator starts
 * from the product folder's settings: the content repository lists the SAN drives.
 */
public class RepositoryBrowsingTest {

	private static final String ACTIVATORS = "<activators>"
			+ "<activator bundle='com.sysavio.workflow.dao' class='com.sysavio.workflow.dao.Activator'/>"
			+ "<activator bundle='com.sysavio.workflow.util.io' class='com.sysavio.workflow.util.io.Activator'/>"
			+ "</activators>";

	private static final Principal operator = () -> "operator";
	private static File activators;
	private static ConsoleDriver console;

	@BeforeClass
	public static void startBrowser() throws Exception {
		activators = File.createTempFile("activator", ".xml");
		Files.write(activators.toPath(), ACTIVATORS.getBytes("UTF-8"));
		Platform.getPlatform().start(activators.getPath());
		console = new ConsoleDriver();
	}

	@AfterClass
	public static void stopBrowser() throws Exception {
		Platform.getPlatform().stop(activators.getPath());
	}

	@Test
	public void listsTheDrives() throws Exception {
		Path drive = Files.createTempDirectory("drive");
		SANManagement sanManager = ServiceRegistry.getDefault().lookup(SANManagement.class);
		SANDrive san = new SANDrive();
		san.setName("Drive " + drive.getFileName());
		san.setPath(drive.toString());
		san.setCapacity(1L << 30);
		sanManager.persistSANDrive(san);
		try {
			ConsoleDriver.Result repository = console.request(operator, "/repositoryBrowsing.do", "method", "getRepository");
			assertEquals("/pages/repositoryBrowsing.jsp", repository.forward);
			TreeNode root = ((TreeData) console.session.get("data")).getRoot();
			assertEquals("Content Repository", root.getId());
			List<String> drives = new ArrayList<String>();
			for (TreeNode child : root.getChildren()) {
				drives.add(child.getId());
			}
			assertTrue(drives.toString(), drives.contains(drive.toString()));
		} finally {
			sanManager.deleteSANDrive(new String[] { String.valueOf(san.getId()) });
		}
	}
}
