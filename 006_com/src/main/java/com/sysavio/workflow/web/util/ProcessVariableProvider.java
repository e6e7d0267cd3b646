/*
 * Collects UI variables for one workflow search result from plugins registered on the
 * "variableprovider" extension point. getVariables asks getVariableProviders for providers, and
 * getVariableProviders builds each one through getProvider. getProvider instantiates the
 * extension's class by reflection, passing the shared process plus the extension's name and url
 * parameters. Extensions that fail to load are logged and skipped.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.web.api.ICustomVariableProvider;
import com.sysavio.workflow.web.api.UiVariable;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginRegistry;

/**
 * Utility class to access environment specific variables that may be useful in
 * displaying information for details such as the info popup or tool tips.
 * 
 * Allows for plugins to provide custom information
 */
public class ProcessVariableProvider {
	/**
	 * Set once in the constructor and handed to every provider built by getProvider.
	 */
	private WFSearchResult shallowProcess;
	private static final Logger logger = Logger.getLogger(ProcessVariableProvider.class);

	public ProcessVariableProvider(WFSearchResult process) {
		shallowProcess = process;
	}

	public Collection<UiVariable> getVariables() {
		// TreeSet orders the result by UiVariable's natural ordering, and keeps only one of any
		// variables that compare equal.
		Collection<UiVariable> properties = new TreeSet<UiVariable>();

		Collection<ICustomVariableProvider> providers = getVariableProviders();
		for (ICustomVariableProvider provider : providers) {
			UiVariable variable = provider.getVariable();
			// Providers returning null or a variable with no values add nothing.
			if (variable != null && !variable.getValues().isEmpty()) {
				properties.add(variable);
			}
		}

		return properties;
	}

	/**
	 * Get all variable providers, created anew from the registered
	 * extensions on each call.
	 */
	private Collection<ICustomVariableProvider> getVariableProviders() {
		Collection<ICustomVariableProvider> providers = new ArrayList<ICustomVariableProvider>();

		PluginManager pm = Platform.getPlatform().getPluginManager();
		PluginRegistry registry = pm.getRegistry();
		ExtensionPoint ep = registry.getExtensionPoint("com.sysavio.workflow.ui", "variableprovider");

		for (Extension e : ep.getAvailableExtensions()) {
			// A failing extension is only logged, so the returned list may hold fewer providers
			// than there are extensions.
			try {
				providers.add(getProvider(e));
			} catch (Exception e1) {
				logger.warn("Cannot load variable provider " + e.getDeclaringPluginDescriptor().getId(), e1);
			}
		}

		return providers;
	}

	/**
	 * Loads provider specified in extension point custom variable providers
	 * extension
	 */
	private ICustomVariableProvider getProvider(Extension e) throws Exception {
		// Unlike url, the name and class parameters are not null-checked here, and any exception
		// they raise reaches the catch in getVariableProviders.
		String name = e.getParameter("name").valueAsString();
		Extension.Parameter parameter = e.getParameter("url");

		String pattern = null;
		if (parameter != null) {
			pattern = parameter.valueAsString();
		}

		ICustomVariableProvider provider = null;

		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Class<?> clazz = loader.loadClass(e.getParameter("class").valueAsString());
		// getConstructor finds only a public constructor taking (WFSearchResult, String, String),
		// so a provider class without one fails to load.
		Constructor<?> ctor = clazz.getConstructor(WFSearchResult.class, String.class, String.class);

		// The pattern argument is null when the extension declares no url parameter.
		provider = (ICustomVariableProvider) ctor.newInstance(shallowProcess, name, pattern);

		logger.debug("Created provider " + provider.getClass().getName() + " with " + name + " and " + pattern);
		return provider;
	}
}
