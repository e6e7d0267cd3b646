/*
 * Holds one resource's fields for a form, plus arrays of selected resource and resource group ids.
 * Most members are plain get/set pairs, and three getters derive values. getOperationalStatus
 * turns the full names of the two error states into short display names and stores the result
 * back. getResourceGroup joins the names of the resource's groups into one string, and
 * getCanBeDeleted reports whether both statuses are offline. Because getCanBeDeleted calls
 * getOperationalStatus, checking whether a resource can be deleted can also rewrite the stored
 * operational status.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;

import java.util.Iterator;
import java.util.Set;

public class ResourceForm extends BaseForm {
	
	private static final long serialVersionUID = 1L;

	private String id = null;
	private String resourceTypeId = null;
	private String resourceTypeName = null;
	/**
	 * Unlike resourceGroupNames, this array starts empty rather than null, so code can iterate it
	 * before any ids are set.
	 */
	private String[] resourceGroupIds = new String[0];
	private String[] resourceGroupNames = null;
	
	private String name = null;
	private String userName = null;
	private String connectionString = null;
	/**
	 * The two connection string types and the heartbeat connection string start as empty strings,
	 * while the other text fields start null.
	 */
	private String connectionStringType = "";
	private String heartBeatConnectionString = "";
	private String heartBeatConnectionStringType = "";
	private String heartBeatFrequency = null;
	private String maxConcurrentUsage = null;
	private String protectionKey = null;
	private String functionalType = null;
	// Consider enum
	private String adminStatus = ResourceState.ONLINE.getStateName();
	private String operationalStatus = ResourceState.OFFLINE.getStateName();
		
	/**
	 * Starts as an empty array, while selectedResourceGroups starts null.
	 */
	private String[] selectedResources = new String[0];
	private String[] selectedResourceGroups = null;
	
	private String adminStatusId = null;
	private String operationalStatusId = null;
	
	private Set<ResourceGroup> resourceGroups = null;
	
	// Short display names for the error states
	private static final String INITIALIZATION_ERROR = "Initialization_Error";
	private static final String HEARTBEAT_ERROR = "Heartbeat_Error";
	
	private String resourceGroupId;
	
	private boolean ignoreTimeout;
	
	public boolean getIgnoreTimeout() {
		return ignoreTimeout;
	}

	public void setIgnoreTimeout(boolean ignoreTimeout) {
		this.ignoreTimeout = ignoreTimeout;
	}	
	
	
	public String getAdminStatus() {
		return adminStatus;
	}

	public void setAdminStatus(String adminStatus) {
		this.adminStatus = adminStatus;
	}

	public String getConnectionString() {
		return connectionString;
	}

	public void setConnectionString(String connectionString) {
		this.connectionString = connectionString;
	}

	public String getHeartBeatConnectionString() {
		return heartBeatConnectionString;
	}

	public void setHeartBeatConnectionString(String heartBeatConnectionString) {
		this.heartBeatConnectionString = heartBeatConnectionString;
	}

	public String getHeartBeatFrequency() {
		return heartBeatFrequency;
	}

	public void setHeartBeatFrequency(String heartBeatFrequency) {
		this.heartBeatFrequency = heartBeatFrequency;
	}

	
	public String getMaxConcurrentUsage() {
		return maxConcurrentUsage;
	}

	public void setMaxConcurrentUsage(String maxConcurrentUsage) {
		this.maxConcurrentUsage = maxConcurrentUsage;
	}

	public String getProtectionKey() {
		return protectionKey;
	}

	public void setProtectionKey(String protectionKey) {
		this.protectionKey = protectionKey;
	}

	
	public String[] getResourceGroupIds() {
		return resourceGroupIds;
	}

	public void setResourceGroupIds(String[] resourceGroupIds) {
		this.resourceGroupIds = resourceGroupIds;
	}

	public String[] getResourceGroupNames() {
		return resourceGroupNames;
	}

	public void setResourceGroupNames(String[] resourceGroupNames) {
		this.resourceGroupNames = resourceGroupNames;
	}

	public String getResourceTypeName() {
		return resourceTypeName;
	}

	public void setResourceTypeName(String resourceTypeName) {
		this.resourceTypeName = resourceTypeName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFunctionalType() {
		return functionalType;
	}

	public void setFunctionalType(String functionalType) {
		this.functionalType = functionalType;
	}

	public String getResourceTypeId() {
		return resourceTypeId;
	}

	public void setResourceTypeId(String resourceTypeId) {
		this.resourceTypeId = resourceTypeId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	
	public String getOperationalStatus() {
		// Compares the trimmed status to each error state name, ignoring case. On a match it
		// overwrites the field with the short constant, so later calls and getCanBeDeleted see the
		// short form. For example, a stored value that matches the heartbeat error state name
		// apart from case and surrounding spaces becomes Heartbeat_Error. Any other value is
		// returned exactly as stored, untrimmed. The field must not be null, since trim is called
		// on it.
		if (ResourceState.INITIALIZATION_ERROR.getStateName().equalsIgnoreCase(operationalStatus.trim())) {
			operationalStatus = INITIALIZATION_ERROR;
		} else if (ResourceState.HEARTBEAT_ERROR.getStateName().equalsIgnoreCase(operationalStatus.trim())){
			operationalStatus = HEARTBEAT_ERROR;
		}
		return operationalStatus;
	}

	public void setOperationalStatus(String operationalStatus) {
		this.operationalStatus = operationalStatus;
	}

	public String[] getSelectedResources() {
		return selectedResources;
	}

	public void setSelectedResources(String[] selectedResources) {
		this.selectedResources = selectedResources;
	}

	public Set<ResourceGroup> getResourceGroups() {
		return resourceGroups;
	}

	public void setResourceGroups(Set<ResourceGroup> resourceGroups) {
		this.resourceGroups = resourceGroups;
	}

	public String getResourceGroup() {
		// Joins group names with a comma and a space, in the set's iteration order, with no
		// separator after the last name. Groups A and B give "A, B", and an empty set gives an
		// empty string. resourceGroups starts null, so setResourceGroups must be called with a set
		// first.
		String resourceGroupNames = "";
		Set<ResourceGroup> collection = resourceGroups;
		Iterator resourceGroupItr = collection.iterator();
		while(resourceGroupItr.hasNext()) {
			resourceGroupNames = resourceGroupNames + 
			((ResourceGroup)resourceGroupItr.next()).getName();
			if(resourceGroupItr.hasNext()) {
				resourceGroupNames = resourceGroupNames + ", ";
			}
		}
		return resourceGroupNames;
	}

	public String getAdminStatusId() {
		return adminStatusId;
	}

	public void setAdminStatusId(String adminStatusId) {
		this.adminStatusId = adminStatusId;
	}

	public String getOperationalStatusId() {
		return operationalStatusId;
	}

	public void setOperationalStatusId(String operationalStatusId) {
		this.operationalStatusId = operationalStatusId;
	}

	public String[] getSelectedResourceGroups() {
		return selectedResourceGroups;
	}

	public void setSelectedResourceGroups(String[] selectedResourceGroups) {
		this.selectedResourceGroups = selectedResourceGroups;
	}

	/**
	 * Returns the text "true" or "false" rather than a boolean. The admin status must equal the
	 * offline state name exactly, case included. The operational status is read through its
	 * getter, which may rewrite the stored field.
	 */
	public String getCanBeDeleted() { 
		// Only a resource that is offline both administratively and operationally can be deleted
		if(ResourceState.OFFLINE.getStateName().equals(this.getAdminStatus()) && 
				ResourceState.OFFLINE.getStateName().equals(this.getOperationalStatus())){
			
			return "true";
		}		
		return "false";
	}

	public String getConnectionStringType() {
		return connectionStringType;
	}

	public void setConnectionStringType(String connectionStringType) {
		this.connectionStringType = connectionStringType;
	}

	public String getHeartBeatConnectionStringType() {
		return heartBeatConnectionStringType;
	}

	public void setHeartBeatConnectionStringType(
			String heartBeatConnectionStringType) {
		this.heartBeatConnectionStringType = heartBeatConnectionStringType;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getResourceGroupId() {
		return resourceGroupId;
	}

	public void setResourceGroupId(String resourceGroupId) {
		this.resourceGroupId = resourceGroupId;
	}

}
