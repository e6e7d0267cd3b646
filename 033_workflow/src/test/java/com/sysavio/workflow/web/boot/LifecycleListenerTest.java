/*
 * Starts the boot listener with a servlet context that answers every call with null. It checks
 * that the Platform gets no plug-in manager.
 */
package com.sysavio.workflow.web.boot;

import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.Test;

import com.sysavio.workflow.core.lifecycle.Platform;

public class LifecycleListenerTest {

	/**
	 * No licence ships with the program: the listener must stop before the Platform.
	 */
	@Test
	public void withoutLicenceThePlatformIsNotStarted() {
		// Every context call, including init parameter lookups, returns null.
		ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ServletContext.class }, (proxy, method, args) -> null);
		new LifecycleListener().contextInitialized(new ServletContextEvent(context));
		// A null plug-in manager shows the Platform was never started.
		assertNull(Platform.getPlatform().getPluginManager());
	}
}
