package com.sysavio.workflow.pluginmanager.internal;

import com.sysavio.workflow.pluginmanager.entities.FailureDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceGroupDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;
import com.sysavio.workflow.pluginmanager.entities.WatchPointDescriptor;
import com.sysavio.workflow.pluginmanager.util.ExtensionParser;
import com.sysavio.workflow.pluginmanager.util.ResourceGroupExtensionParser;
import com.sysavio.workflow.pluginmanager.util.ResourceGroupPluginValidator;
import com.sysavio.workflow.pluginmanager.util.ResourceTypeDescriptorValidator;
import com.sysavio.workflow.pluginmanager.util.ResourceTypeExtensionValidator;

import java.util.ArrayList;
import java.util.List;

import org.java.plugin.PathResolver;
import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.IntegrityCheckReport;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.registry.PluginRegistry;

/**
 * Plugin extension handler class that can create extension point data objects
 * for the specified plugin and extension. 
 */
public class PluginExtensionHandler
{
    /** The plugin id for all Plugins being loaded. */
    public static final String WATCHPOINT_PLUGIN_ID = 
        "com.sysavio.workflow";
    
    /** The extension point id type for a resource type plugin. */
    public static final String RESOURCE_TYPE_EXTENSION_POINT_ID = 
        "resourcetype";
    
    /** The extension point id type for a resource group plugin. */
    public static final String RESOURCE_GROUP_EXTENSION_POINT_ID = 
        "resourcegroup";
    
    /**
     * Instantiates a new plugin extension handler object.
     */
    public PluginExtensionHandler()
    {
        
    }
    
    /**
     * Gets the integrity check report for the entire plugin manager.
     * @param pluginManager The plugin manager.
     * @return The integrity check report for the entire plugin manager.
     */
    public IntegrityCheckReport getReport(PluginManager pluginManager)
    {
        PluginRegistry registry;
        PathResolver resolver;
        IntegrityCheckReport report;
        
        registry = pluginManager.getRegistry();
        
        resolver = pluginManager.getPathResolver();

        // Checks the whole registry, not only the plugins just published.
        report = registry.checkIntegrity(resolver, true);
        
        return report;
    }
    
    /**
     * Builds a plugin extension descriptor data object for the 
     * specified extension.
     * @param manager The plugin manager.
     * @param extension The plugin extension.
     * @param report The integrity check report.
     * @return The plugin extension descriptor data object.
     */
    public WatchPointDescriptor buildDescriptor(PluginManager manager, 
        Extension extension, IntegrityCheckReport report)
    {
        WatchPointDescriptor descriptor;
        FailureDescriptor failedDescriptor;
        
        // The raw extension is checked first. Parsing runs only on an extension that passed, and
        // the parsed descriptor is then checked again.
        failedDescriptor = validateExtension(extension, report);
        
        if (failedDescriptor != null)
        {
            return failedDescriptor;
        }
        
        descriptor = parseExtension(manager, extension);
        
        failedDescriptor = validateDescriptor(descriptor);
        
        if (failedDescriptor != null)
        {
            return failedDescriptor;
        }
        
        // An extension matching neither extension point gets null from all three steps and returns
        // null.
        return descriptor;
    }
    
    /**
     * Builds a new plugin descriptor object due to a duplicate id.
     * @param descriptor The original descriptor that has been added to a collection.
     * @return The plugin descriptor containing data about this issue.
     */
    public FailureDescriptor buildDescriptorForDuplicateKey(WatchPointDescriptor descriptor)
    {
        ResourceTypeDescriptor typeDescriptor;
        ResourceGroupDescriptor groupDescriptor;
            
        if (descriptor instanceof ResourceTypeDescriptor)
        {
            typeDescriptor = (ResourceTypeDescriptor) descriptor;
            
            return prepareFailureDescriptor(typeDescriptor);
        }
        else if (descriptor instanceof ResourceGroupDescriptor)
        {
            groupDescriptor = (ResourceGroupDescriptor) descriptor;
            
            return ResourceGroupPluginValidator.createDuplicateKeyFailureDescriptor(groupDescriptor);
        }
        
        // Null for any descriptor that is neither a resource type nor a resource group.
        return null;
    }
    
