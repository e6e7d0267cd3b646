/*
 * Starts the workflow application's services when the servlet context is initialized and stops
 * them when it is destroyed. Startup runs only if the license expiration check passes. It then
 * initializes the persistence context, plugin, log, engine, authorization, messaging, adaptor,
 * user, resource, SAN and health-alert services in a fixed order, with the engine's postInit, the
 * queue start and resource post-initialization last. Shutdown visits the services roughly in
 * reverse and isolates each step so that one failure does not skip the rest.
 */
package com.sysavio.workflow.util;

import com.evtario.user.UserManager;
import com.sysavio.workflow.adaptor.AdaptorManager;
import com.sysavio.workflow.auth.AuthorizationManager;
import com.sysavio.workflow.core.licensing.LicenseManager;
import com.sysavio.workflow.dao.HibernateContext;
import com.sysavio.workflow.driver.EngineDriver;
import com.sysavio.workflow.driver.IEngineDriver;
import com.sysavio.workflow.log.WorkflowLogManager;
import com.sysavio.workflow.message.MessageRegistry;
import com.sysavio.workflow.message.queue.MessageQueueService;
import com.sysavio.workflow.monitor.AlertSystemHealthManager;
import com.sysavio.workflow.pluginmanager.WatchPointPluginManager;
import com.sysavio.workflow.resourcemanager.ResourceManager;
import com.sysavio.workflow.sanmanager.SANManager;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

public class LifecycleListener implements ServletContextListener {

    private static final Logger logger = Logger.getLogger(LifecycleListener.class);

    public LifecycleListener() {
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        logger.info("Initializing web application...");
        // A failed license check returns quietly, so no service is started and nothing is thrown,
        // yet contextDestroyed will still call each shutdown later.
        if (!LicenseManager.getInstance().isExpirationDateValid()) {
            return;
        }
        try {
            // Steps run strictly in sequence, and the first exception stops the chain and leaves
            // every later service uninitialized.
            HibernateContext.getContext().initializeContext();
            WatchPointPluginManager.getInstance().initialize();
            WorkflowLogManager.getInstance().initialize();
            // The driver reference is kept so the same instance receives postInit after the other
            // managers are up.
            IEngineDriver driver = EngineDriver.getInstance();
            driver.init();
            AuthorizationManager.getInstance().init();
            MessageRegistry.getInstance().initialize();
            AdaptorManager.getInstance().initialize();
            UserManager.getInstance().init();
            ResourceManager.getInstance().initialize();
            SANManager.getInstance().initialize();
            AlertSystemHealthManager.getInstance().initialize();
            // postInit, the queue start and resource post-initialization run only after every
            // manager above has returned.
            driver.postInit();
            MessageQueueService.getService().start();
            ResourceManager.getInstance().postInitialize();
        } catch (Exception ex) {
            String msg = "Error while initializing the Workflow Application: " + ex.getMessage();
            logger.error(msg, ex);
            // Any checked or runtime exception is wrapped and rethrown, and services that were
            // already started are not shut down here.
            throw new InitializationError(msg, ex);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        // Each shutdown step has its own try/catch, so a failure is logged and the remaining
        // services are still stopped.
        try {
            // Health alerts and SAN stop first, ahead of the resource, adaptor, registry and
            // authorization managers.
            AlertSystemHealthManager.getInstance().shutdown();
        } catch (Exception ex) {
            logger.error("Error while shutting down the Alert System Health Manager.", ex);
        }
        try {
            SANManager.getInstance().shutdown();
        } catch (Exception ex) {
            logger.error("Error while shutting down the SAN Manager.", ex);
        }
        try {
            ResourceManager.getInstance().shutdown();
        } catch (Exception ex) {
            logger.error("Error while shutting down the Resource Manager.", ex);
        }
        try {
            AdaptorManager.getInstance().destroy();
        } catch (Exception ex) {
            logger.error("Error while shutting down the Adaptor Manager.", ex);
        }
        try {
            MessageRegistry.getInstance().destroy();
        } catch (Exception ex) {
            logger.error("Error while shutting down the Message Registry.", ex);
        }

        try {
            AuthorizationManager.getInstance().destroy();
        } catch (Exception ex) {
            logger.error("Error while shutting down the Authorization Manager.", ex);
        }

        // Like the other steps, an exception from stop is logged and the shutdowns below still
        // run.
        try {
            MessageQueueService.getService().stop();
        } catch (Exception ex) {
            logger.error("Error while stopping the Message Queue Service.", ex);
        }

        try {
            // The engine driver stops after the queue service, reversing startup where postInit
            // came before the queue start.
            EngineDriver.getInstance().destroy();
        } catch (Exception ex) {
            logger.error("Error while shutting down the Engine Driver.", ex);
        }
        try {
            WorkflowLogManager.getInstance().destroy();
        } catch (Exception ex) {
            logger.error("Error while shutting down the message logger.", ex);
        }
        try {
            WatchPointPluginManager.getInstance().shutdown();
        } catch (Exception ex) {
            logger.error("Error while shutting down the Plugin Manager.", ex);
        }
        try {
            // The persistence context closes last, mirroring its place as the first service
            // initialized.
            HibernateContext.getContext().closeContext();
        } catch (Exception ex) {
            logger.error("Error while shutting down the Hibernate Context.", ex);
        }
        // Logged even when some steps failed, because every failure is caught above.
        logger.info("Web application destroyed");
    }
}
