/*
 * Integration test that boots the Platform from a temporary activator file listing the dao,
 * monitor and util.io bundles, then sends two console requests as "operator". It persists a SAN
 * drive with a timestamped name and checks that the storage list page shows it and can be
 * serialized. It then checks that the response-time report forwards to its page with a non-null
 * stats list.
 */
package com.sysavio.workflow.web.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evtario.ConsoleDriver;
import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.sanmanager.SANManagement;
import com.sysavio.workflow.sanmanager.entities.SANDrive;
import com.sysavio.workflow.web.formbeans.ResponseTimeForm;
import com.sysavio.workflow.web.util.ListPage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.security.Principal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The monitoring menu's storage list and response-time report, request by request through
 * struts-config.xml, on the database, monitor and SAN manager activators that the Platform starts.
 */
public class MonitoringConsoleTest {

	/**
	 * Written to a temp file at startup because Platform.start takes a path; the same path is
	 * passed to stop.
	 */
	private static final String ACTIVATORS = "<activators>"
			+ "<activator bundle='com.sysavio.workflow.dao' class='com.sysavio.workflow.dao.Activator'/>"
			+ "<activator bundle='com.sysavio.workflow.monitor' class='com.sysavio.workflow.monitor.Activator'/>"
			+ "<activator bundle='com.sysavio.workflow.util.io' class='com.sysavio.workflow.util.io.Activator'/>"
			+ "</activators>";

	private static File activators;
	private static ConsoleDriver console;
	private static final Principal operator = () -> "operator";

	@BeforeClass
	public static void startConsole() throws Exception {
		activators = File.createTempFile("activator", ".xml");
		Files.write(activators.toPath(), ACTIVATORS.getBytes("UTF-8"));
		Platform.getPlatform().start(activators.getPath());
		console = new ConsoleDriver();
	}

	@AfterClass
	public static void stopConsole() throws Exception {
		Platform.getPlatform().stop(activators.getPath());
	}

	@Test
	public void listsTheStorageAndTheResponseTimes() throws Exception {
		SANDrive drive = new SANDrive();
		// The timestamp makes the name unique across runs against the same database, so the match
		// below finds this drive.
		drive.setName("media-" + System.currentTimeMillis());
		drive.setPath(System.getProperty("java.io.tmpdir"));
		ServiceRegistry.getDefault().lookup(SANManagement.class).persistSANDrive(drive);

		ConsoleDriver.Result storage = console.request(operator, "/listStorage.do");
		assertEquals("/pages/listStorage.jsp", storage.forward);
		boolean listed = false;
		for (Object shown : ((ListPage) storage.attributes.get("listPage")).getPageData())
			listed |= ((SANDrive) shown).getName().equals(drive.getName());
		assertEquals(true, listed);
		// The page is Serializable, so it may be kept in a persisted or replicated session.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(storage.attributes.get("listPage"));

		// Here the method name travels in the query string rather than as a parameter pair.
		ConsoleDriver.Result times = console.request(operator, "/responsetime.do?method=getResponseTimes");
		assertEquals("/pages/responseTime.jsp", times.forward);
		assertNotNull(((ResponseTimeForm) times.attributes.get("responseTimeForm")).getResponseStats());
	}
}
