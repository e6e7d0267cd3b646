/*
 * Gathers UI variables from the plugins registered on the "variableprovider" extension point of
 * "com.sysavio.workflow.ui". An instance is tied to either a search result or a process, depending
 * on which constructor built it. getVariables creates each extension's class by reflection,
 * passing in that context along with the extension's name and optional url parameters, and then
 * asks each provider for its variable. Extensions that fail to load are logged and skipped. Null
 * variables and variables with no values are dropped, and the rest go into a TreeSet, so they come
 * out in UiVariable's natural order.
 */
package com.sysavio.workflow.web.util;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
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

public class ProcessVariableProvider {
    
    /**
     * Each constructor sets only one of process and result and leaves the other null. getProvider
     * checks result to choose which constructor signature to call.
     */
    private WorkflowProcess process;
    
    private WFSearchResult result;
    
    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(ProcessVariableProvider.class));
    
    public ProcessVariableProvider(WFSearchResult result) {
        this.result = result;
    }

    public ProcessVariableProvider(WorkflowProcess process) {
        this.process = process;
    }
    
    /**
     * Creates fresh provider instances on every call. A variable that the TreeSet's ordering
     * treats as equal to one already added is not added again.
     */
    public Collection<UiVariable> getVariables() {
        Collection<UiVariable> properties = new TreeSet<UiVariable>();
        Collection<ICustomVariableProvider> providers = getVariableProviders();
        for (ICustomVariableProvider provider: providers) {
            UiVariable variable = provider.getVariable();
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
        ExtensionPoint ep = registry.getExtensionPoint("com.sysavio.workflow.ui", 
            "variableprovider");
        // Any exception for a single extension, such as a class that is not found, a missing
        // constructor or a failing constructor, is caught here, so the other providers still load.
        for (Extension e : ep.getAvailableExtensions()) {
            try {
                providers.add(getProvider(e));
            } catch (Exception e1) {
                logger.warn("Cannot load variable provider " + e.getDeclaringPluginDescriptor().getId(), 
                    e1);
            }            
        }
        return providers;
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private ICustomVariableProvider getProvider(Extension e) throws Exception {
        String name = e.getParameter("name").valueAsString();
        Extension.Parameter parameter = e.getParameter("url");
        String pattern = null;
        if (parameter != null) {
        	pattern = parameter.valueAsString();
        }
        ICustomVariableProvider provider = null;        
        // The class is loaded through the current thread's context class loader, so it must be
        // visible to that loader.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Class<?> clazz = loader.loadClass(e.getParameter(
            "class").valueAsString());
        if (result != null) {
            Constructor<?> ctor = clazz.getConstructor(new Class[]{ WFSearchResult.class,
                String.class, String.class });
            provider=(ICustomVariableProvider)ctor.newInstance(new Object[] { result, name, pattern });
        } else {
            Constructor<?> ctor = clazz.getConstructor(new Class[]{ WorkflowProcess.class,
                String.class, String.class });
            provider=(ICustomVariableProvider)ctor.newInstance(new Object[] { process, name, 
                pattern });
        }
        logger.debug("Created provider " + provider.getClass().getName() + " with " + 
            name + " and " + pattern);
        return provider;
    }
}
