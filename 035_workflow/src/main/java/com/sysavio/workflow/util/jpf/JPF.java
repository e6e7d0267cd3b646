/*
 * Starts the Java Plugin Framework over the plugins folder under the product directory named by a
 * system property, and shuts it down again. start copies the system properties and points the
 * plugin repository setting at that folder. It then builds a manager from those properties and
 * publishes every plugin location a default collector finds. Finally it checks registry integrity
 * and logs the error items. Any failure while collecting, publishing or checking is rethrown as a
 * RuntimeException. The manager that start returns is the one to pass to stop.
 */
package com.sysavio.workflow.util.jpf;

import java.io.File;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.java.plugin.ObjectFactory;
import org.java.plugin.PluginManager;
import org.java.plugin.boot.DefaultPluginsCollector;
import org.java.plugin.boot.PluginsCollector;
import org.java.plugin.registry.IntegrityCheckReport;
import org.java.plugin.util.ExtendedProperties;

/**
 * Starts and stops the Java Plugin Framework 
 * 
 */
public class JPF {
    private static final String PRODUCT_DIR = "com.sysavio.cms.product.dir";
    private static final String PLUGINS_DIR = "workflow" + File.separator + "plugins";
    private static final String JPF_PLUGIN_REPOSITORY_PROPERTY = "org.java.plugin.boot.pluginsRepositories";
    private static final Logger LOGGER = Logger.getLogger(JPF.class);
    
    /**
     * Start the JPF and load all plugins under the workflow/plugins folder of the product directory.
     * 
     * @return PluginManager plugin manager.
     */
    public static PluginManager start() {
        LOGGER.debug("Initializing the Java Plugin Framework...");
        ExtendedProperties properties = new ExtendedProperties(System.getProperties());
        String dir = System.getProperty(PRODUCT_DIR);
        
        // If the product directory property is unset, dir is null and the repository path begins
        // with the text "null".
        properties.setProperty(JPF_PLUGIN_REPOSITORY_PROPERTY, dir + File.separator + PLUGINS_DIR); 
        
        PluginManager pluginmanager = ObjectFactory.newInstance(properties).createManager();
        PluginsCollector collector = new DefaultPluginsCollector();
        
        try {
            collector.configure(properties);
            
            Collection<PluginManager.PluginLocation> pluginLocations = collector.collectPluginLocations();
            // publish the plugins
            pluginmanager.publishPlugins(pluginLocations.toArray(new PluginManager.PluginLocation[pluginLocations.size()]));
            // report the state of plugins
            IntegrityCheckReport report = pluginmanager.getRegistry().checkIntegrity(pluginmanager.getPathResolver(), true);
            // Only ERROR items are logged, at debug level, so integrity problems never keep start
            // from returning the manager.
            for (org.java.plugin.registry.IntegrityCheckReport.ReportItem item : report.getItems()) {
                if (item.getSeverity() == IntegrityCheckReport.Severity.ERROR) {
                    LOGGER.debug(item.getMessage());
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException("Failed to initialize plugins", ex);
        }
        LOGGER.info("Successfully initialized plugins");
        
        return pluginmanager;
    }

    /**
     * Stops the JPF and release any plugin related objects.
     * 
     * @param pluginmanager a plugin manager.
     */
    public static void stop(PluginManager pluginmanager) {
        if (pluginmanager != null) {
            pluginmanager.shutdown();
        }
        
        // This only clears the method's own parameter; the caller's variable still refers to the
        // shut-down manager.
        pluginmanager = null;
    }  
}
