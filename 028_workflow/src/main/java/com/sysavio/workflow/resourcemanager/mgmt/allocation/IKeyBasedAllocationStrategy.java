package com.sysavio.workflow.resourcemanager.mgmt.allocation;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

/**
* Defines the API for a key based allocation strategy.
*
*/
public interface IKeyBasedAllocationStrategy extends ResourceAllocationStrategy {
	
	/**
	 * Allocate a resource for a given resource group.  More specifically, Find a resource from a Resource Group.
	 * @param resourceGroup The resource group that is hosting a list of resources from which a single resource
	 * 	will be allocated based on the given allocation key.
	 * @param allocationKey The connection string matching key used to find the resource.
	 * @return The allocated resource, if one is available.  null, if no appropriate resource is available.
	 */
	public Resource allocateResource(ResourceGroup resourceGroup, String allocationKey);

}
