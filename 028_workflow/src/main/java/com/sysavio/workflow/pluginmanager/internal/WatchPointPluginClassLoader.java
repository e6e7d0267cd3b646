/*
 * Builds a new standard plugin class loader from an existing one, reusing its plugin manager and
 * parent loader.
 */
package com.sysavio.workflow.pluginmanager.internal;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.standard.StandardPluginClassLoader;

/**
 * Custom class loader that allows access to the JPF 
 * ClassLoader constructors.
 */
public class WatchPointPluginClassLoader extends StandardPluginClassLoader
{
    /**
     * Takes the descriptor from the given loader too, so the new loader serves the same plugin.
     */
    public WatchPointPluginClassLoader(PluginClassLoader classLoader)
    {
        super(classLoader.getPluginManager(), 
            classLoader.getPluginDescriptor(), classLoader.getParent());
    }
    
    /**
     * Takes the descriptor from the caller, so the new loader can serve another plugin; the
     * extension handler passes the extension's declaring plugin here.
     */
    public WatchPointPluginClassLoader(PluginClassLoader classLoader, 
        PluginDescriptor descriptor)
    {
        super(classLoader.getPluginManager(), 
            descriptor, classLoader.getParent());
    }
}
