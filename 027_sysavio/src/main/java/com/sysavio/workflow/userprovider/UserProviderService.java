/*
 * Finds the user provider that a plugin supplies through the UI plugin's "users" extension point
 * and creates an instance of it. getUserProvider takes the platform's plugin manager, collects the
 * extensions, picks the first and builds its class through the declaring plugin's class loader.
 * Every failure, including having no extension at all, gives null plus a log entry, so callers
 * must handle null. start and stop do nothing.
 */
package com.sysavio.workflow.userprovider;

import com.sysavio.workflow.auth.IUserProvider;
import com.sysavio.workflow.core.lifecycle.Platform;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.java.plugin.PluginLifecycleException;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.registry.PluginRegistry;

/**
 * See interface documentation.
 *
 */
public class UserProviderService implements IUserProviderService {

	private static final Logger LOGGER = Logger
			.getLogger(UserProviderService.class);

	private static final String UI_PLUGIN_NAME = "com.sysavio.workflow.ui";
	private static final String USER_PROVIDER_EXTENSION_POINT = "users";

	/**
	 * {@inheritDoc}
	 */
	public String getServiceName() {
		return UserProviderService.class.getName();
	}

	/**
	 * {@inheritDoc}
	 */
	public void start() {
	}

	/**
	 * {@inheritDoc}
	 */
	public void stop() {
	}

	/**
	 * Looks for the specific user provider plugin
	 * and returns an instance of the first one found
	 */
	public IUserProvider getUserProvider() {
		PluginManager pluginManager = Platform.getPlatform().getPluginManager();
		
		Collection<Extension> extensions;
		try{
			// Any exception while activating the plugin or reading the registry is logged and
			// turned into a null result.
			extensions = getUserProviderExtensions(pluginManager);
		}
		catch (Exception ple){
			LOGGER.warn("It wasn't possible to load the User Provider extension.", ple);
			return null;
		}
		if( extensions.size() == 0 ){
			LOGGER.debug("No User Provider plugin defined.");
			return null;
		}
		// With several providers, the one used is whichever the extensions collection's iterator
		// returns first.
		if( extensions.size() > 1 )
			LOGGER.warn("More than one User Provider specified. The first one will be used. Check the plugins configuration.");

		Extension firstExtension = extensions.iterator().next();
		return getUserProviderInstance(pluginManager, firstExtension);
	}

	private static Collection<Extension> getUserProviderExtensions(
			PluginManager pluginManager) throws PluginLifecycleException {
		PluginRegistry pluginRegistry = pluginManager.getRegistry();
		// Called only for its effect on the UI plugin; the returned plugin is discarded, and a
		// PluginLifecycleException from it propagates to getUserProvider.
		pluginManager.getPlugin(UI_PLUGIN_NAME);

		ExtensionPoint extentionPoint = pluginRegistry.getExtensionPoint(
				UI_PLUGIN_NAME, USER_PROVIDER_EXTENSION_POINT);

		Collection<Extension> extensions = extentionPoint
				.getAvailableExtensions();
		return extensions;
	}

	private static IUserProvider getUserProviderInstance(
			PluginManager pluginManager, Extension extension) {
		PluginDescriptor plugin = extension.getDeclaringPluginDescriptor();
		ClassLoader loader = pluginManager.getPluginClassLoader(plugin);
		try{
			// The "class" parameter names the implementation; loading it through the declaring
			// plugin's loader lets it resolve that plugin's own classes. newInstance needs a
			// public no-argument constructor, and a failed cast is caught and logged like any
			// other failure.
			Class<?> pluginClass = loader.loadClass(extension.getParameter(
					"class").valueAsString());
			return (IUserProvider) pluginClass.newInstance();
		}
		catch (Exception ple){
			LOGGER.warn("It wasn't possible to load the User Provider plugin.", ple);
		}
		return null;
		
	}

	
}
