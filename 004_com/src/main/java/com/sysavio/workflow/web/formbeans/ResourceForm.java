/*
 * Carries one resource's attributes as strings and arrays: identifiers, connection and heartbeat
 * settings, group membership, and administrative and operational status. Most members are plain
 * accessors, and the logic sits in three getters. getOperationalStatus rewrites two error states
 * into fixed keys. getResourceGroup joins the names of the attached groups. getCanBeDeleted
 * reports "true" only when both statuses are offline.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;

import java.util.Iterator;
import java.util.Set;

public class ResourceForm extends BaseForm
{
	private static final long serialVersionUID = 1L;
	

    /**
     * Numeric-looking values such as heartBeatFrequency and maxConcurrentUsage are kept as
     * unparsed strings; this class does no conversion or validation.
     */
    private String id = null;
    private String resourceTypeId = null;
    private String resourceTypeName = null;
    /**
     * Starts as an empty array rather than null, whereas resourceGroupNames starts as null.
     */
    private String[] resourceGroupIds = new String[0];
    private String[] resourceGroupNames = null;
    private String name = null;
    private String userName = null;
    private String connectionString = null;
    /**
     * The two connection-type fields and the heartbeat connection string start as empty strings
     * rather than null.
     */
    private String connectionStringType = "";
    private String heartBeatConnectionString = "";
    private String heartBeatConnectionStringType = "";
    private String heartBeatFrequency = null;
    private String maxConcurrentUsage = null;    
    private String protectionKey = null;
    private String functionalType = null;
    
    /**
     * A new resource starts administratively online but operationally offline, so getCanBeDeleted
     * returns "false" until the admin status is set to offline.
     */
    private String adminStatus = ResourceState.ONLINE.getStateName();  // default to online
    private String operationalStatus = ResourceState.OFFLINE.getStateName();
   
    /**
     * Empty array by default, while selectedResourceGroups starts as null.
     */
    private String[] selectedResources = new String[0];
    private String[] selectedResourceGroups = null;
    
    private String adminStatusId = null;
    private String operationalStatusId = null;
    private String resourceGroupId;
    private Set<ResourceGroup> resourceGroups = null;
    /**
     * Replacement values that getOperationalStatus writes for the two error states.
     */
    private static final String INITIALIZATION_ERROR = "Initialization_Error";
    private static final String HEARTBEAT_ERROR = "Heartbeat_Error";
 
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
	
	
	/**
	 * Trims the stored status and compares it, ignoring case, with the initialization-error and
	 * heartbeat-error state names. On a match it overwrites the field with the matching key, so
	 * later reads return the key rather than the value that was set. A null status throws
	 * NullPointerException at trim, and any other value is returned unchanged.
	 */
	public String getOperationalStatus() {
		
		if(ResourceState.INITIALIZATION_ERROR.getStateName().equalsIgnoreCase(operationalStatus.trim())){
			operationalStatus = INITIALIZATION_ERROR;
		}else if(ResourceState.HEARTBEAT_ERROR.getStateName().equalsIgnoreCase(operationalStatus.trim())){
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

	/**
	 * Joins the group names in the set's iteration order with ", " between them: groups A and B
	 * give "A, B", and an empty set gives "". The set starts as null, so setResourceGroups must be
	 * called first or iterator() throws NullPointerException.
	 */
	public String getResourceGroup() {
		String resourceGroupNames = "";
		Set<ResourceGroup> collection = this.resourceGroups;
		Iterator resourceGroupItr = collection.iterator();
		while (resourceGroupItr.hasNext()) {
			resourceGroupNames += ((ResourceGroup) resourceGroupItr.next())
					.getName();
			if (resourceGroupItr.hasNext()) {
				resourceGroupNames += ", ";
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
	 * Both statuses must match the offline state name exactly, case-sensitively. The check goes
	 * through getOperationalStatus, which may rewrite the stored status. The result is the string
	 * "true" or "false", not a boolean.
	 */
	public String getCanBeDeleted() {
		if (ResourceState.OFFLINE.getStateName().equals(getAdminStatus()) 
				&&  ResourceState.OFFLINE.getStateName().equals(getOperationalStatus())){
			return "true";
		}else{
			return "false";
		}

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

	public void setHeartBeatConnectionStringType(String heartBeatConnectionStringType) {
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
