package com.sysavio.workflow.resourcemanager.internal.plugin;

import com.sysavio.workflow.pluginmanager.entities.ResourceGroupDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.internal.IResourceManagementService;

/**
 * Defines a contract for service to merge descriptor data with existing data.
 *
 */
public interface IPluginDescriptorMergeService extends IResourceManagementService
{
   /**
    * Merges resource type descriptor data into resource type data.
    * @param descriptor
    * @param resourceType
    * New <code>ResourceType</code> object if provided <code>resourceType</code> argument is null.
    * Otherwise updates and returns <code>resourceType</code>.
    */
   ResourceType mergeResourceType(ResourceTypeDescriptor descriptor, ResourceType resourceType);

   /**
    * Merges resource group descriptor data into resource group data.
    * @param descriptor
    * @param resourceGroup
    * New <code>ResourceGroup</code> object if provided <code>resourceGroup</code> argument is null.
    * Otherwise updates and returns <code>resourceGroup</code>.
    * @return null if validation fails for the descriptor
    */
   ResourceGroup mergeResourceGroup(ResourceGroupDescriptor descriptor, ResourceGroup resourceGroup, ResourceType resourceType);

   /**
    * Checks for conflicts between this descriptor and the resource type it will update.
    * This method will log warnings if it finds changes in a loss of functionality that administrators should know about.
    * @param descriptor data to be merged with resource type data
    * @param resourceType optional resource type to be updated with provided descriptor data, otherwise a new object will be created
    * @return false if provided resource type descriptor is invalid
    */
   boolean validateResourceTypeDescriptor(ResourceTypeDescriptor descriptor, ResourceType resourceType);

   /**
    * Checks for conflicts between this descriptor and the resource group it will update.
    * @param descriptor data to be merged with resource group data
    * @param resourceGroup optional resource group to be updated with provided descriptor data, otherwise a new object will be created
    * @return false if provided resource group descriptor is invalid
    */
   boolean validateResourceGroupDescriptor(ResourceGroupDescriptor descriptor, ResourceGroup resourceGroup);

}
