/*
 * Declares lookups of a resource container by token id and of resource type ids by group, resource
 * or device, plus a setter that records a group's type id.
 */
package com.sysavio.workflow.resourcemanager.internal;

import com.sysavio.workflow.resourcemanager.ResourceContainer;

public interface ILocatorService extends IResourceManagementService {
	public ResourceContainer findResource(long tokenId);

	public Long getResourceTypeIdForGroup(long resourceGroupId);

	public Long getResourceTypeIdForGroupName(String resourceGroupName);

	public void setResourceTypeIdForGroup(long resourceGroupId, long resourceTypeId);

	public Long getResourceTypeIdForResource(long resourceId);

	public Long getResourceTypeIdForResourceName(String resourceName);

	public Long getResourceTypeIdForDevice(String systemId);
}
