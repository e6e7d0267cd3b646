/*
 * Holds the fixed string names under which a resource management instance registers its
 * schedulers, event handlers, caches and resource services; the class only groups constants.
 */
package com.sysavio.workflow.resourcemanager.internal.activator;

/**
 * The <code>ResourceManagementServices</code> class defines the exported 
 * service names for the services that will be registered within the 
 * service registry managed by a resource management service instance.
 */
public final class ResourceManagementServices {
	/**
	 * Both distributed scheduler names carry the "WFS:" prefix, unlike the local scheduler name
	 * below.
	 */
	public static final String DISTRIBUTED_EVENT_SCHEDULER = "WFS:ResourceManagementEventScheduler";
	public static final String DISTRIBUTED_UI_SCHEDULER = "WFS:ResourceManagementUIScheduler";
	/**
	 * Unlike its neighbours, this name is lowercase and hyphenated.
	 */
	public static final String LOCAL_EVENT_SCHEDULER = "resource-localEvents";
	public static final String DISTRIBUTED_EVENT_HANDLER = "ResourceManagementDistributedEventHandler";
	public static final String LOCAL_EVENT_HANDLER = "ResourceManagementLocalEventHandler";
	/**
	 * These four cache names share the "WFS:" prefix, while the container cache names below have
	 * none.
	 */
	public static final String RESOURCE_TYPE_CACHE = "WFS:ResourceTypeCache";
	public static final String RESOURCE_GROUP_CACHE = "WFS:ResourceGroupCache";
	public static final String RESOURCE_CACHE = "WFS:ResourceCache";
	public static final String RESOURCE_LICENSE_CACHE = "WFS:ResourceLicensingCache";
	public static final String RESOURCE_TYPE_CONTAINER_CACHE = "ResourceTypeContainerCache";
	public static final String RESOURCE_GROUP_CONTAINER_CACHE = "ResourceGroupContainerCache";
	public static final String RESOURCE_CONTAINER_CACHE = "ResourceContainerCache";
	/**
	 * Each local service name has a distributed counterpart below for the same resource kind.
	 */
	public static final String LOCAL_RESOURCE_TYPE_SERVICE = "LocalResourceTypeService";
	public static final String LOCAL_RESOURCE_GROUP_SERVICE = "LocalResourceGroupService";
	public static final String LOCAL_RESOURCE_SERVICE = "LocalResourceService";
	public static final String DISTRIBUTED_RESOURCE_TYPE_SERVICE = "DistributedResourceTypeService";
	public static final String DISTRIBUTED_RESOURCE_GROUP_SERVICE = "DistributedResourceGroupService";
	public static final String DISTRIBUTED_RESOURCE_SERVICE = "DistributedResourceService";
	
	/**
	 * Private so that the class is never instantiated; every member is static.
	 */
	private ResourceManagementServices() {
		
	}
}
