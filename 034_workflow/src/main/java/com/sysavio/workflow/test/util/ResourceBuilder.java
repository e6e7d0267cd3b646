package com.sysavio.workflow.test.util;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;

import java.util.Collection;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

/**
 * ResourceBuilder is a fluent style builder of Resource objects.
 * The default values are type, resource group(s),
 * starting state(online), and name(random UUID) and connectionString(based on name).
 * constuct a ResouceBuilder with one of the following:
 * <ul>
 * <li>Type and resource group set</li>
 * <li>Resource example</li>
 * <li>prefix and resource example(optional, default will be the empty string)
 * </ul>
 * Call the fluent methods to change values,
 * call ResourceUtils.createResource to save the resource to the database and get the resulting resource.
 */
public class ResourceBuilder {
	private final ResourceType resourceType;
	private Set<ResourceGroup> resourceGroups;
	private String name = UUID.randomUUID().toString();
	private String connectionString = name + "@test.com";
	private String heartbeatConnectionString = null;
	private Long heartbeatFrequency = null;
	private int maxConcurrentUsers = 0;
	private boolean ignoreTimeout = false;
	private ResourceState startingState = ResourceState.ONLINE;

	protected ResourceBuilder(ResourceType resourceType, Set<ResourceGroup> resourceGroups, String prefix) {
		// A null prefix is treated as empty.
		if (prefix == null){
			prefix = "";
		}
		this.resourceType = resourceType;
		this.resourceGroups = resourceGroups;

		this.name = prefix+this.name;
        this.connectionString = prefix+this.connectionString;
	}

    /**
     * Assumes no prefix.
     */
	protected ResourceBuilder(ResourceType rt, Set<ResourceGroup> rg) {
	    this(rt, rg, "");
	}

    /**
     * @param prefix
     *            prefix to the name and connection string of the original resource
     */
	protected ResourceBuilder(Resource resource, String prefix) {
		// Copies the type, groups, heartbeat settings, user limit and timeout flag from the
		// example. The name, connection string and state are not copied.
		this(resource.getResourceType(), resource.getResourceGroups(), prefix);
		this.heartbeatConnectionString = resource.getHeartbeatConnectionString();
		this.heartbeatFrequency = resource.getHeartbeatFrequency();
		this.maxConcurrentUsers = resource.getMaxConcurrentUsers();
		this.ignoreTimeout = resource.getIgnoreTimeout();
	}

	/**
	 * Assume no prefix
	 */
	protected ResourceBuilder(Resource resource) {
		this(resource, "");
	}

	public ResourceBuilder resourceGroups(Set<ResourceGroup> value) {
		this.resourceGroups = value;
		return this;
	}

	/**
	 * Finds the ResourceGroup of this resource type based on the passed in name
	 *
	 * @param value
	 * @return ResourceBuilder
	 */
	public ResourceBuilder resourceGroup(final String value) {

		Collection<ResourceGroup> filtered = Collections2.filter(ResourceUtils.getResourceGroupsByResourceType(this.resourceType.getId()), new Predicate<ResourceGroup>() {
			@Override
			public boolean apply(ResourceGroup g) {
				return g.getName().equals(value);
			}
		});

		// Copying into a HashSet keeps the builder from holding the live filtered view.
		Set<ResourceGroup> set = new HashSet<ResourceGroup>(filtered);

		// If several groups share the name, all of them are kept.
		if (filtered.size() > 0)
			return resourceGroups(set);

		throw new NoSuchElementException("No Resource Group found with name: " + value + " for ResourceType: "
				+ this.resourceType.getName());
	}

	public ResourceBuilder name(String value) {
		this.name = value;
		return this;
	}

	public ResourceBuilder connectionString(String value) {
		this.connectionString = value;
		return this;
	}

	public ResourceBuilder heartbeatConnectionString(String value) {
		this.heartbeatConnectionString = value;
		return this;
	}

	public ResourceBuilder heartbeatFrequency(Long value) {
		this.heartbeatFrequency = value;
		return this;
	}

	public ResourceBuilder maxConcurrentUsers(Integer value) {
		// Unboxing a null value throws NullPointerException. The same holds for ignoreTimeout.
		this.maxConcurrentUsers = value;
		return this;
	}

	public ResourceBuilder ignoreTimeout(Boolean value) {
		ignoreTimeout = value;
		return this;
	}

	public ResourceBuilder initialState(ResourceState value) {
		this.startingState = value;
		return this;
	}

	/**
	 * redirect connection strings to the resource web server.
	 */
	public ResourceBuilder usesHTTPConnectionString() {
		// Uses the current name, so name() must be called first to take effect. The heartbeat
		// string is redirected only when it is already set.
		this.connectionString = "http://localhost:8080/" + name;
		if (this.heartbeatConnectionString != null) {
			this.heartbeatConnectionString = this.connectionString;
		}
		return this;
	}

	/**
	 * Each build creates a new Resource, but every built resource shares the builder's
	 * resourceGroups set.
	 */
	public Resource build() {
		Resource resource = new Resource();
		resource.setResourceType(this.resourceType);
		resource.setResourceGroups(this.resourceGroups);
		resource.setName(this.name);
		resource.setConnectionString(this.connectionString);
		resource.setHeartbeatConnectionString(this.heartbeatConnectionString);
		resource.setHeartbeatFrequency(this.heartbeatFrequency);
		resource.setMaxConcurrentUsers(this.maxConcurrentUsers);
		resource.setIgnoreTimeout(this.ignoreTimeout);
		resource.setAdministrationState(this.startingState);
		return resource;
	}

}
