/*
 * Holds one resource's editable attributes as strings for a web form, along with its group
 * memberships, selection arrays and status values. Most members only store and return a field.
 * Three reads are derived: getOperationalStatus rewrites two error states into display strings,
 * getResourceGroup joins the names of the groups passed to setResourceGroups, and getCanBeDeleted
 * checks both statuses through their getters. A new form starts administratively online and
 * operationally offline, so it reports "false" for deletion until both statuses are set to the
 * offline state name.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;

import java.util.Iterator;
import java.util.Set;

public class ResourceForm extends BaseForm
{
    private static final long serialVersionUID = 1L;

    private String id = null ;
    private String resourceTypeId = null ;
    private String resourceTypeName = null ;
    /**
     * Starts as an empty array, so a read before any submission yields no ids rather than null;
     * resourceGroupNames and selectedResourceGroups, by contrast, start as null.
     */
    private String[] resourceGroupIds = new String[0] ;
    private String[] resourceGroupNames = null ;
    private String name = null ;
    private String userName = null ;
    private String connectionString = null;
    /**
     * Starts as an empty string, as do both heartbeat fields below, while connectionString itself
     * starts as null.
     */
    private String connectionStringType = "";
    private String heartBeatConnectionString = "";
    private String heartBeatConnectionStringType = "";
    private String heartBeatFrequency = null ;
    private String maxConcurrentUsage = null ;
    private String protectionKey = null ;
    private String functionalType = null ;
    /**
     * The defaults are ResourceState names, the same strings that getCanBeDeleted compares
     * against; with ONLINE here, a fresh form is not deletable.
     */
    private String adminStatus = ResourceState.ONLINE.getStateName();
    private String operationalStatus = ResourceState.OFFLINE.getStateName();
    private String[] selectedResources = new String[0];
    private String[] selectedResourceGroups = null;
    private String adminStatusId = null;
    private String operationalStatusId = null;
    /**
     * Stays null until setResourceGroups is called, and getResourceGroup iterates it directly, so
     * it must be set before that call.
     */
    private Set<ResourceGroup> resourceGroups = null;
    
    // display strings used for the error states
    private static final String INITIALIZATION_ERROR = "Initialization_Error";
    /**
     * getOperationalStatus writes these values into operationalStatus in place of the matching
     * ResourceState names.
     */
    private static final String HEARTBEAT_ERROR = "Heartbeat_Error";
    
    // --------
    private String resourceGroupId ;
	/**
	 * Whether the timeout of the activity is ignored.
	 */
    private boolean ignoreTimeout;
	public boolean getIgnoreTimeout()
	{
		return ignoreTimeout;
	}
	public void setIgnoreTimeout(boolean ignoreTimeout)
	{
		this.ignoreTimeout = ignoreTimeout;
	}

	
	public String getAdminStatus()
    {
        return adminStatus;
    }
    public void setAdminStatus(String adminStatus)
    {
        this.adminStatus = adminStatus;
    }
    
    public String getConnectionString()
    {
        return connectionString;
    }
    public void setConnectionString(String connectionString)
    {
        this.connectionString = connectionString;
    }
    
    public String getHeartBeatConnectionString()
    {
        return heartBeatConnectionString;
    }
    public void setHeartBeatConnectionString(String heartBeatConnectionString)
    {
        this.heartBeatConnectionString = heartBeatConnectionString;
    }
    
    public String getHeartBeatFrequency()
    {
        return heartBeatFrequency;
    }
    public void setHeartBeatFrequency(String heartBeatFrequency)
    {
        this.heartBeatFrequency = heartBeatFrequency;
    }
    
    public String getMaxConcurrentUsage()
    {
        return maxConcurrentUsage;
    }
    public void setMaxConcurrentUsage(String maxConcurrentUsage)
    {
        this.maxConcurrentUsage = maxConcurrentUsage;
    }
    
    public String getProtectionKey()
    {
        return protectionKey;
    }
    public void setProtectionKey(String protectionKey)
    {
        this.protectionKey = protectionKey;
    }
    
    public String[] getResourceGroupIds()
    {
        return resourceGroupIds;
    }
    public void setResourceGroupIds(String[] resourceGroupIds)
    {
        this.resourceGroupIds = resourceGroupIds;
    }
    
    public String[] getResourceGroupNames()
    {
        return resourceGroupNames;
    }
    public void setResourceGroupNames(String[] resourceGroupNames)
    {
        this.resourceGroupNames = resourceGroupNames;
    }
    
    public String getResourceTypeName()
    {
        return resourceTypeName;
    }
    public void setResourceTypeName(String resourceTypeName)
    {
        this.resourceTypeName = resourceTypeName;
    }
    
    public String getName()
    {
        return name;
    }
    public void setName(String name)
    {
        this.name = name;
    }
    public String getFunctionalType()
    {
        return functionalType;
    }
    public void setFunctionalType(String functionalType)
    {
        this.functionalType = functionalType;
    }
    public String getResourceTypeId()
    {
        return resourceTypeId;
    }
    public void setResourceTypeId(String resourceTypeId)
    {
        this.resourceTypeId = resourceTypeId;
    }
    public String getId()
    {
        return id;
    }
    public void setId(String id)
    {
        this.id = id;
    }
    /**
     * Compares the stored value, trimmed and ignoring case, with the two error state names. On a
     * match it overwrites the field with the matching display string, so the raw state name is
     * gone after the first read. A stored HEARTBEAT_ERROR state name in another case or with
     * surrounding spaces therefore comes back as "Heartbeat_Error"; any other value is returned
     * unchanged. The field must be non-null, since trim is called on it.
     */
    public String getOperationalStatus()
    {
        // map the error states to their display strings
        if((ResourceState.INITIALIZATION_ERROR.getStateName()).equalsIgnoreCase(operationalStatus.trim())){
            operationalStatus = INITIALIZATION_ERROR;
        }else if((ResourceState.HEARTBEAT_ERROR.getStateName()).equalsIgnoreCase(operationalStatus.trim())){
            operationalStatus = HEARTBEAT_ERROR;
        }
        return operationalStatus;
    }
    /**
     * Stores the raw value; mapping to a display string happens only on the next
     * getOperationalStatus call.
     */
    public void setOperationalStatus(String operationalStatus)
    {
        this.operationalStatus = operationalStatus;
    }
    
    public String[] getSelectedResources()
    {
        return selectedResources;
    }
    public void setSelectedResources(String[] selectedResources)
    {
        this.selectedResources = selectedResources;
    }
    
    public Set<ResourceGroup> getResourceGroups()
    {
        return resourceGroups;
    }
    public void setResourceGroups(Set<ResourceGroup> resourceGroups)
    {
        this.resourceGroups = resourceGroups;
    }
    
    /**
     * This returns the concatenated list of resource group names using comma delimiter
     * @return the comma separated resource group names
     */
    public String getResourceGroup()
    {
        String resourceGroupNames = "";
        
        // Reads the set passed to setResourceGroups; while it is still null, as on a new form, the
        // iterator call throws NullPointerException.
        Set<ResourceGroup> collection = this.resourceGroups;
        // Names come out in the set's iteration order, so the output order depends on the Set
        // implementation that was supplied.
        for (Iterator<ResourceGroup> resourceGroupItr = collection.iterator(); resourceGroupItr.hasNext();) 
        {
            ResourceGroup resourceGroup = (ResourceGroup) resourceGroupItr.next();
            resourceGroupNames += resourceGroup.getName();
            // The separator is added only when another group follows, so groups A and B give "A,
            // B", a single group gives just its name, and an empty set gives "".
            if(resourceGroupItr.hasNext())
                resourceGroupNames += ", ";                        
        }
        
        return resourceGroupNames;
    }
    
    public String getAdminStatusId()
    {
        return adminStatusId;
    }
    public void setAdminStatusId(String adminStatusId)
    {
        this.adminStatusId = adminStatusId;
    }
    public String getOperationalStatusId()
    {
        return operationalStatusId;
    }
    public void setOperationalStatusId(String operationalStatusId)
    {
        this.operationalStatusId = operationalStatusId;
    }
    public String[] getSelectedResourceGroups()
    {
        return selectedResourceGroups;
    }
    public void setSelectedResourceGroups(String[] selectedResourceGroups)
    {
        this.selectedResourceGroups = selectedResourceGroups;
    }

    /**
     * If the admin and operational status are OFFLINE, then the resource(s) can be deleted, return true, else, false
     */
    public String getCanBeDeleted()    
    {        
        // The admin status is compared exactly. The operational status is read through
        // getOperationalStatus, which may first rewrite the field to an error display string, and
        // is then also compared exactly, so surrounding spaces make the test fail. With the
        // defaults, admin ONLINE and operational OFFLINE, the result is "false".
        if (ResourceState.OFFLINE.getStateName().equals(this.getAdminStatus()) && ResourceState.OFFLINE.getStateName().equals(this.getOperationalStatus()))            
            return "true";        
        
        // Returns the text "false" rather than a boolean, like the "true" branch, so callers
        // compare strings.
        return "false";    
    }
    public String getConnectionStringType()
    {
        return connectionStringType;
    }
    public void setConnectionStringType(String connectionStringType)
    {
        this.connectionStringType = connectionStringType;
    }
    public String getHeartBeatConnectionStringType()
    {
        return heartBeatConnectionStringType;
    }
    public void setHeartBeatConnectionStringType(
            String heartBeatConnectionStringType)
    {
        this.heartBeatConnectionStringType = heartBeatConnectionStringType;
    }
    public String getUserName()
    {
        return userName;
    }
    public void setUserName(String userName)
    {
        this.userName = userName;
    }
	public String getResourceGroupId() {
		return resourceGroupId;
	}
	public void setResourceGroupId(String resourceGroupId) {
		this.resourceGroupId = resourceGroupId;
	}
  
    
}
