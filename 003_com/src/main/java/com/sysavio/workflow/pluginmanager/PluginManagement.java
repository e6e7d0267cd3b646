package com.sysavio.workflow.pluginmanager;

import com.sysavio.workflow.core.licensing.InvalidLicenseException;
import com.sysavio.workflow.pluginmanager.entities.FailureDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceGroupDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;

import java.util.Collection;
import java.util.List;

/**
 * <code>PluginManagement</code>
 *
 * Interface for the Management of Plugins based on the ResourceType that they
 * handle.
 *
 */
public interface PluginManagement
{

    /**
     * Returns a <code>List&lt;ResourceTypeDescriptor&gt;</code> of all
     * registered resource type descriptors.
     *
     * @return a <code>List&lt;ResourceTypeDescriptor&gt;</code> of all
     *         registered resource type descriptors.
     */
    public List<ResourceTypeDescriptor> getResourceTypeDescriptors();

    /**
     * Returns a specific <code>ResourceTypeDescriptor</code>.
     *
     * @param resourcetype
     *            the name of the resource type to find.
     * @return the descriptor if found, null otherwise.
     */
    public ResourceTypeDescriptor getResourceTypeDescriptor(String resourcetype);

    /**
     * Returns a list of <code>ResourceGroupDescriptor</code>s.
     *
     * @return a list of <code>ResourceGroupDescriptor</code>s.
     */
    public List<ResourceGroupDescriptor> getResourceGroupDescriptors();

    /**
     * Provides access to <code>ResourceGroupDescriptor</code> based on the
     * resource group name.
     *
     * @param resourceGroupName
     *            the name of the resource group to look for.
     * @return the resource group descriptor if found, null otherwise.
     */
    public ResourceGroupDescriptor getResourceGroupDescriptor(String resourceGroupName);

    /**
     * Adds a missing <code>ResourceTypeDescriptor</code> to the current list
     * of registered resource type descriptors.
     *
     * @param resourceType
     *            the resource type for which a descriptor is missing.
     */
    public void addMissingResourceTypeDescriptor(ResourceType resourceType);

    /**
     * Adds a resource group descriptor that is not referenced in the resource
     * group profile.
     *
     * @param resourceGroupName
     *            not referenced resource group descriptor.
     * @param resourceTypeName
     *            the resource group referenced resource type.
     */
    public void notifyMissingResourceGroup(String resourceGroupName, String resourceTypeName);

    /**
     * Adds a resource group descriptor that could not be configured properly.
     *
     * @param resourceGroupDescriptor
     *            is the resource group descriptor with failure.
     * @param reasons
     *            is a list of reason entries describing the failures.
     */
    public void notifyUnacceptedResourceGroupDescriptor(
            ResourceGroupDescriptor resourceGroupDescriptor, Collection<String> reasons);

    /**
     * Adds a resource group descriptor that could not be configured properly.
     *
     * @param resourceGroupDescriptor
     *            is the resource group descriptor with failure.
     * @param reason
     *            is a single reason describing the failure.
     */
    public void notifyUnacceptedResourceGroupDescriptor(
            ResourceGroupDescriptor resourceGroupDescriptor, String reason);

    /**
     * Returns a list of all currently recorded failures.
     *
     * @return a <code>List&lt;FailureDescriptor&gt;</code> of all currently
     *         recorded failures.
     */
    public List<FailureDescriptor> getFailureDescriptors();

    /**
     * Provides access to resource type descriptors which are not licensed for
     * implementation.
     *
     * @param resourceTypeId
     *            partially qualified resource type id to locate a non-licensed
     *            descriptor.
     * @return the resource type descriptor if found, null otherwise.
     */
    public ResourceTypeDescriptor getNonLicensedDescriptor(String resourceTypeId);

    /**
     * Get the list of failures for resource group descriptors which could
     * not be processed properly by the plugin framework.
     *
     * @return a list of failures for resource group descriptors which could
     *         not be processed properly by the plugin framework.
     */
    public List<FailureDescriptor> getFailedResourceGroupDescriptors();

    /**
     * Get the list resource groups descriptors that were not referenced in the
     * resource group pool configuration.
     *
     * @return the list resource groups descriptors that were not referenced in
     *         the resource group pool configuration.
     */
    public List<FailureDescriptor> getMissingResourceGroups();

    /**
     * Gets the list of resource group descriptors that were not accepted.
     *
     * @return list of resource group descriptors that were not accepted.
     */
    public List<FailureDescriptor> getUnacceptedResourceGroupDescriptors();

    /**
     * Gets the list of all resource type descriptors that are not licensed.
     *
     * @return list of all resource type descriptors that are not licensed.
     */
    public List<ResourceTypeDescriptor> getNonLicensedDescriptors();

    /**
     * Initializes the Plugin Management engine.
     *
     * @throws InvalidLicenseException
     */
    public void initialize() throws InvalidLicenseException;

    /**
     * Stops the Plugin Management engine.
     */
    public void shutdown();
}
