/*
 * Static test helpers wrap the ResourceManagement service, which is looked up from the default
 * ServiceRegistry on each call. They read resources and resource groups and switch resources
 * online or offline, alone or for every resource of a system id. They also start ResourceBuilder
 * instances from an existing resource and persist what a builder produces. Test resources are
 * cleaned up by name prefix: each one is taken offline, checked, deleted and then confirmed gone.
 */
package com.sysavio.workflow.test.util;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.DataOperationException;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.ResourceManagementException;
import com.sysavio.workflow.resourcemanager.ValidationException;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;

import java.util.Collection;
import java.util.List;

public class ResourceUtils {
	private ResourceUtils() {
	}

	public static Resource getResource(long id) throws ResourceManagementException {
		return getService().getResource(id);
	}
	
	public static List<ResourceGroup> getResourceGroupsByResourceType(long id){
	    return getService().getResourceGroupsByResourceType(id);
	}

	public static void setResourceOffline(long id) throws ResourceManagementException {
		getService().setResourceOffline(id);
	}

	public static void setResourceOnline(long id) throws ResourceManagementException {
		getService().setResourceOnline(id);
	}

	public static int getResourceUserCount(long id) throws ResourceManagementException {
		return getResource(id).getUserCount();
	}

	/**
	 * Create a ResouceBuilder from the first resource found with the given resource type system id.
     *
	 * @param resourceTypeSystemId
	 * @param prefix
	 *            prefix to the name and connection string of the original resource
	 * @return ResourceBuilder object to set connection strings, if necessary, and create the resource.
	 */
	public static ResourceBuilder getResourceBuilderFromSystemId(String resourceTypeSystemId, String prefix) {
		// The first resource returned for the system id supplies the type, groups and other
		// settings. An empty result has no index 0, so the List contract throws
		// IndexOutOfBoundsException.
		Resource exampleResource = getService().getResourcesBySystemId(resourceTypeSystemId).get(0);
		return new ResourceBuilder(exampleResource, prefix);
	}

    /**
     *  Assumes no prefix.
     */
	public static ResourceBuilder getResourceBuilderFromSystemId(String resourceTypeSystemId) {
	    return getResourceBuilderFromSystemId(resourceTypeSystemId, "");
	}

	/**
	 * Saves builder parameters to the database.
	 */
	public static Resource createResource(ResourceBuilder builder) throws DataOperationException, ValidationException {
		Resource resource = builder.build();
		// The service's returned resource is passed back, not the one built locally.
		return getService().createResource(resource);
	}

	public static void deleteResourcesWithPrefix(String resourceTypeSystemId, String prefix) throws ResourceManagementException {
		for (Resource resource : getResourcesWithPrefix(resourceTypeSystemId, prefix)) {
			setResourceOffline(resource.getId());
			// Re-reads the resource by connection string so the operational state checked is the
			// stored one after going offline.
			if (getService().getResourceByConnectionString(resource.getConnectionString())
					.getOperationalState() == ResourceState.OFFLINE) {
				getService().deleteResource(resource.getId());
			} else {
				// Throwing stops the loop, so later matching resources are left undeleted.
				throw new IllegalStateException("Resource " + resource.getName() + " would not go offline for cleanup.");
			}
			// A null lookup after the delete confirms the resource no longer exists.
			if (getService().getResourceByConnectionString(resource.getConnectionString()) != null) {
				throw new IllegalStateException("Resource " + resource.getName() + " did not get deleted.");
			}
		}
	}

	public static void setResourcesOffline(String resourceSystemId) throws ResourceManagementException {
		// The service is looked up once and reused for every resource of the system id.
		ResourceManagement resourceManagement = getService();
		for (Resource r : resourceManagement.getResourcesBySystemId(resourceSystemId)) {
			resourceManagement.setResourceOffline(r.getId());
		}
	}

	public static void setResourcesOnline(String resourceSystemId) throws ResourceManagementException {
		ResourceManagement resourceManagement = getService();
		for (Resource r : resourceManagement.getResourcesBySystemId(resourceSystemId)) {
			resourceManagement.setResourceOnline(r.getId());
		}
	}

	private static ResourceManagement getService() {
		return ServiceRegistry.getDefault().lookup(ResourceManagement.class);
	}

	public static List<ResourceGroup> getResourceGroupsByResourceTypeSystemId (String systemId) {
		ResourceType type = getService().getResourceTypeBySystemId(systemId);
		return getResourceGroupsByResourceType(type.getId());
	}
	
	public static Collection<Resource> getResourcesWithPrefix(String resourceTypeSystemId, final String prefix) {
		Collection<Resource> filtered = Collections2.filter(getService().getResourcesBySystemId(resourceTypeSystemId),
				new Predicate<Resource>() {
					@Override
					public boolean apply(Resource r) {
						// An empty prefix matches every resource, since any name starts with "".
						// For example, prefix "t1-" matches "t1-abc" but not "x-t1".
						return r.getName().startsWith(prefix);
					}
				});
		// The result is a lazy filtered view, so the predicate runs each time the collection is
		// iterated.
		return filtered;
	}
}
