/*
 * Joins ResourceManagement with IColleague and exposes a local ServiceRegistry.
 */
package com.sysavio.workflow.resourcemanager.internal;

import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.ResourceManagement;

public interface IResourceManagementInternal extends ResourceManagement, IColleague {
	ServiceRegistry getLocalRegistry();
}