    /**
     * Gets if the plugin extension is a resource type extension.
     * @param extension The plugin extension.
     * @return If the plugin extension is a resource type extension.
     */
    public boolean isResourceTypeExtension(Extension extension)
    {
        return isMatchingExtension(extension, RESOURCE_TYPE_EXTENSION_POINT_ID);
    }
    
    /**
     * Gets if the plugin extension is a resource group extension.
     * @param extension The plugin extension.
     * @return If the plugin extension is a resource group extension.
     */
    public boolean isResourceGroupExtension(Extension extension)
    {
        return isMatchingExtension(extension, RESOURCE_GROUP_EXTENSION_POINT_ID);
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
        
        pointId = extension.getExtendedPointId();
        pluginId = extension.getExtendedPluginId();
        
        // Same rule as in PluginChangeHandler: the extended plugin id and point id must both
        // match.
        return (pluginId.equals(WATCHPOINT_PLUGIN_ID)
             && pointId.equals(extensionPointId));
    }
    
    /**
     * Validates the plugin extension descriptor.
     * @param extension The plugin extension.
     * @param report The integrity check report.
     * @return If valid then the failure descriptor will be null otherwise
     * it contains the validation errors.
     */
    private FailureDescriptor validateExtension(Extension extension, 
        IntegrityCheckReport report)
    {
        List<String> messages;
        
        // Extensions of any other point are not validated here and yield null.
        if (isResourceTypeExtension(extension))
        {
            messages = ResourceTypeExtensionValidator.validate(extension, 
                report);
            
            return prepareFailureDescriptor(extension, messages);
        }
        else if (isResourceGroupExtension(extension))
        {
            return ResourceGroupPluginValidator.validateExtension(extension, report);
        }
        
        return null;
    }
    
    /**
     * Prepares a failure descriptor object for the specified plugin extension
     * with the validation error messages. 
     * @param extension The plugin extension.
     * @param messages Validation errors messages.
     * @return The failure descriptor.
     */
    private FailureDescriptor prepareFailureDescriptor(Extension extension, 
        List<String> messages)
    {
        FailureDescriptor result;
        Extension.Parameter param;
       
        result = null;
        
        // An empty message list means the extension passed, and the result stays null. The list
        // itself must be non-null.
        if (messages.size() > 0)
        {
            result = new FailureDescriptor();
            result.setPluginId(extension.getDeclaringPluginDescriptor().getId());
            result.setExtensionId(extension.getId());

            // systemId and name are optional here. A missing one leaves that field unset on the
            // failure.
            param = extension.getParameter("systemId");
            
            if (param != null)
            {
                result.setId(param.valueAsString());
            }
            
            param = extension.getParameter("name");
            
            if (param != null)
            {
                result.setName(param.valueAsString());
            }
            
            // No create date is set, since no descriptor has been parsed at this stage.
            result.setSummaryMessage("The Plugin Extension has failed basic validation.");
            result.setErrorMessages(messages);
        }

        return result;
    }
    
    /**
     * Prepares a new plugin descriptor object due to a duplicate id.
     * @param descriptor The original descriptor that has been added to a collection.
     * @return The plugin descriptor containing data about this issue.
     */
    private FailureDescriptor prepareFailureDescriptor(ResourceTypeDescriptor descriptor)
    {
        // Always builds a failure with one fixed message. Unlike the raw-extension variant, it
        // never returns null and also carries the create date.
        List<String> messages;
        FailureDescriptor result;
        
        messages = new ArrayList<String>();
        messages.add("The System Id specified is already used by another Resource Type.");
        
        result = new FailureDescriptor();
        result.setPluginId(descriptor.getPluginId());
        result.setExtensionId(descriptor.getExtensionId());
        result.setId(descriptor.getSystemId());
        result.setName(descriptor.getName());
        result.setCreateDate(descriptor.getCreateDate());

        result.setSummaryMessage("The Plugin Extension has failed basic validation.");
        result.setErrorMessages(messages);

        return result;
    }
    
