/*
 * Lets a caller attach a resource type id to a request and later remove it.
 */
package com.sysavio.workflow.resourcemanager.internal;

public interface IResourceTypeIdAware {
	public void setResourceTypeIdForRequest(Long resourceTypeId);

	public void removeResourceTypeIdForRequest();
}
