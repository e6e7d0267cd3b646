package com.sysavio.workflow.core.lifecycle;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.sysavio.workflow.adaptor.IAdaptorService;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.driver.service.IAuthorizationManager;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.monitor.event.IEventHandlerRegistry;
import com.sysavio.workflow.resourcemanager.ResourceManagement;

import java.io.FileNotFoundException;

import org.junit.Test;

public class PlatformTest {

	/**
	 * Starts the Platform as the boot listener does after the licence check, with the build's
	 * activator.xml. The database, cluster and adaptor activators start; the resource activator
	 * reads the licence's resource limits and, as no licence file ships, stops the start there, so
	 * the activators after it do not start. Stopping releases what started.
	 */
	@Test
	public void startsTheActivatorsOfTheBuildUpToTheLicensedResources() {
		Platform platform = Platform.getPlatform();
		ServiceRegistry registry = ServiceRegistry.getDefault();
		try {
			platform.start();
			fail("the resource activator started without a licence");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("com.sysavio.workflow.util.resource"));
			Throwable missing = cause(e, FileNotFoundException.class);
			assertNotNull(missing);
			assertTrue(missing.getMessage(), missing.getMessage().contains("licensekey.lic"));
			assertNotNull(platform.getPluginManager());
			assertNotNull(HibernateUtil.getSessionFactory());
			assertNotNull(registry.lookup(IClusterService.class));
			assertNotNull(registry.lookup(IEventHandlerRegistry.class));
			assertNotNull(registry.lookup(IAdaptorService.class));
			assertNotNull(registry.lookup(IAuthorizationManager.class));
			assertNull(registry.lookup(ResourceManagement.class));
			assertNull(registry.lookup(IProcessManagerService.class));
		} finally {
			platform.stop();
		}
		assertNull(HibernateUtil.getSessionFactory());
		assertNull(registry.lookup(IClusterService.class));
	}

	private static Throwable cause(Throwable t, Class<? extends Throwable> type) {
		for (Throwable cause = t; cause != null; cause = cause.getCause()) {
			if (type.isInstance(cause)) {
				return cause;
			}
		}
		return null;
	}
}
