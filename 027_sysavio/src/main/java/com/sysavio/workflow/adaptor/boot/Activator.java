/*
 * Starts and stops the adaptor layer's services through the shared ServiceRegistry. start first
 * adds a WatchPointPluginManager built on the platform plugin manager, then reads the adaptor
 * retry interval and maximum from the settings group and adds an AdaptorService built from them.
 * stop looks up and stops the adaptor service first, then the plugin management service.
 */
package com.sysavio.workflow.adaptor.boot;

import com.ericsson.neptune.configuration.settings.client.NeptuneServiceLocator;
import com.sysavio.workflow.adaptor.IAdaptorService;
import com.sysavio.workflow.adaptor.internal.AdaptorService;
import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.settings.ISettingsProvider;
import com.sysavio.workflow.core.settings.SettingsPluginLoader;
import com.sysavio.workflow.pluginmanager.PluginManagement;
import com.sysavio.workflow.pluginmanager.WatchPointPluginManager;
import com.sysavio.workflow.web.neptune.ServicePropertyFileLoader;

import java.util.Map;

import org.apache.log4j.Logger;
import org.java.plugin.PluginManager;

public class Activator {
	
	private static final String SETTING_GROUP = "com.sysavio.workflow.application";
	
	private static final String RETRY_SETTING_INTERVAL = "adaptor.retry.interval";
	
	private static final String RETRY_SETTING_MAX = "adaptor.retry.max";
	
	private static final Logger LOGGER = Logger.getLogger(Activator.class);
	
	
	public void start() {
		PluginManager pluginManager = Platform.getPlatform().getPluginManager();
		addService(new WatchPointPluginManager(pluginManager, Integer.MAX_VALUE));
		// Both retry values stay null when no settings provider is found or when the group lacks a
		// key, and AdaptorService then receives nulls.
		String retryInterval = null;
		String retryCount = null;
		// Runs before the settings provider is created, so the locator already has the service
		// properties loaded when settings are read.
		NeptuneServiceLocator.setProp(ServicePropertyFileLoader.getProperties());
		ISettingsProvider settingsProvider = new SettingsPluginLoader().createSettingsProvider();
		if (settingsProvider != null) {
			Map<String, String> settings = settingsProvider.getProperties(SETTING_GROUP);
			retryInterval = settings.get(RETRY_SETTING_INTERVAL);
			retryCount = settings.get(RETRY_SETTING_MAX);
		}
		addService(new AdaptorService(retryInterval, retryCount));
	}
	

	public void stop() {
		removeService(IAdaptorService.class);
		removeService(PluginManagement.class);
	}
	
	/**
	 * Registers under the service's own name before calling start, so the service is already found
	 * in the registry while it starts.
	 */
	private void addService(Service service) {
		ServiceRegistry.getDefault().register(service.getServiceName(), service);
		service.start();
	}


	/**
	 * Looks the service up by type, stops it and only then unregisters it; a type with no
	 * registered service is skipped.
	 */
	private void removeService(Class<? extends Service> clazz) {
		ServiceRegistry registry = ServiceRegistry.getDefault();
		Service service = registry.lookup(clazz);
		if (service != null) {
			service.stop();
			registry.unregister(service);
		}
	}

}
