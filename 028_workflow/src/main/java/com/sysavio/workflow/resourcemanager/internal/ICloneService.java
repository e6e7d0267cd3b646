/*
 * Declares cloning of resource types, resources and resource groups; the resource and group
 * overloads add detached flags, and the group variant also takes a separate flag for its queue.
 */
package com.sysavio.workflow.resourcemanager.internal;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;

public interface ICloneService extends IResourceManagementService {
	public ResourceType cloneResourceType(ResourceType rt);
	public Resource cloneResource(Resource r);
	public Resource cloneResource(Resource r, boolean detached);
	public ResourceGroup cloneResourceGroup(ResourceGroup rg);
	public ResourceGroup cloneResourceGroup(ResourceGroup rg, boolean detached);
	public ResourceGroup cloneResourceGroup(ResourceGroup rg, boolean detached, boolean detachedQueue);
}
