package com.sysavio.workflow.pluginmanager.internal;

import com.sysavio.workflow.pluginmanager.entities.WatchPointDescriptor;
import com.sysavio.workflow.pluginmanager.event.PluginChangeEvent;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.java.plugin.JpfException;
import org.java.plugin.PathResolver;
import org.java.plugin.PluginManager;
import org.java.plugin.PluginManager.PluginLocation;
import org.java.plugin.boot.DefaultPluginsCollector;
import org.java.plugin.boot.PluginsCollector;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.Identity;
import org.java.plugin.registry.IntegrityCheckReport;
import org.java.plugin.registry.ManifestInfo;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.registry.PluginRegistry;
import org.java.plugin.registry.Version;
import org.java.plugin.standard.StandardPluginLocation;
import org.java.plugin.util.ExtendedProperties;

/**
 * Plugin extension handler that can select certain desired extensions and
 * provide the raw data to be processed by the plugin manager. 
 */
public class PluginChangeHandler
{
    /** Reference to the log4j logger. */
    private static final Logger LOGGER = Logger
        .getLogger(PluginChangeHandler.class);
    
    /** Plugin property for the repository location. */
    private static final String JPF_PLUGIN_REPOSITORY_PROPERTY = 
        "org.java.plugin.boot.pluginsRepositories";
    
    /** The plugin extension handler. */
    private final PluginExtensionHandler extensionHandler;
    
    /**
     * Instantiates a new plugin change handler object.
     */
    public PluginChangeHandler()
    {
        this.extensionHandler = new PluginExtensionHandler();
    }
    
    /**
     * Processes the list of plugin change events.
     * @param manager The plugin manager.
     * @param events The plugin change events. 
     * @return The plugin change result.
     */
    public PluginChangeResult processEvents(PluginManager manager, 
        List<PluginChangeEvent> events)
    {
        PluginChangeResult result;
        Map<String, Identity> map;
        PluginRegistry registry;
        List<PluginLocation> locations;
        Map<String, PluginLocation> oldLocations;
        IntegrityCheckReport report;
        PluginLocation[] locationsArray;
        
        result = new PluginChangeResult();
        
        LOGGER.debug("Processing plugin change events for " + events.size() 
            + " plugins.");
        
        registry = manager.getRegistry();
        
        // Locations from every event are gathered first so the whole batch is published in a
        // single publishPlugins call.
        locations = new ArrayList<PluginLocation>();
        oldLocations = new HashMap<String, PluginLocation>();
        
        for(PluginChangeEvent event : events)
        {
            // Reading locations may already unregister older versions of plugins found in the
            // event folders; their locations are kept in oldLocations.
            readPluginLocations(registry, manager.getPathResolver(), event, 
                locations, oldLocations);
        }
        
        map = null;
        
        try
        {
            locationsArray = locations.toArray(new PluginLocation[0]);
            
            // The returned map holds only the plugins published by this call, so only those are
            // scanned for extensions below.
            map = manager.publishPlugins(locationsArray);
        }
        catch(JpfException ex)
        {
            LOGGER.error("Failed to publish updated plugin locations: " 
                + locations, ex);
            // The old versions unregistered while reading are published again, unless a new
            // version got registered before the failure, so the installed plugins stay registered.
            for(PluginDescriptor descriptor : registry.getPluginDescriptors())
            {
                oldLocations.remove(descriptor.getId());
            }
            try
            {
                manager.publishPlugins(oldLocations.values().toArray(
                    new PluginLocation[0]));
            }
            catch(JpfException e)
            {
                LOGGER.error("Failed to publish old plugin locations again: " 
                    + oldLocations.values(), e);
            }
            // The result is returned empty: no resource type or group descriptors are built when
            // publishing fails.
            return result;
        }
        
        // The report is taken after publishing so that it covers the newly published plugins along
        // with the rest of the registry.
        report = extensionHandler.getReport(manager);
        
        // Resource types are collected before resource groups, and each goes into its own list in
        // the result.
        processExtensions(manager, map, 
            PluginExtensionHandler.RESOURCE_TYPE_EXTENSION_POINT_ID, 
            report, result.getResourceTypeDescriptors());
        
        processExtensions(manager, map, 
            PluginExtensionHandler.RESOURCE_GROUP_EXTENSION_POINT_ID, 
            report, result.getResourceGroupDescriptors());

        return result;
    }
    
