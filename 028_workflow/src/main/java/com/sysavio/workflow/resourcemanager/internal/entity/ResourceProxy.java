package com.sysavio.workflow.resourcemanager.internal.entity;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.ResourceManagementException;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.entities.ResourceUser;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 *	Proxy for a Resource that holds only the id and delegates all data members to the
 *	Resource obtained lazily from the ResourceManagement service on first access.
 *	If that lookup fails, a lightweight Resource containing only the id is used instead.
 *
 */
public class ResourceProxy extends Resource
{
	/**
	 * Only the id and the fields of the superclass are serialized. A deserialized proxy loads its
	 * delegate again on first access.
	 */
	private static final long serialVersionUID = -3545838218239201950L;
	/**
	 * Holds the loaded resource, or the id-only fallback. Null means no lookup has succeeded or
	 * fallen back yet.
	 */
	private transient Resource resource = null;

	/**
	 *	Convenience constructor
	 */
	public ResourceProxy()
	{
	}

	/**
	 *	Convenience constructor which accepts one parameter denoting resource id
	 */
	public ResourceProxy(long resourceId)
	{
		// Only the id is set here and no service call is made. Both the lookup and equals/hashCode
		// depend on this id.
		super(resourceId);
	}

	/**
	 *	Returns a flag indicating whether this resource has been activated within the resource manager
	 *
	 *	@return boolean true = active, false = inactive
	 */
	@Override
	public boolean getActive()
	{
		// Like every accessor below, this triggers the lazy lookup on first use.
		return getResource().getActive();
	}

	/**
	 *	Set the resource active flag.
	 *
	 *	@param active = true to be active, otherwise false
	 */
	@Override
	public void setActive(boolean active)
	{
		// Setters write to the cached delegate. After a failed lookup, the value goes to the
		// id-only fallback held by this proxy.
		getResource().setActive(active);
	}

	/**
	 *	Returns the administrative state of the resource.
	 *
	 *	@return ResourceState
	 */
	@Override
	public ResourceState getAdministrationState()
	{
		return getResource().getAdministrationState();
	}

	/**
	 *	Sets the administrative state of the resource.
	 *
	 *	@param ResourceState the administration state of the resource
	 */
	@Override
	public void setAdministrationState(ResourceState administrationState)
	{
		getResource().setAdministrationState(administrationState);
	}

	/**
	 *	Returns a String representing the connection string of the resource
	 *
	 *	@return String
	 */
	@Override
	public String getConnectionString()
	{
		return getResource().getConnectionString();
	}

	/**
	 *	Set the connection string used to acquire this resource.
	 *
	 *	@param String the connectionString
	 */
	@Override
	public void setConnectionString(String connectionString)
	{
		getResource().setConnectionString(connectionString);
	}

	/**
	 *	Returns a string representing the resource functional type
	 *
	 *	@return String
	 */
	@Override
	public String getFunctionalType()
	{
		return getResource().getFunctionalType();
	}

	/**
	 *	Sets a string representing the resource functional type
	 *
	 *	@param String functionalType
	 */
	@Override
	public void setFunctionalType(String functionalType)
	{
		getResource().setFunctionalType(functionalType);
	}

	/**
	 *	Gets a string representing the heartbeat connection string of the resource.
	 *
	 *	@return String
	 */
	@Override
	public String getHeartbeatConnectionString()
	{
		return getResource().getHeartbeatConnectionString();
	}

	/**
	 *	Sets a string representing the heartbeat connection string of the resource.
	 *
	 *	@param String heartbeatConnectionString
	 */
	@Override
	public void setHeartbeatConnectionString(String heartbeatConnectionString)
	{
		getResource().setHeartbeatConnectionString(heartbeatConnectionString);
	}

	/**
	 *	Gets a long representing the time in milliseconds between heartbeats
	 *
	 *	@return Long
	 */
	@Override
	public Long getHeartbeatFrequency()
	{
		return getResource().getHeartbeatFrequency();
	}

	/**
	 *	Sets a long representing the time in milliseconds between heartbeats
	 *
	 *	@param Long heartbeatFrequency
	 */
	@Override
	public void setHeartbeatFrequency(Long heartbeatFrequency)
	{
		getResource().setHeartbeatFrequency(heartbeatFrequency);
	}

	/**
	 *	Gets the number of concurrent users the resource is allowed to handle.
	 *	This may be different than the number of users that are actually added.
	 *
	 *	@return int
	 */
	@Override
	public int getMaxConcurrentUsers()
	{
		return getResource().getMaxConcurrentUsers();
	}

