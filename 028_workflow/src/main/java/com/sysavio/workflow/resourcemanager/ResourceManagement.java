package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.core.service.Service;

/**
 * Plugin service interface to the Resource Manager
 */
public interface ResourceManagement extends IResourceTypeService,
		                                   IResourceGroupService,
		                                   IResourceService,
		                                   Service {
    
	/**
	 * The system Id of human resource type. 
	 */
	String HUMAN_RESOURCE_SYSTEM_ID = "04";

	/**
	 * Check if the Distributed Cache has been initialized
	 */
	boolean isDistributedCacheInitialized();
	
	/**
	 * Check if the ResourceManagement Service has been started
	 */
	boolean isStarted();
}
