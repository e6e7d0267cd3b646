package com.sysavio.workflow.resource.sanity;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.sysavio.workflow.auth.IUserProvider;
import com.sysavio.workflow.auth.User;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;
import com.sysavio.workflow.web.neptune.exception.NeptuneException;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The sanity service checks human resources (users) and takes them offline when the corresponding
 * user no longer has user task permissions.
 */
public class HumanResourceSanityService implements IHumanResourceSanityService {
	/**
	 * Logs each resource checked and each one taken offline, so a full scan writes one info line
	 * per resource.
	 */
	private static final Logger LOGGER = Logger.getLogger(HumanResourceSanityService.class);

	private ResourceManagement resourceManager;
	private IUserProvider userProvider;
	
	@Override
	public String getServiceName() {
		return HumanResourceSanityService.class.getName();
	}

	@Override
	public void start() {}
	
	@Override
	public void stop() {}

	/**
	 * Takes offline every online resource under system id "04" whose user name is not among the
	 * users with user task permissions.
	 */
	@Override
	public void checkAllHumanResources() {
		try {
			Map<String, User> users = getUsers();
			
			List<Resource> resources = getResourceManager().getResourcesBySystemId("04");
			for (Resource r : resources) {
				// Each resource has its own try, so one failing resource does not stop the rest of
				// the scan.
				try {
					LOGGER.info("checking resource: " + r);
					if (!isUserQualifiedForResource(users, r)){
						invalidResource(r);
					}
				} catch (Exception e) {
					LOGGER.warn("error deleting resource" + r, e);
				}
			}
		} catch (NeptuneException e) {
			LOGGER.warn("cannot check human resource, error " + e.getLocalizedMessage());
		}
	}

	/**
	 * Indexed by user name. A null user is keyed as "". Guava's uniqueIndex throws
	 * IllegalArgumentException when two users share a name.
	 */
	private Map<String, User> getUsers() {
		return Maps.uniqueIndex(userProvider.getUsersWithUserTaskPermissions(), new Function<User, String >() {
			@Override
			public String apply(User input) {
				return input == null ? "": input.getUserName();
			}
		});

	}
	
	/**
	 * Checks whether the user of the resource is among the users with user task permissions.
	 * 
	 * @param users users with user task permissions, keyed by user name
	 * @param r user resource
	 * @return true if the resource's user is qualified
	 */
	private boolean isUserQualifiedForResource(Map<String, User> users, Resource r) {
		return users.containsKey(r.getUserName());
	}
	
	/**
	 * Only ONLINE resources are switched offline. Resources in any other state are left as they
	 * are, and none is ever deleted here.
	 */
	private void invalidResource(Resource r)  throws Exception {
		if (r.getAdministrationState() == ResourceState.ONLINE)  {
			getResourceManager().setResourceOffline(r.getId());
			LOGGER.info("take resource offline: " + r);
		}
	}

	private ResourceManagement getResourceManager() {
		// The manager is looked up in the registry on first use and then cached.
		if (resourceManager == null) {
			resourceManager = ServiceRegistry.getDefault().lookup(ResourceManagement.class);
		}
		return resourceManager;
	}

	/**
	 * Must be set before a check runs, because getUsers has no fallback lookup.
	 */
	public void setUserProvider(IUserProvider userProvider) {
		this.userProvider = userProvider;
	}
}