    /**
     * Parses the plugin extension and creates a new plugin extension descriptor
     * data object. 
     * @param manager The plugin manager.
     * @param extension The plugin extension.
     * @return The plugin extension descriptor.
     */
    private WatchPointDescriptor parseExtension(PluginManager manager, 
        Extension extension)
    {
        WatchPointDescriptor descriptor;
        PluginDescriptor plugin;
        ClassLoader classLoader;
        
        plugin = extension.getDeclaringPluginDescriptor();
        
        // The manager's loader for this plugin must be a PluginClassLoader, or the cast below
        // throws ClassCastException.
        classLoader = manager.getPluginClassLoader(plugin);
        
        // A new wrapping loader is made on every call. It is bound to the declaring plugin's
        // descriptor and reuses the manager loader's manager and parent.
        classLoader = new WatchPointPluginClassLoader((PluginClassLoader) classLoader, 
            plugin);
        
        if (isResourceTypeExtension(extension))
        {
            descriptor = ExtensionParser.parseResourceTypeExtension(extension, 
                classLoader);
        }
        else if (isResourceGroupExtension(extension))
        {
            descriptor = ResourceGroupExtensionParser.parse(extension, 
                    classLoader);
        }
        else
        {
            // Only the two known extension points are parsed; anything else yields no descriptor.
            descriptor = null;
        }
        
        return descriptor;
    }
    
    /**
     * Validates the plugin extension descriptor object. 
     * @param descriptor The plugin extension descriptor.
     * @return The failure descriptor data object containing the validation 
     * errors. 
     */
    private FailureDescriptor validateDescriptor(WatchPointDescriptor descriptor)
    {
        ResourceTypeDescriptor typeDescriptor;
        ResourceGroupDescriptor groupDescriptor;
            
        if (descriptor instanceof ResourceTypeDescriptor)
        {
            typeDescriptor = (ResourceTypeDescriptor) descriptor;
            
            return validateResourceTypeDescriptor(typeDescriptor);
        }
        else if (descriptor instanceof ResourceGroupDescriptor)
        {
            groupDescriptor = (ResourceGroupDescriptor) descriptor;
            
            return validateResourceGroupDescriptor(groupDescriptor);
        }
        
        return null;
    }
    
    /**
     * Validates the resource type descriptor.
     * @param descriptor The resource type descriptor.
     * @return If valid then the failure descriptor will be null otherwise
     * it contains the validation errors.
     */
    private FailureDescriptor validateResourceTypeDescriptor(ResourceTypeDescriptor descriptor)
    {
        List<String> messages;
        FailureDescriptor result;
        
        result = null;
        
        messages = ResourceTypeDescriptorValidator.validate(descriptor);
        
        if (messages.size() > 0)
        {
            result = new FailureDescriptor();
            result.setPluginId(descriptor.getPluginId());
            result.setExtensionId(descriptor.getExtensionId());
            result.setId(descriptor.getSystemId());
            result.setCreateDate(descriptor.getCreateDate());
            result.setName(descriptor.getName());
            // This summary differs from the raw-extension one so a failure shows which stage it
            // failed at.
            result.setSummaryMessage("Plugin Extension was successfully loaded, but failed validation.");
            result.setErrorMessages(messages);
        }
        
        return result;
    }
    
    /**
     * Validates the resource group descriptor.
     * @param descriptor The resource group descriptor.
     * @return If valid then the failure descriptor will be null otherwise
     * it contains the validation errors.
     */
    private FailureDescriptor validateResourceGroupDescriptor(ResourceGroupDescriptor descriptor)
    {
        return ResourceGroupPluginValidator.validateDescriptor(descriptor, false);
    }
}
