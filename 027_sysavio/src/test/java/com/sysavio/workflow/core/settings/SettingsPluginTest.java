package com.sysavio.workflow.core.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.driver.boot.EngineDriverProperties;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.sso.SsoProvider;

/**
 * The settings plug-in's provider keeps the engine's setting groups in the platform's settings service: the
 * driver's properties, saved through it, are read back from the service and not from a file; saved while
 * isDriverHalted is unset, it stays unset.
 */
public class SettingsPluginTest {

	private static SsoProvider platformHost;
	private static File activators;

	@BeforeClass
	public static void start() throws Exception {
		platformHost = new SsoProvider(0);
		platformHost.start();
		System.setProperty("neptune_base_url", platformHost.getAddress());
		activators = File.createTempFile("activator", ".xml");
		Files.write(activators.toPath(), "<activators/>".getBytes("UTF-8"));
		Platform.getPlatform().start(activators.getPath());
	}

	@AfterClass
	public static void stop() throws Exception {
		Platform.getPlatform().stop(activators.getPath());
		System.clearProperty("neptune_base_url");
		platformHost.stop();
	}

	@Test
	public void driverPropertiesSavedThroughThePluginAreReadBack() throws Exception {
		new EngineDriverProperties().store();
		EngineDriverProperties properties = new EngineDriverProperties();
		assertNull(properties.getProperty("isDriverHalted"));
		properties.setProperty("isDriverHalted", "true");
		properties.store();

		EngineDriverProperties read = new EngineDriverProperties();
		assertEquals("true", read.getProperty("isDriverHalted"));
		assertNull(read.getProperty("driver.properties.file"));
	}
}