	/**
	 *	Sets the number of concurrent users the resource is allowed to handle.
	 *	This may be different than the number of users that are actually added.
	 *
	 *	@param int maxConcurrentUsers
	 */
	@Override
	public void setMaxConcurrentUsers(int maxConcurrentUsers)
	{
		getResource().setMaxConcurrentUsers(maxConcurrentUsers);
	}

	/**
	 *	Returns the name of this resource
	 *
	 *	@return String
	 */
	@Override
	public String getName()
	{
		return getResource().getName();
	}

	/**
	 *	Sets the name of this resource
	 *
	 *	@param String
	 */
	@Override
	public void setName(String name)
	{
		getResource().setName(name);
	}

	/**
	 *	Returns the name of a user to authenticate with
	 *
	 *	@return String
	 */
	@Override
	public String getUserName()
	{
		return getResource().getUserName();
	}

	/**
	 *	Sets the name of a user to authenticate with to acquire a resource
	 *
	 *	@param String
	 */
	@Override
	public void setUserName(String userName)
	{
		getResource().setUserName(userName);
	}

	/**
	 *	Returns the datetime that the resource was created.
	 *
	 *	@return Date
	 */
	@Override
	public Date getCreateDate()
	{
		return getResource().getCreateDate();
	}
    
	/**
	 *	Set the create date for the object
	 *
 	 *	@param Date the creation date of the resource
	 */
    @Deprecated
	@Override
	public void setCreateDate(java.util.Date createDate)
	{
		// Deprecated setters still forward to the delegate unchanged.
		getResource().setCreateDate(createDate);
	}

	/**
	 *	Returns the current state of the resource.
	 *
	 *	@return ResourceState
	 */
	@Override
	public ResourceState getOperationalState()
	{
		return getResource().getOperationalState();
	}

	/**
	 *	Set the operational state of the resource
	 *
	 *	@param ResourceState
	 */
	@Override
	public void setOperationalState(ResourceState operationalState)
	{
		getResource().setOperationalState(operationalState);
	}

	/**
	 *	Denotes whether the resource should ignore timeout ResourceUseEvents
	 *
	 *	@return boolean
	 */
	@Override
	public boolean getIgnoreTimeout()
	{
		return getResource().getIgnoreTimeout();
	}

	/**
	 *	Sets whether the resource should ignore timeout ResourceUseEvents
	 *
	 *	@param boolean
	 */
	@Override
	public void setIgnoreTimeout(boolean ignoreTimeout)
	{
		getResource().setIgnoreTimeout(ignoreTimeout);
	}

	/**
	 *	Returns the resource (cluster) type of the resource
	 */
	@Override
	public ResourceType getResourceType()
	{
		return getResource().getResourceType();
	}

	/**
	 *	Sets the resource (cluster) type of the resource
	 *
	 *	@param the ResourceType of the resource
	 */
	@Override
	public void setResourceType(ResourceType resourceType)
	{
		getResource().setResourceType(resourceType);
	}

	/**
	 *	Returns the collection of resource groups the resource participates in
	 */
	@Override
	public Set<ResourceGroup> getResourceGroups()
	{
		// Returns the delegate's own collection as the manager supplied it. Changes made through
		// it act on the delegate.
		return getResource().getResourceGroups();
	}

	/**
	 *	Sets the collection of resource groups the resource participates in
	 *
	 *	@param the Set<ResourceGroup> of individual resource groups
	 */
	@Override
	public void setResourceGroups(Set<ResourceGroup> resourceGroups)
	{
		getResource().setResourceGroups(resourceGroups);
	}

	/**
	 *	This convenience routine allows all of the resource groups for this resource to be removed
	 */
	@Override
	public void removeAllResourceGroups()
	{
		getResource().removeAllResourceGroups();
	}

	/**
	 *	This convenience routine allows the resource to be added to a resource group
	 */
	@Override
	public void addResourceGroup(ResourceGroup resourceGroup)
	{
		getResource().addResourceGroup(resourceGroup);
	}

	/**
	 *	This convenience routine allows the resource to be removed from a resource group
	 *
	 *	@param ResourceGroup to remove
	 */
	@Override
	public void removeResourceGroup(ResourceGroup resourceGroup)
	{
		getResource().removeResourceGroup(resourceGroup);
	}

