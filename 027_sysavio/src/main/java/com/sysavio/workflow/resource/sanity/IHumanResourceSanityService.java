package com.sysavio.workflow.resource.sanity;

import com.sysavio.workflow.core.service.Service;

/**
 * Checking the availabilities of human resources
 */
public interface IHumanResourceSanityService extends Service {
	/**
	 * Checks every human resource against current user task permissions.
	 */
	void checkAllHumanResources();
}
