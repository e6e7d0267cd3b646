package com.sysavio.workflow.util;

import com.evtario.user.UserManager;
import com.sysavio.watchpoint.watchfolder.core.WatchFolderManager;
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

import java.io.File;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

/**
 * Class to be used to deal with web application start up and cleanup before shutdown.
 */
public class LifecycleListener implements ServletContextListener
{
    /**
     * Logger for this class.
     */
    private static final Logger logger = Logger.getLogger(LifecycleListener.class);

    /**
     * Method to be called when the web application server is starting.
     *
     * @param event
     *            The servlet context event object.
     */
    public void contextInitialized(ServletContextEvent event)
    {
        logger.info("Initializing web application...");

        //If the license is invalid, we will not allow the application to start
        if(!LicenseManager.getInstance().isExpirationDateValid()) {
        	return;
        }
        
        try
        {            
            // init the Hibernate Context
            HibernateContext.getContext().initializeContext();

            // initialize watch point plugin manager
            WatchPointPluginManager.getInstance().initialize();
            
            //Performs the initialization of the workflow log manager.
            WorkflowLogManager.getInstance().initialize();

            //Start up the message queue service
            MessageQueueService.getService().start();
            
            // initialize engine driver
            IEngineDriver driver = EngineDriver.getInstance();
            driver.init();

            // init authorization manager
            AuthorizationManager.getInstance().init();

            // init message registry
            MessageRegistry.getInstance().initialize();
            
            // init adaptor manager
            AdaptorManager.getInstance().initialize();

            //Performs the initialization of User Manager.
            UserManager.getInstance().init();		

            //Performs the initialization steps for a new resource manager subsystem.
            ResourceManager.getInstance().initialize();
            
          //Performs the initialization steps for a new SAN manager subsystem.
            SANManager.getInstance().initialize();
            
            //Performs the initialization steps for the alert system health manager.
            AlertSystemHealthManager.getInstance().initialize();

            driver.postInit();
            
            //Initializes the watch folder manager.
            WatchFolderManager monitor = WatchFolderManager.getInstance(); 
            ApplicationProperties props = ApplicationProperties.getInstance();
            monitor.setConfiguration(props.getProperty("WorkflowApp.ConfigPath") + File.separator + props.getProperty("monitor.config"));
            monitor.initialize();

        }
        catch (Exception ex)
        {
           String msg = "Error while initializing the Workflow Application: " + ex.getMessage();
           logger.error(msg, ex);
           throw new InitializationError(msg, ex);
        }
    }

    /**
     * Method to be called when the web application is being shutdown.
     *
     * @param event
     *            The servlet context event object.
     */
    public void contextDestroyed(ServletContextEvent event)
    {
    	//Stop the watchfolder functionality
    	WatchFolderManager.getInstance().shutdown();
        
        // Stop the alarms and alerts subsystem
        try
        {
            AlertSystemHealthManager.getInstance().shutdown();
        }
        catch (Exception ex1)
        {
            logger.error("Error while shutting down the Alert System Health Manager.", ex1);
        }

		// Stop the SAN subsystem
        try
        {
            SANManager.getInstance().shutdown();
        }
        catch (Exception ex1)
        {
            logger.error("Error while shutting down the SAN Manager.", ex1);
        }
		
		// Stop the resource manager subsystem
        try
        {
            ResourceManager.getInstance().shutdown();
        }
        catch (Exception ex1)
        {
            logger.error("Error while shutting down the Resource Manager.", ex1);
        }

        // Stop the adaptors
        try
        {
            AdaptorManager.getInstance().destroy();
        }
        catch (Exception ex1)
        {
            logger.error("Error while shutting down the Adaptor Manager.", ex1);
        }
		
        // Stop message registry
        try
        {
            MessageRegistry.getInstance().destroy();
        }
        catch (Exception ex1)
        {
            logger.error("Error while shutting down the Message Registry.", ex1);
        }
		
		// Stop the authorization manager
        try
        {
            AuthorizationManager.getInstance().destroy();
        }
        catch (Exception ex1)
        {
            logger.error("Error while shutting down the Authorization Manager.", ex1);
        }
		
		//Shut down the message queue service
        try
        {
            MessageQueueService.getService().stop();
        }
        catch (Exception ex1)
        {
            logger.error("Error while stopping the Message Queue Service.", ex1);
        }
		
		// Stop engine driver
        try
        {
            EngineDriver.getInstance().destroy();
        }
        catch (Exception ex1)
        {
            logger.error("Error while shutting down the Engine Driver.", ex1);
        }

        try
        {
            WorkflowLogManager.getInstance().destroy();
        }
        catch (Exception ex1)
        {
            logger.error("Error while shutting down the message logger.", ex1);
        }

		// Stop the plugin manager
        try
        {
            WatchPointPluginManager.getInstance().shutdown();
        }
        catch (Exception ex1)
        {
            logger.error("Error while shutting down the Plugin Manager.", ex1);
        }

		// Stop the Hibernate context
        try
        {
            HibernateContext.getContext().closeContext();
        }
        catch (Exception ex1)
        {
            logger.error("Error while shutting down the Hibernate Context.", ex1);
        }

        logger.info("Web application destroyed");
    }
}
