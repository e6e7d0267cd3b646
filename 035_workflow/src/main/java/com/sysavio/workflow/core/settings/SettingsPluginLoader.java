/*
 * Looks up the settings extension point in the platform plugin registry and creates an
 * ISettingsProvider from the class named by one available extension. If the lookup fails, or no
 * extension exists, or the class cannot be loaded, the error is logged and null is returned, so
 * callers must check the result.
 */
package com.sysavio.workflow.core.settings;

import com.sysavio.workflow.core.lifecycle.Platform;

import org.apache.log4j.Logger;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;

/**
 * Loads the settings provider declared at the settings plugin's extension point
 */
public class SettingsPluginLoader {
	
	private static final Logger LOGGER = Logger.getLogger(SettingsPluginLoader.class);
	
	private static final String SETTINGS_PROVIDER_EXTENSION_POINT = "settingsProvider";
	private static final String SETTINGS_PLUGIN = "com.sysavio.workflow.settings";
	
	public ISettingsProvider createSettingsProvider() {
		PluginManager pm = Platform.getPlatform().getPluginManager();
		
		ExtensionPoint point = null;
		try {
			point = pm.getRegistry().getExtensionPoint(SETTINGS_PLUGIN, SETTINGS_PROVIDER_EXTENSION_POINT);
		} catch (Exception e) {
			LOGGER.error("Error loading plugin: " + SETTINGS_PLUGIN, e);
		}
		
		ISettingsProvider provider = null;
		if (point != null && !point.getAvailableExtensions().isEmpty()) {
			// Any further extensions are ignored, so which one is used follows the iteration order
			// of the registry's collection.
			Extension extension = point.getAvailableExtensions().iterator().next();	// Only support one provider
			String className = extension.getParameter("class").valueAsString();
			
			PluginDescriptor desc = extension.getDeclaringPluginDescriptor();
			Class<?> clazz;
			try {
				// The class is loaded through the declaring plugin's own class loader. newInstance
				// needs an accessible no-arg constructor, and a class not implementing
				// ISettingsProvider fails the cast and is logged like any other error.
				clazz = pm.getPluginClassLoader(desc).loadClass(className);
				provider = (ISettingsProvider) clazz.newInstance();
			} catch (Exception e) {
				LOGGER.error("Error loading settings from plugin: " + className, e);
			}
		}
		
		return provider;
	}
}
