/*
 * Runs the servlet container's startup and shutdown work for the file service. On startup it logs
 * the product name and version, initialises the FTP configuration and then starts a JVM
 * thread-count monitor. On shutdown it stops that monitor.
 */
package com.sysavio.workflow.webservice.filesubsystem;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.mediakind.neptune.mbean.ThreadCountMonitor;
import com.sysavio.workflow.webservice.common.util.ftp.FTPConfigurationManager;
import com.sysavio.workflow.webservice.filesubsystem.util.VersionProvider;

import javax.management.JMException;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

public class LifeCycleListener implements ServletContextListener {

    private static final String PRODUCT_NAME = "FileManager";
    private static Logger logger = new TitleWoContextLogger(Logger.getLogger(LifeCycleListener.class));
    /**
     * Kept per listener instance, so the monitor started in contextInitialized is the same one
     * stopped in contextDestroyed.
     */
    private ThreadCountMonitor jvmThreadMonitor = new ThreadCountMonitor();

    @Override
    public void contextDestroyed(final ServletContextEvent event) {
        stopJvmThreadMonitor();
    }

    @Override
    public void contextInitialized(final ServletContextEvent event) {
        logProductInfo();
        FTPConfigurationManager.getInstance().init();
        startJvmThreadMonitor();
    }

    private void logProductInfo() {
        logger.info(
            "[software version] " + PRODUCT_NAME + " " + VersionProvider.getInstance().getVersion());
    }

    private void startJvmThreadMonitor() {
        // A JMException is logged and swallowed, so a monitor that fails to start does not abort
        // startup.
        try {
            jvmThreadMonitor.start();
        } catch (JMException e) {
            logger.error("fail to start the thread count monitor:", e);
        }
    }

    private void stopJvmThreadMonitor() {
        try {
            jvmThreadMonitor.stop();
        } catch (JMException e) {
            logger.error("fail to stop the thread count monitor:", e);
        }
    }
}
