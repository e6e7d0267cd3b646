/*
 * Wires the watch folder monitor to the application settings. start builds a configuration file
 * path from two ApplicationProperties entries, hands it to the WatchFolderManager singleton, then
 * initializes that singleton, and stop shuts the same singleton down. Any exception raised during
 * start is rethrown as an InitializationError.
 */
package com.sysavio.workflow.util.boot;

import com.sysavio.watchpoint.watchfolder.core.WatchFolderManager;
import com.sysavio.workflow.util.ApplicationProperties;
import com.sysavio.workflow.util.InitializationError;

import java.io.File;

/**
 * Configures and initializes the watch folder monitor on start and shuts it down on stop.
 * @see com.sysavio.workflow.util.ApplicationProperties 
 */

public class Activator
{
     
          
	
	public void start()
    {
        try
        {
        	
        	  
        	WatchFolderManager   monitor       = WatchFolderManager.getInstance();
            ApplicationProperties props        = ApplicationProperties.getInstance();
            // Joins the configuration directory and the monitor file name with the platform
            // separator, e.g. "/opt/app/conf" and "monitor.xml" give "/opt/app/conf/monitor.xml".
            String               monitorCfg    = props.getProperty("WorkflowApp.ConfigPath")+File.separator+props.getProperty("monitor.config");
            
            monitor.setConfiguration(monitorCfg);
            
            // Runs only after the path has been set on the monitor.
            monitor.initialize();
        }
        catch (Exception e)
        {
            throw new InitializationError("Error while initializing the Workflow Application", e);
        }
        
         
        
        
    }

    public void stop()
    {
    	WatchFolderManager.getInstance().shutdown();
    }
	
}
