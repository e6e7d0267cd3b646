/*
 * Declares the plugin manager service. It offers lookups of resource type and group descriptors by
 * name, and calls through which callers report missing types, missing groups and groups rejected
 * for unmet dependencies. Getters return these failures as FailureDescriptor lists.
 */
package com.sysavio.workflow.pluginmanager;

import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.pluginmanager.entities.FailureDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceGroupDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;

import java.util.Collection;
import java.util.List;

public interface PluginManagement extends Service
{
	List<ResourceTypeDescriptor> getResourceTypeDescriptors();

	ResourceTypeDescriptor getResourceTypeDescriptor(String typeName);

	List<ResourceGroupDescriptor> getResourceGroupDescriptors();

	ResourceGroupDescriptor getResourceGroupDescriptor(String groupName);

	void addMissingResourceTypeDescriptor(ResourceType resourceType);

	void notifyMissingResourceGroup(String resourceGroupName, String resourceTypeName);

	/**
	 * The two overloads take unmet dependencies either as a collection of names or as one
	 * preformatted string.
	 */
	void notifyUnacceptedResourceGroupDescriptor(ResourceGroupDescriptor resourceGroupDescriptor, Collection<String> unmetDependencies);
	void notifyUnacceptedResourceGroupDescriptor(ResourceGroupDescriptor resourceGroupDescriptor, String unmetDependencies);

	List<FailureDescriptor> getFailureDescriptors();

	/**
	 * Looks up a descriptor by resource type name, separately from getResourceTypeDescriptor.
	 */
	ResourceTypeDescriptor getNonLicensedDescriptor(String resourceType);

	List<FailureDescriptor> getFailedResourceGroupDescriptors();

	List<FailureDescriptor> getMissingResourceGroups();

	List<FailureDescriptor> getUnacceptedResourceGroupDescriptors();

	List<ResourceTypeDescriptor> getNonLicensedDescriptors();
}
