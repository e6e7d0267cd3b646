/*
 * Serves as both the application plugin and the application it creates. initApplication hands back
 * this same instance, and the start, stop and startApplication hooks are empty, so booting through
 * it runs no work of its own.
 */
package com.sysavio.workflow.pluginmanager;

import org.java.plugin.boot.Application;
import org.java.plugin.boot.ApplicationPlugin;
import org.java.plugin.util.ExtendedProperties;

/**
 * Application plugin used to initialize the Plugin Framework service.
 *
 */
public final class WatchPointPlugin extends ApplicationPlugin implements Application
{
	/**
	 * @see org.java.plugin.boot.ApplicationPlugin#doStart()
	 */
	@Override
	protected void doStart() throws Exception
	{
	}

	/**
	 * @see org.java.plugin.boot.ApplicationPlugin#doStop()
	 */
	@Override
	protected void doStop() throws Exception
	{
	}

	/**
	 * @see org.java.plugin.boot.ApplicationPlugin#initApplication(org.java.plugin.util.ExtendedProperties,
	 *      java.lang.String[])
	 */
	protected Application initApplication(final ExtendedProperties config, final String[] args)
			throws Exception
	{
		// Returning this makes the plugin its own Application, so the framework's Application
		// callbacks land on this object; config and args are ignored.
		return this;
	}

	/**
	 * @see org.java.plugin.boot.Application#startApplication()
	 */
	public void startApplication() throws Exception
	{
	}
}
