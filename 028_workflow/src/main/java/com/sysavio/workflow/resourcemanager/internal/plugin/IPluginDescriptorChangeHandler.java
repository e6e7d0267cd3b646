/*
 * Contract for reacting to changed plugin descriptors: one call per resource type descriptor, and
 * one per resource group descriptor that also receives the group's previous descriptor.
 */
package com.sysavio.workflow.resourcemanager.internal.plugin;

import com.sysavio.workflow.pluginmanager.entities.ResourceGroupDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;
import com.sysavio.workflow.resourcemanager.internal.IResourceManagementService;

public interface IPluginDescriptorChangeHandler extends IResourceManagementService {
	public void handleResourceTypeDescriptorChange(ResourceTypeDescriptor descriptor);
	public void handleResourceGroupDescriptorChange(ResourceGroupDescriptor descriptor, ResourceGroupDescriptor oldDescriptor);
}
