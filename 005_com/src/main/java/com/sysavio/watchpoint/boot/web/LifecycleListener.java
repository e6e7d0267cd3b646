/*
 * Ties the platform to the web application's lifecycle: context start boots it from the default
 * activator configuration and context shutdown stops it. When the license manager reports an
 * invalid expiration date, startup is skipped, yet shutdown still calls stop.
 */
package com.sysavio.watchpoint.boot.web;

import com.sysavio.watchpoint.boot.Platform;
import com.sysavio.workflow.core.licensing.LicenseManager;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class LifecycleListener implements ServletContextListener
{
	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
	 */
	public void contextDestroyed(ServletContextEvent e)
	{
		// Shut down WatchPoint
		Platform.getPlatform().stop();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
	 */
	public void contextInitialized(ServletContextEvent e)
	{
        LicenseManager licenseManager = LicenseManager.getInstance();
		if (!licenseManager.isExpirationDateValid())
		{
			// Returns without logging or throwing, so context initialization completes but no
			// activator is started.
			return;
		}

		// Start WatchPoint
		Platform.getPlatform().start();
	}
}
