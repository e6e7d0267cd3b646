/*
 * Builds a license provider from the license plugin's licenseProvider extension point in the
 * platform's plugin registry. It takes the first available extension, reads its class parameter,
 * and instantiates that class through the declaring plugin's class loader. It returns null when no
 * extension exists, when the lookup throws, or when instantiation fails, so callers must handle
 * null.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.driver.boot.ILicenseProvider;

import org.apache.log4j.Logger;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;

/**
 * Creates a ILicenseProvider from the license plugin.
 * 
 */
public class LicenseProviderFactory {

    protected static final Logger LOGGER = Logger.getLogger(LicenseProviderFactory.class);

    private static final String LICENSE_PLUGIN = "com.sysavio.workflow.license";

    private static final String LICENSE_PROVIDER_EXTENSION_POINT = "licenseProvider";

    /**
     * Loads the license plugin. If it's available and works, then create a ILicenseProvider implementation.
     * @return ILicenseProvider
     */
    public static ILicenseProvider getLicenseProvider() {

        PluginManager pluginManager = Platform.getPlatform().getPluginManager();
        ExtensionPoint point = null;
        try {
            point = pluginManager.getRegistry().getExtensionPoint(LICENSE_PLUGIN, LICENSE_PROVIDER_EXTENSION_POINT);
            // An extension point with no extensions returns null without logging anything.
            if (point.getAvailableExtensions().isEmpty()) {
                return null;
            }
        } catch (Exception e) {
            LOGGER.warn("Error loading plugin: " + LICENSE_PLUGIN, e);
            return null;
        }

        // When several extensions exist, only the first one from the collection's iterator is
        // used.
        Extension extension = (Extension) point.getAvailableExtensions().iterator().next();

        String className = extension.getParameter("class").valueAsString();

        PluginDescriptor desc = extension.getDeclaringPluginDescriptor();

        ILicenseProvider provider = null;
        try {
            // The class needs an accessible no-argument constructor and must implement
            // ILicenseProvider. A ClassCastException or instantiation error is caught and logged,
            // and provider then stays null.
            provider = (ILicenseProvider) pluginManager.getPluginClassLoader(desc).loadClass(className).newInstance();
        } catch (Exception e) {
            LOGGER.warn("Error loading license provider: " + className, e);
        }
        return provider;

    }
}
