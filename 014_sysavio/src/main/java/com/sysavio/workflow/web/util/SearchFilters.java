/*
 * Collects search filter parameters for a web request from every provider registered at the UI
 * plugin's searchfilter extension point. getSearchFilterProviders loads each extension's class
 * with its declaring plugin's class loader and builds it through getProvider, passing the request
 * when the class accepts one. getFilters then concatenates the providers' filters in extension
 * order. Providers that fail to load are logged and left out.
 */
package com.sysavio.workflow.web.util;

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

public class SearchFilters {

    private final static String EXTENSION_POINT = "searchfilter";
    private final static String UI_PLUGIN = "com.sysavio.workflow.ui";

    private final static Logger logger = Logger.getLogger(SearchFilters.class);

    public static Collection<SearchParameterBase> getFilters(HttpServletRequest request) {

        Collection<SearchParameterBase> parameters = new ArrayList<SearchParameterBase>();
        
        for (ISearchFilterProvider provider : getSearchFilterProviders(request)) {
            for (SearchParameterBase parameter : provider.getFilters()) {
                parameters.add(parameter);
            }
        }
        return parameters;
    }

    protected static Collection<ISearchFilterProvider> getSearchFilterProviders(HttpServletRequest request) {

        Collection<ISearchFilterProvider> providers = new ArrayList<ISearchFilterProvider>();

        PluginManager pm = Platform.getPlatform().getPluginManager();
        PluginRegistry registry = pm.getRegistry();
        try {
            // The returned plugin is not used. A PluginLifecycleException here, or an
            // IllegalArgumentException from this call, the extension point lookup or the extension
            // listing, is caught below before any provider is added. The method then returns an
            // empty collection.
            pm.getPlugin(UI_PLUGIN);
            ExtensionPoint ep = registry.getExtensionPoint(UI_PLUGIN, EXTENSION_POINT);
            for (Extension e : ep.getAvailableExtensions()) {
                ISearchFilterProvider provider = null;
                // A failure for one extension is logged with its plugin id, and the loop moves on
                // to the next.
                try {
                    provider = getProvider(pm, e, request);
                    logger.debug("Created provider " + provider.getClass().getName());
                    providers.add(provider);
                } catch (Exception e1) {
                    logger.warn("Cannot load provider " + e.getDeclaringPluginDescriptor().getId(), e1);
                }
            }
        } catch (IllegalArgumentException e) {
            // if ui jar has no extension, nothing to worry about
            logger.warn("Old version of " + UI_PLUGIN + " plugin, please update");
        } catch (PluginLifecycleException e) {
            logger.warn(e);
        }

        return providers;

    }

    @SuppressWarnings("unchecked")
    protected static ISearchFilterProvider getProvider(PluginManager pm, Extension e, HttpServletRequest request) throws Exception {

        PluginDescriptor plugin = e.getDeclaringPluginDescriptor();
        // A class name that cannot be loaded throws here, and getSearchFilterProviders logs it and
        // skips the extension.
        ClassLoader loader = pm.getPluginClassLoader(plugin);
        Class providerClass = loader.loadClass(e.getParameter("class").valueAsString());
        // When there is no public (HttpServletRequest) constructor, the public no-argument
        // constructor is used instead.
        Constructor providerCtor = null;
        try {
            providerCtor = providerClass.getConstructor(HttpServletRequest.class);
        } catch (NoSuchMethodException nsme) {
            providerCtor = null;
        }
        if (providerCtor != null) {
            return (ISearchFilterProvider) providerCtor.newInstance(request);
        } else {
            // If the class has no public no-argument constructor either, this throws and the
            // caller skips the extension.
            return (ISearchFilterProvider) providerClass.newInstance();
        }
    }


}
