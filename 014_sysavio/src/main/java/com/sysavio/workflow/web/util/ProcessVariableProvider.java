/*
 * Gathers UI variables for one workflow process from plugins registered at the variableprovider
 * extension point. Each extension names a class that is loaded and constructed with the search
 * result or process this object was built with, plus the extension's name and optional url values.
 * getVariables then keeps the variables that have values in a sorted set. A provider that cannot
 * be created is logged and skipped, so one failing extension does not stop the others.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.WorkflowProcess;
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
 * Collects the variables of the providers registered at the UI plugin's
 * variableprovider extension point.
 */
public class ProcessVariableProvider {

    /**
     * Each constructor sets only one of these two fields; getProvider chooses the provider's
     * constructor by whether result is non-null.
     */
    private WorkflowProcess process;
    private WFSearchResult result;

    private final static Logger logger = Logger.getLogger(ProcessVariableProvider.class);

    public ProcessVariableProvider(WFSearchResult result) {

        this.result = result;
    }

    public ProcessVariableProvider(WorkflowProcess process) {
        this.process = process;
    }

    public Collection<UiVariable> getVariables() {

        // A TreeSet orders the variables by UiVariable's own ordering and keeps only the first of
        // any that compare equal.
        TreeSet<UiVariable> properties = new TreeSet<UiVariable>();
        Collection<ICustomVariableProvider> providers = getVariableProviders();
        for (ICustomVariableProvider provider : providers) {
            UiVariable variable = provider.getVariable();
            // Providers returning null, or a variable with an empty value collection, add nothing.
            if (variable != null && !variable.getValues().isEmpty()) {
                properties.add(variable);
            }
        }
        return properties;
    }

    private Collection<ICustomVariableProvider> getVariableProviders() {

        Collection<ICustomVariableProvider> providers = new ArrayList<ICustomVariableProvider>();

        PluginManager pm = Platform.getPlatform().getPluginManager();
        PluginRegistry registry = pm.getRegistry();
        ExtensionPoint ep = registry.getExtensionPoint("com.sysavio.workflow.ui", "variableprovider");
        for (Extension e : ep.getAvailableExtensions()) {
            try {
                providers.add(getProvider(e));
            } catch (Exception e1) {
                logger.warn("Cannot load variable provider " + e.getDeclaringPluginDescriptor().getId(), e1);
            }
        }

        return providers;
    }

    @SuppressWarnings("unchecked")
    private ICustomVariableProvider getProvider(Extension e) throws Exception {

        String name = e.getParameter("name").valueAsString();
        Extension.Parameter parameter = e.getParameter("url");
        String pattern = null;
        if (parameter != null) {
            pattern = parameter.valueAsString();
        }

        ICustomVariableProvider provider = null;

        // Provider classes are loaded through the thread's context class loader, not the declaring
        // plugin's loader.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Class clazz = loader.loadClass(e.getParameter("class").valueAsString());
        // Built from a search result, the class needs a public (WFSearchResult, String, String)
        // constructor; otherwise it needs a (WorkflowProcess, String, String) one. A missing
        // constructor throws NoSuchMethodException, which getVariableProviders logs.
        if (result != null) {
            Constructor ctor = clazz.getConstructor(WFSearchResult.class, String.class, String.class);
            provider = (ICustomVariableProvider) ctor.newInstance(result, name, pattern);
        } else {
            Constructor ctor = clazz.getConstructor(WorkflowProcess.class, String.class, String.class);
            provider = (ICustomVariableProvider) ctor.newInstance(process, name, pattern);
            }

        logger.debug("Created provider " + provider.getClass().getName() + " with " + name + " and " + pattern);

        return provider;
    }
}
