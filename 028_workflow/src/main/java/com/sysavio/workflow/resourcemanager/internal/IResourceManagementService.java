/*
 * A Service that is handed the ServiceRegistry it should use.
 */
package com.sysavio.workflow.resourcemanager.internal;

import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;

public interface IResourceManagementService extends Service {
	public void setRegistry(ServiceRegistry registry);
}
