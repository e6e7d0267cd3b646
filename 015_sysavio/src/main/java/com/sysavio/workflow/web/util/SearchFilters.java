package com.sysavio.workflow.web.util;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.driver.search.SearchParameterBase;
import com.sysavio.workflow.util.ISearchFilterProvider;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.java.plugin.PluginLifecycleException;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.registry.PluginRegistry;

/**
 * Get SearchParameterBase by querying all SearchFilterProviders.
 * These are provided by plugins that have extensions to the searchfilter extension point.
 */
public class SearchFilters {

    private static final String EXTENSION_POINT = "searchfilter";
    private static final String UI_PLUGIN = "com.sysavio.workflow.ui";

    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(SearchFilters.class));

    /**
     * Get all the search filters from all providers.
     * @param request HttpServletRequest passed to the providers
     * @return all search parameters of all providers
     */
    public static Collection<SearchParameterBase> getFilters(HttpServletRequest request) {
        Collection<SearchParameterBase> parameters = new ArrayList<SearchParameterBase>();

        // Filters are concatenated in provider order and duplicates are kept. An exception from a
        // provider's getFilters is not caught here, unlike failures while loading a provider.
        for (ISearchFilterProvider provider : getSearchFilterProviders(request)) {
            for (SearchParameterBase parameter : provider.getFilters()) {
                parameters.add(parameter);
            }
        }
        return parameters;
    }

    /**
     * Get all the search filter providers registered at the searchfilter extension point.
     * Providers that cannot be loaded are logged and skipped.
     *
     * @param request HttpServletRequest
     * @return Collection<ISearchFilterProvider>
     */
    protected static Collection<ISearchFilterProvider> getSearchFilterProviders(HttpServletRequest request) {

        Collection<ISearchFilterProvider> providers = new ArrayList<ISearchFilterProvider>();
        PluginManager pm = Platform.getPlatform().getPluginManager();
        PluginRegistry registry = pm.getRegistry();
        try {
            // Check that we have the latest version of the ui plugin. If the user updated a plugin they
            // may have the old one and that will cause an exception when we try to get the extension point
            pm.getPlugin(UI_PLUGIN);

            ExtensionPoint ep = registry.getExtensionPoint(UI_PLUGIN, EXTENSION_POINT);
            for (Extension e : ep.getAvailableExtensions()) {
                ISearchFilterProvider provider = null;
                // A provider that fails to load is logged and skipped, so the remaining providers
                // still contribute. A null provider also lands here, because getClass throws.
                try {
                    provider = getProvider(pm, e, request);
                    logger.debug("Created provider " + provider.getClass().getName());
                    providers.add(provider);
                } catch (Exception providerException) {
                    logger.warn("Cannot load provider " + e.getDeclaringPluginDescriptor().getId(), providerException);
                }
            }
        } catch (IllegalArgumentException e) {
            // Only getPlugin or getExtensionPoint can throw this here. The result is an empty
            // collection.
            logger.warn("Old version of " + UI_PLUGIN + " plugin, please update");
        } catch (PluginLifecycleException e) {
            // When plugin activation fails, no providers are returned.
            logger.warn(e);
        }
        // Never null. The collection may be empty or hold only the providers that loaded.
        return providers;
    }

    /**
     * Instantiate the provider from information in extension point.
     *
     * @param pm PluginManager
     * @param e Extension
     * @param request HttpServletRequest
     * @return ISearchFilterProvider
     * @throws Exception if provider cannot be instantiated
     */
    protected static ISearchFilterProvider getProvider(PluginManager pm, Extension e, HttpServletRequest request) throws Exception {
        PluginDescriptor plugin = e.getDeclaringPluginDescriptor();
        // The class is loaded through the declaring plugin's class loader, so it resolves against
        // that plugin's classes.
        ClassLoader loader = pm.getPluginClassLoader(plugin);
        Class<?> clazz = loader.loadClass(e.getParameter("class").valueAsString());

        // First try to find a constructor that takes an HttpServletRequest
        Constructor<?> ctor = null;
        try {
            // Only a public constructor is found this way. A public HttpServletRequest constructor
            // is preferred over the no-argument one.
            ctor = clazz.getConstructor(HttpServletRequest.class);
        } catch (NoSuchMethodException noRequestConstructor) {
            // fall back to the no-argument constructor
        }
        if (ctor != null) {
            return (ISearchFilterProvider) ctor.newInstance(request);
        } else {
            // If neither constructor is usable, or the class does not implement
            // ISearchFilterProvider, this throws and the caller skips the extension.
            return (ISearchFilterProvider) clazz.newInstance();

        }
    }
}
