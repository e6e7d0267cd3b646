package com.sysavio.workflow.resourcemanager.internal.lifecycle;

import com.ericsson.cms.neptune.cluster.task.DistributedMasterCallable;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.ResourceManagement;

/**
 * This is the implementation of a distributed callable that can be
 * used to query the master node to verify if the distributed cache
 * has been initialized.
 * 
 *
 */
public final class DistributedCacheInitializedTask implements DistributedMasterCallable<Boolean> {

	private static final long serialVersionUID = 1129066888739577689L;
	
	/**
	 * Returns false instead of failing when no ResourceManagement service is registered, so the
	 * caller keeps polling.
	 */
	@Override
	public Boolean call() throws Exception {
		final ResourceManagement resourceManagementService = 
			ServiceRegistry.getDefault().lookup(ResourceManagement.class);
		
		if (resourceManagementService != null) {
			return resourceManagementService.isDistributedCacheInitialized();
		} else {
			return false;
		}		
	}
}
