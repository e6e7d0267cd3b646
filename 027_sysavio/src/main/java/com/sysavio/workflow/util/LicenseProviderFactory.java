/*
 * Creates the license provider offered through the license plugin's "licenseProvider" extension
 * point, using the first available extension. The class named by that extension's "class"
 * parameter is loaded with the declaring plugin's class loader and built with its no-argument
 * constructor. The result is null when the point cannot be read, has no extensions, or the class
 * cannot be loaded or created; the error cases are logged as warnings.
 */
package com.sysavio.workflow.util;

import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.driver.boot.ILicenseProvider;

import org.apache.log4j.Logger;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;

public class LicenseProviderFactory {
	
	protected static final Logger LOGGER = Logger.getLogger(LicenseProviderFactory.class);
	private static final String LICENSE_PLUGIN = "com.sysavio.workflow.license";
	private static final String LICENSE_PROVIDER_EXTENSION_POINT = "licenseProvider";
	
	public static ILicenseProvider getLicenseProvider(){
        PluginManager pluginManager = Platform.getPlatform().getPluginManager();
        ExtensionPoint point = null;
        try {
                point = pluginManager.getRegistry().getExtensionPoint(LICENSE_PLUGIN,
                        LICENSE_PROVIDER_EXTENSION_POINT);
                // An empty extension list returns null without any log entry, while an exception
                // from reading the point is logged.
                if (point.getAvailableExtensions().isEmpty())
                        return null;
        } catch (Exception e) {
                LOGGER.warn("Error loading plugin: " + LICENSE_PLUGIN, e);
                return null;
        }
        Extension extension = point.getAvailableExtensions().iterator().next();
        // This line is outside the try blocks, so a failure reading the "class" parameter reaches
        // the caller instead of becoming null.
        String className = extension.getParameter("class").valueAsString();
        PluginDescriptor desc = extension.getDeclaringPluginDescriptor();
        ILicenseProvider provider = null;
        try {
			provider = (ILicenseProvider) pluginManager.getPluginClassLoader(desc).loadClass(className).newInstance();
		}
        catch(Exception e) {
			LOGGER.warn("Error loading license provider: " + className, e);
		}
        return provider;
}


}
