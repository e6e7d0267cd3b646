/*
 * Bundles the four objects involved in updating one resource group (its container, the previous
 * plugin class loader, the group descriptor and the group itself) into one value with getters and
 * setters and no logic of its own.
 */
package com.sysavio.workflow.resourcemanager.entities;

import com.sysavio.workflow.pluginmanager.entities.ResourceGroupDescriptor;
import com.sysavio.workflow.pluginmanager.internal.WatchPointPluginClassLoader;
import com.sysavio.workflow.resourcemanager.ResourceGroupContainer;

public class UpdateResourceGroupEntity {	
	private WatchPointPluginClassLoader oldLoader;
	private ResourceGroupContainer resourceGroupContainer;
	private ResourceGroupDescriptor resourceGroupDescriptor;
	private ResourceGroup resourceGroup;
	
	/**
	 * Fields are first cleared and then set through the setters, so after construction each field
	 * holds exactly the argument passed, null included.
	 */
	public UpdateResourceGroupEntity(ResourceGroupContainer container, WatchPointPluginClassLoader loader, ResourceGroupDescriptor descriptor, ResourceGroup group){
		oldLoader = null;
		resourceGroupContainer = null;
		resourceGroupDescriptor = null;
		resourceGroup = null;
		setOldLoader(loader);
		setResourceGroupContainer(container);
		setResourceGroupDescriptor(descriptor);
		setResourceGroup(group);
	}

	public WatchPointPluginClassLoader getOldLoader() {
		return oldLoader;
	}

	public void setOldLoader(WatchPointPluginClassLoader oldLoader) {
		this.oldLoader = oldLoader;
	}

	public ResourceGroupContainer getResourceGroupContainer() {
		return resourceGroupContainer;
	}

	public void setResourceGroupContainer(ResourceGroupContainer resourceGroupContainer) {
		this.resourceGroupContainer = resourceGroupContainer;
	}

	public ResourceGroupDescriptor getResourceGroupDescriptor() {
		return resourceGroupDescriptor;
	}

	public void setResourceGroupDescriptor(ResourceGroupDescriptor resourceGroupDescriptor) {
		this.resourceGroupDescriptor = resourceGroupDescriptor;
	}

	public ResourceGroup getResourceGroup() {
		return resourceGroup;
	}

	public void setResourceGroup(ResourceGroup resourceGroup) {
		this.resourceGroup = resourceGroup;
	}
	
}
