package com.sysavio.workflow.pluginmanager.internal;

import com.sysavio.workflow.pluginmanager.entities.WatchPointDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents result of plugin change operation. It is used to pass back the new
 * list of plugin descriptors for both resource types and resource groups.
 */
public class PluginChangeResult
{
    /**
     * Both lists are created empty and are handed out by the getters as is. PluginChangeHandler
     * fills them through those getters.
     */
    private final List<WatchPointDescriptor> resourceTypeDescriptors;
    private final List<WatchPointDescriptor> resourceGroupDescriptors;
    
    public PluginChangeResult()
    {
        this.resourceTypeDescriptors = new ArrayList<WatchPointDescriptor>();
        this.resourceGroupDescriptors = new ArrayList<WatchPointDescriptor>();
    }
    
    public List<WatchPointDescriptor> getResourceTypeDescriptors()
    {
        return resourceTypeDescriptors;
    }
    
    public List<WatchPointDescriptor> getResourceGroupDescriptors()
    {
        return resourceGroupDescriptors;
    }
}
