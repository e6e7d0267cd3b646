package com.sysavio.workflow;

import com.sysavio.workflow.util.LifecycleListener;

import javax.servlet.ServletContextListener;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator that reuses the servlet lifecycle listener to start and stop the workflow
 * system.
 */
public class Activator implements BundleActivator {

	private ServletContextListener listener = new LifecycleListener();
	
	public void start(BundleContext context) throws Exception {
		System.out.println("Starting WatchPoint Workflow System");
		try {
			// Passes null because a bundle has no servlet context, and any failure is printed and
			// then reported to the framework so the bundle does not start.
			listener.contextInitialized(null);
		} catch (Throwable t) {
			System.out.println(t);
			throw new Exception("Workflow system failed to start", t);
		}
	}

	public void stop(BundleContext context) throws Exception {
		listener.contextDestroyed(null);
		System.out.println("Stopped");
	}

}
