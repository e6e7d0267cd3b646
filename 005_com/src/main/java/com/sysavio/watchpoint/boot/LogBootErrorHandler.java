/*
 * Receives Java Plugin Framework boot errors and logs each one at warn level under one shared
 * prefix. It neither stops nor alters the boot itself, and the report-based variant logs only the
 * message text.
 */
package com.sysavio.watchpoint.boot;

import org.apache.log4j.Logger;
import org.java.plugin.boot.BootErrorHandler;
import org.java.plugin.registry.IntegrityCheckReport;

public class LogBootErrorHandler implements BootErrorHandler
{

	private static final Logger logger = Logger.getLogger(LogBootErrorHandler.class);

	/*
	 * (non-Javadoc)
	 * @see org.java.plugin.boot.BootErrorHandler#handleError(java.lang.String, java.lang.Exception)
	 */
	public boolean handleError(String messageData, Exception exceptionData)
	{
		logger.warn("Error with the Plugin Framework booting: " + messageData, exceptionData);

		// Returning true tells the framework to ignore the error and carry on booting once it has
		// been logged.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see org.java.plugin.boot.BootErrorHandler#handleError(java.lang.String, org.java.plugin.registry.IntegrityCheckReport)
	 */
	public boolean handleError(String messageData, IntegrityCheckReport integrityCheckReportData)
	{
		// The integrity report itself is not written out, so its details never reach the log.
		logger.warn("Error with the Plugin Framework booting: " + messageData);

		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see org.java.plugin.boot.BootErrorHandler#handleFatalError(java.lang.String)
	 */
	public void handleFatalError(String messageData)
	{
		// Fatal errors are logged at the same warn level as ordinary ones, and no further action
		// is taken here.
		logger.warn("Error with the Plugin Framework booting: " + messageData);
	}

	/*
	 * (non-Javadoc)
	 * @see org.java.plugin.boot.BootErrorHandler#handleFatalError(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void handleFatalError(String messageData, Throwable exceptionData)
	{
		logger.warn("Error with the Plugin Framework booting: " + messageData, exceptionData);
	}

}
