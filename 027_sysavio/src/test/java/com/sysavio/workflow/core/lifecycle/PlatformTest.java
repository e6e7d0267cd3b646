package com.sysavio.workflow.core.lifecycle;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class PlatformTest {

	/**
	 * Starts the Platform as the boot listener does after the licence check, with the build's
	 * activator.xml, and stops it again.
	 */
	@Test
	public void startsTheActivatorsOfTheBuild() {
		Platform platform = Platform.getPlatform();
		platform.start();
		try {
			assertNotNull(platform.getPluginManager());
		} finally {
			platform.stop();
		}
	}
}
