package com.sysavio.workflow.web.util;

import com.sysavio.watchpoint.boot.Platform;
import com.sysavio.workflow.driver.search.SearchParameterBase;
import com.sysavio.workflow.util.ISearchFilterProvider;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.java.plugin.PluginLifecycleException;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.registry.PluginRegistry;

/**
 * Retrieves filters from all extensions that provide them
 *
 */
public class SearchFilters {
	private static final String EXTENSION_POINT = "searchfilter";
	private static final String UI_PLUGIN = "com.sysavio.workflow.ui";
	private static final Logger logger = Logger.getLogger(SearchFilters.class);
	
	/**
	 * Retrieve search filters from all plugins that provide them
	 * @return collection of filter descriptions
	 */
	public static Collection<SearchParameterBase> getFilters() {
		Collection<SearchParameterBase> parameters = new ArrayList<SearchParameterBase>();
		
		// Filters are appended in provider order, then in each provider's own order, and
		// duplicates are kept. With no providers the result is an empty list, never null.
		for (ISearchFilterProvider provider : getSearchFilterProviders() )
			for (SearchParameterBase parameter : provider.getFilters()) 
				parameters.add(parameter);
		
		return parameters;
	}

	
	/**
	 * Get all registered extensions to the search filter extension point of the UI plugin
	 * 
	 * @return collection of the extensions
	 */
	protected static Collection<ISearchFilterProvider> getSearchFilterProviders() {
		
		Collection<ISearchFilterProvider> providers = new ArrayList<ISearchFilterProvider>();
		
		PluginManager pm = Platform.getPlatform().getPluginManager();
		PluginRegistry registry = pm.getRegistry();
		try {
			/* An exception will be thrown by registry if the plugin has
			 * not been started. The cause may be a version issue so
			 * make sure we can actually retrieve the plugin before
			 * handling the exception
			 */
			pm.getPlugin(UI_PLUGIN);
			
			ExtensionPoint ep = registry.getExtensionPoint(UI_PLUGIN, EXTENSION_POINT);
			// Each extension is loaded on its own. One that fails is logged with its declaring
			// plugin id and skipped, so the others still load.
			for (Extension e : ep.getAvailableExtensions())  {
				ISearchFilterProvider provider = null;
				try {
					provider = getProvider(pm, e);
					logger.debug("Created provider " + provider.getClass().getName());
					providers.add(provider);
				} catch (Exception e1) {
					logger.warn("Cannot load provider " + e.getDeclaringPluginDescriptor().getId(), e1);
				}
			}	

		} catch (IllegalArgumentException e) {
			// Raised when the extension point cannot be found. No extension has been added yet, so
			// an empty list is returned.
			logger.warn("Old version of " + UI_PLUGIN + " plugin, please update");
		} catch (PluginLifecycleException e) {
			logger.warn(e);
		}
		return providers;
	}
	
	
	/**
	 * Build a provider based on the given extension definition
	 * 
	 * @param pm plugin manager supplying the class loader
	 * @param e extension naming the provider class
	 * @return new provider instance
	 * @throws Exception if the provider class cannot be loaded or instantiated
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected static ISearchFilterProvider getProvider ( PluginManager pm, Extension e )
			throws Exception {
		PluginDescriptor plugin = e.getDeclaringPluginDescriptor();
		ClassLoader loader = pm.getPluginClassLoader(plugin);
		// The class named by the extension's "class" parameter is loaded through the declaring
		// plugin's class loader. It needs an accessible no-argument constructor.
		Class clazz = loader.loadClass(e.getParameter("class").valueAsString());
		return (ISearchFilterProvider) clazz.newInstance();
	}

}
