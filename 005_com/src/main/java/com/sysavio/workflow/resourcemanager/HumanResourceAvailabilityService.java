/*
 * Implements the user-availability check by looking up the ResourceManagement service in the
 * default ServiceRegistry, logging the resource bound to the given user and the connection string
 * of every known resource, and then answering false.
 */
package com.sysavio.workflow.resourcemanager;

import com.sysavio.neptune.authorization.service.IUserAvailabilityService;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.util.List;

import org.apache.log4j.Logger;

public class HumanResourceAvailabilityService implements IUserAvailabilityService {
	
	/**
	 * The {@link org.apache.log4j.Logger Logger} used for this object.
	 */
	private static Logger logger = Logger.getLogger(HumanResourceAvailabilityService.class);

	/* (non-Javadoc)
	 * @see com.sysavio.neptune.authorization.service.IUserAvailabilityService#isBusy(java.lang.String)
	 */
	@SuppressWarnings("unused")
	public boolean isBusy(String username) {
	    ResourceManagement resourceManagement = ServiceRegistry.getDefault().lookup(ResourceManagement.class);
	    if (resourceManagement.getResourceByUser(username) != null) {
	        logger.info(username + ", resourceManagement.getResourceByUser(username)=" + resourceManagement.getResourceByUser(username));
	    }
	    List<Resource> resourceList = resourceManagement.getAllResources();
	    for (Resource resource : resourceList) {
	        logger.info("connString=" + resource.getConnectionString());
	    }
		// The answer does not depend on the lookups above, which only produce log output.
		return false;
	}

}
