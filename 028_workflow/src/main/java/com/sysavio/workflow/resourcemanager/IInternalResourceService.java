/*
 * Service contract that reports whether an internal resource is needed or queuing is disabled, and
 * adds or removes workflows by id.
 */
package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.core.service.Service;

public interface IInternalResourceService extends Service {

	public abstract boolean needsResource(long internalResourceId);

	public abstract boolean isResourceQueuingDisabled(String extensionId);

	public abstract void add(long workflowId);

	public abstract void remove(long workflowId);

}
