/*
 * Reports plugin framework boot errors by logging each one at error level with a shared prefix,
 * never rethrowing. Both handleError overloads return true, and both handleFatalError overloads
 * return nothing.
 */
package com.sysavio.workflow.pluginmanager;

import org.apache.log4j.Logger;
import org.java.plugin.boot.BootErrorHandler;
import org.java.plugin.registry.IntegrityCheckReport;

/**
 * Handles the error handling for the framework.
 *
 */
public class LogBootErrorHandler implements BootErrorHandler
{
	/** throw logger messages to the class value logger */
	private static final Logger logger = Logger.getLogger(LogBootErrorHandler.class);

	/**
	 * @see org.java.plugin.boot.BootErrorHandler#handleError(java.lang.String,
	 *      java.lang.Exception)
	 */
	public boolean handleError(final String msg, final Exception ex)
	{
		logger.error("Error with the Plugin Framework booting: " + msg, ex);
		// Returns true for every error, whatever the message or exception.
		return true;
	}

	/**
	 * @see org.java.plugin.boot.BootErrorHandler#handleError(java.lang.String,
	 *      org.java.plugin.registry.IntegrityCheckReport)
	 */
	public boolean handleError(final String msg, final IntegrityCheckReport report)
	{
		// Only the message is logged; the integrity report's contents are never written out.
		logger.error("Error with the Plugin Framework booting: " + msg);
		return true;
	}

	/**
	 * @see org.java.plugin.boot.BootErrorHandler#handleFatalError(java.lang.String)
	 */
	public void handleFatalError(final String msg)
	{
		// Logs without a stack trace because no throwable is supplied, and the method stops
		// nothing itself.
		logger.error("Error with the Plugin Framework booting: " + msg);

	}

	/**
	 * @see org.java.plugin.boot.BootErrorHandler#handleFatalError(java.lang.String,
	 *      java.lang.Throwable)
	 */
	public void handleFatalError(final String msg, final Throwable throwable)
	{
		// Passes the throwable to the logger so its stack trace is recorded with the message.
		logger.error("Error with the Plugin Framework booting: " + msg, throwable);
	}
}