    /**
     * Reads the plugin location data and stores new data in the collection.
     * @param registry The plugin registry.
     * @param resolver The path resolver of the plugin manager.
     * @param event The plugin change event.
     * @param locations The collection of extracted and new plugin locations. 
     * @param oldLocations The locations of unregistered old plugin versions 
     * by plugin id.
     */
    private void readPluginLocations(PluginRegistry registry, 
        PathResolver resolver, PluginChangeEvent event, 
        List<PluginLocation> locations, Map<String, PluginLocation> oldLocations)
    {
        PluginLocation pluginLocation;
        PluginsCollector collector;
        Collection<PluginLocation> pluginLocations;
        String name, fileFolder;
        URL manifestLocation;
        ManifestInfo manifest;
        Version oldVersion, newVersion;
        String pluginId;
        String defaultName, oldVersionStr, newVersionStr;
        ExtendedProperties properties;
        
        // Built before any manifest is read so the error log below can still name the folder.
        defaultName = getPluginName(event, null);
        
        fileFolder = event.getPluginFolder();
        
        // Start from the system properties and override only the repository setting, which points
        // the collector at this event's folder.
        properties = new ExtendedProperties(System.getProperties());
        
        properties.setProperty(JPF_PLUGIN_REPOSITORY_PROPERTY, fileFolder);
        
        try
        {
            collector = new DefaultPluginsCollector();
            collector.configure(properties);
            
            pluginLocations = collector.collectPluginLocations();
            
            for(Iterator<PluginLocation> iter = pluginLocations.iterator(); 
                iter.hasNext();)
            {
                pluginLocation = iter.next();
                
                manifestLocation = pluginLocation.getManifestLocation();
                
                manifest = registry.readManifestInfo(manifestLocation);
                
                name = getPluginName(event, manifest);
                
                pluginId = manifest.getId();
                
                newVersion = manifest.getVersion();
                
                oldVersion = null;
                
                // A plugin id that isn't registered yet is added as is.
                if (registry.isPluginDescriptorAvailable(pluginId))
                {
                    oldVersion = registry.getPluginDescriptor(pluginId)
                        .getVersion();
                    
                    // The new version must be strictly greater. An equal or older version is
                    // skipped with a warning and is not published.
                    if (newVersion.compareTo(oldVersion) <= 0)
                    {
                        newVersionStr = newVersion.toString();
                        oldVersionStr = oldVersion.toString();
                        
                        LOGGER.warn("Received update for " + name + ","
                            + " but new plugin version[" + newVersionStr + "]"
                            + " is not larger than old version[" 
                            + oldVersionStr + "], ignoring plugin.");
                        
                        continue;
                    }
                    else
                    {
                        // The old version is removed first so the new one can be registered under
                        // the same id; its location is kept to publish it again should that fail.
                        oldLocations.put(pluginId, new StandardPluginLocation(
                            resolver.getRegisteredContext(pluginId), 
                            registry.getPluginDescriptor(pluginId).getLocation()));
                        registry.unregister(new String[] { pluginId });
                    }
                }
                
                locations.add(pluginLocation);
            }
        }
        catch(Exception ex)
        {
            // Any failure stops the rest of this folder. Locations already added stay in the list,
            // and the remaining events are still read.
            LOGGER.error("Failed to handle update for " + defaultName, ex);
        }   
    }
    
    /**
     * Gets the plugin name string.
     * @param event The plugin change event.
     * @param manifest The plugin manifest or null if not defined.
     * @return The plugin name string.
     */
    private String getPluginName(PluginChangeEvent event, 
        ManifestInfo manifest)
    {
        String desc;
        
        // Example: folder "plugins/a" with no manifest gives "plugin[plugins/a, id: UNKNOWN]".
        desc = "plugin[" + event.getPluginFolder() + ", id: ";
        desc += (manifest != null) ? manifest.getId() : "UNKNOWN";
        desc += "]";
        
        return desc;
    }
    
    /**
     * Process the plugin extensions for the specified extension point id.
     * @param pluginManager The plugin manager.
     * @param pluginMap The plugin map. 
     * @param extensionPointId The extension point id type to filter.
     * @param report The integrity check report.
     * @param descriptors The collection of plugin extension descriptors to 
     * populate. 
     */
    private void processExtensions(PluginManager pluginManager, 
        Map<String, Identity> pluginMap, String extensionPointId, 
        IntegrityCheckReport report, 
        List<WatchPointDescriptor> descriptors)
    {
        Identity identity;
        PluginDescriptor descriptor;
        
        for(String key : pluginMap.keySet())
        {
            identity = pluginMap.get(key);
            
            // Entries that are not plugin descriptors are skipped.
            if (identity instanceof PluginDescriptor)
            {
                descriptor = (PluginDescriptor) identity;

                for(Extension extension : descriptor.getExtensions())
                {
                    if (isMatchingExtension(extension, extensionPointId))
                    {
                        processExtension(pluginManager, extension, report, 
                            descriptors);
                    }
                }
            }
        }
    }
    
    /**
     * Indicates if the extension matches the extension point id.
     * @param extension The plugin extension. 
     * @param extensionPointId The extension point id.
     * @return If the extension matches the extension point id.
     */
    private boolean isMatchingExtension(Extension extension, 
        String extensionPointId)
    {
        String pluginId, pointId;
        
        pluginId = extension.getExtendedPluginId();
        pointId = extension.getExtendedPointId();
        
        // Both the extended plugin id and the extended point id must match exactly.
        return (pluginId.equals(PluginExtensionHandler.WATCHPOINT_PLUGIN_ID) 
            && pointId.equals(extensionPointId));
    }
    
    /**
     * Processes the plugin extension and add the extension descriptor in the
     * collection. 
     * @param pluginManager The plugin manager.
     * @param extension The plugin extension. 
     * @param report The integrity check report.
     * @param descriptors The collection of plugin extension descriptors.
     */
    private void processExtension(PluginManager pluginManager, 
        Extension extension, IntegrityCheckReport report, 
        List<WatchPointDescriptor> descriptors)
    {
        WatchPointDescriptor descriptor;
        
        descriptor = extensionHandler.buildDescriptor(pluginManager, 
            extension, report);
        
        // A failed extension adds its FailureDescriptor to the same list, so callers must tell
        // failures apart by type.
        descriptors.add(descriptor);
    }
}