	/**
	 *	Returns the ordered list of resourceGroups of this resource
	 *
	 *	@return List<ResourceGroup> of resourceGroups in ordered list
	 */
    @Deprecated
	@Override
	public List<ResourceGroup> getOrderedListOfResGroups()
	{
		return getResource().getOrderedListOfResGroups();
	}

	/**
	 *	Sets the ordered list of resourceGroups of this resource
	 *
	 *	@param orderedListOfResGroups the ordered list of ResourceGroup instances
	 */
    @Deprecated
	@Override
	public void setOrderedListOfResGroups(List<ResourceGroup> orderedListOfResGroups)
	{
		getResource().setOrderedListOfResGroups(orderedListOfResGroups);
	}

	/**
	 *	Returns the collection of users that are currently using this resource
	 *
	 *	@return Set<ResourceUser>
	 */
	@Override
	public Set<ResourceUser> getUsers()
	{
		return getResource().getUsers();
	}

	/**
	 *	Sets the collection of users that are currently using this resource
	 *
	 *	@param userList
	 */
    @Deprecated
	@Override
	public void setUsers(Set<ResourceUser> userList)
	{
		getResource().setUsers(userList);
	}

	/**
	 *	This convenience routine allows a resource user to be added to the resource
	 *
	 *	@param ResourceUser
	 */
	@Override
	public void addUser(com.sysavio.workflow.resourcemanager.entities.ResourceUser user)
	{
		getResource().addUser(user);
	}

	/**
	 *	This convenience routine allows a resource user to be removed from the resource
	 *
	 *	@param user the user to be removed
	 */
	@Override
	public void removeUser(com.sysavio.workflow.resourcemanager.entities.ResourceUser user)
	{
		getResource().removeUser(user);
	}

	/**
	 *	Returns the number of users of the resource
	 *
	 *	@return int
	 */
	@Override
	public int getUserCount()
	{
		// Taken from the delegate. It says nothing about getMaxConcurrentUsers, which may differ.
		return getResource().getUserCount();
	}

	/**
	 *	Compares using a lightweight resource holding only this proxy's id
	 *
	 *	@return boolean
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Builds a fresh Resource(id) on each call, so comparing never triggers the service
		// lookup. The result is the same whether or not the delegate has loaded.
		return getLightWeightResource().equals(obj);
	}

	/**
	 *	Hash code of a lightweight resource holding only this proxy's id, consistent with equals
	 */
	@Override
	public int hashCode()
	{
		// Uses the same id-only instance as equals. The hash therefore stays stable while the
		// proxy sits in a hash set, before and after loading.
		return getLightWeightResource().hashCode();
	}


	/**
	 *  This method overrides the default clone method so that the correct type of object 
	 *  is returned.
	 */
	@Override
	public ResourceProxy clone()
	{
		// The cast holds only while super.clone returns an object of this runtime class.
		ResourceProxy copy = (ResourceProxy) super.clone();
		if (resource != null)
		{
			copy.resource = resource.clone();
		}
		return copy;
	}

	/**
	 *	This method returns a brief description of the resource containing its id.
	 *
	 *	@return String
	 */
	@Override
	public String toString()
	{
		// Uses only the id, so logging a proxy never triggers a lookup.
		return "[" + getId() + "] ";
	}

    /**
	 *  This routine will check internally to determine if there is an actual Resource object
	 *  associated with this proxy.  If not, it will obtain it from the underlying resource manager service and store.
	 *
	 *  @return Resource
	 */
	private Resource getResource()
	{
		// The lookup runs once per instance. A null result from the manager leaves the field null,
		// so the next access repeats the lookup.
		if (resource == null)
		{
			try
			{
				ServiceRegistry serviceReg = ServiceRegistry.getDefault();
				// Assumes the registry maps this interface to a ResourceManagement implementation.
				// Any other type would fail the cast with ClassCastException.
				ResourceManagement manager = serviceReg.lookup(ResourceManagement.class);

				resource = manager.getResource(getId());
			}
			catch(ResourceManagementException rme)
			{
				// Only ResourceManagementException is handled, and its fallback is cached, so this
				// proxy never retries. Getters then return whatever a bare Resource(id) holds. Any
				// other exception propagates and leaves the field null.
				resource = getLightWeightResource();
			}
		}

		return resource;
	}


  /**
   *  This routine will return an object which contains only the resource id.
   *
   *  @return Resource
   */
  private Resource getLightWeightResource() 
  {
    // A new instance is built on every call and never stored.
    return new Resource(getId());
  }

}
