package com.sysavio.workflow.resourcemanager.mgmt.allocation;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

/**
* Defines the relocation strategy used by the ResourceAllocationQueue to allocate
* resources.
*
*/
public interface ResourceAllocationStrategy {

	/**
	 * Allocate a resource for a given Resource Group.  More specifically, Find a resource from
	 * a Resource Group.
	 * @param resourceGroup The Resource Group from which a single resource will be allocated out
	 * 	of.  The group of resources in the Resource Group hosting the list of resources to allocate
	 * 	from.
	 * @return The allocated resource, if one is available.  null, if no appropriate resource is available.
	 */
	public Resource allocateResource(ResourceGroup resourceGroup);

}
