package com.sysavio.workflow.util.jpf;

import com.mediakind.neptune.common.log.TitleWoContextLogger;

import java.io.File;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.java.plugin.ObjectFactory;
import org.java.plugin.PluginManager;
import org.java.plugin.PluginManager.PluginLocation;
import org.java.plugin.boot.DefaultPluginsCollector;
import org.java.plugin.boot.PluginsCollector;
import org.java.plugin.registry.IntegrityCheckReport;
import org.java.plugin.util.ExtendedProperties;

/**
 * This class initializes the Java Plugin Framework (JPF) using the
 * plugins' directory below the product directory and returns the main
 * PluginManager for further usage.
 * 
 * Plugins in JPF can be used to dynamically load specific functionality.
 */
public class JPF {
	private static final String PRODUCT_DIR = "com.sysavio.cms.product.dir";

	// Plugins' repository path (internal JPF plugins repository property)
	private static final String PLUGINS_DIR=
			"workflow" + File.separator + "plugins";
	private static final String JPF_PLUGIN_REPOSITORY_PROPERTY =
			"org.java.plugin.boot.pluginsRepositories";

	private static final Logger LOGGER =
			new TitleWoContextLogger(Logger.getLogger(JPF.class));

    /**
     * Starts the Java Plugin Framework registering the plugins
     * from the plugins' directory.
     *
     * @return	the plugin manager
     */
    public static PluginManager start() {
		LOGGER.debug("Initializing the Java Plugin Framework...");

		// JPF properties
		ExtendedProperties properties = new ExtendedProperties(System.getProperties());

		// plugin repository location from the product directory system property
		String dir=System.getProperty(PRODUCT_DIR);
		// The repository becomes <product dir>/workflow/plugins; if the product directory property
		// is unset, the path begins with the text "null".
		properties.setProperty(JPF_PLUGIN_REPOSITORY_PROPERTY,
					dir+File.separator+PLUGINS_DIR);

		PluginManager pluginmanager = ObjectFactory.newInstance(properties).createManager();
		PluginsCollector collector = new DefaultPluginsCollector();

		// Any collection, publishing or registry failure is rethrown unchecked, so startup fails
		// rather than continuing without plugins.
		try {

			// creating, loading and initializing plugins
			collector.configure(properties);
			Collection<PluginLocation> pluginLocations = collector.collectPluginLocations();
			pluginmanager.publishPlugins(pluginLocations
					.toArray(new PluginLocation[pluginLocations.size()]));

			// check possible lack of plugins dependences
			IntegrityCheckReport report = pluginmanager.getRegistry()
					.checkIntegrity(pluginmanager.getPathResolver(), true);
			// Integrity errors are only logged at debug level and do not stop startup; items of
			// other severities are ignored.
			for (IntegrityCheckReport.ReportItem item : report.getItems()) {
				if (item.getSeverity() == IntegrityCheckReport.Severity.ERROR) {
					LOGGER.debug(item.getMessage());
				}
			}

		} catch (Exception ex) {
			// error loading the plugins
			throw new RuntimeException("Failed to initialize plugins", ex);
		}

		LOGGER.info("Successfully initialized plugins");
		return pluginmanager;
    }

    /**
     * Stops the PluginManager.
     *
     * @param pluginmanager the plugin manager to stop
     */
	public static void stop(PluginManager pluginmanager) {
        // Null is accepted so that stop can follow a failed start.
        if (pluginmanager != null) {
            pluginmanager.shutdown();
        }
        pluginmanager = null;
    }
}
