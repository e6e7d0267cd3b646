package com.sysavio.workflow.resourcemanager.internal.entity;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.ResourceManagementException;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroupQueue;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;

import java.util.Set;

/**
 *	Proxy for a ResourceGroup that holds only the id and delegates all data members to the
 *	ResourceGroup obtained lazily from the ResourceManagement service.
 *
 *	If that lookup fails, a lightweight ResourceGroup containing only the id is used instead.
 *	Equality and hash code are always based on the lightweight representation.
 *
 */
public class ResourceGroupProxy extends ResourceGroup
{
	/**
	 * Only the id and the fields of the superclass are serialized. A deserialized proxy loads its
	 * delegate again on first access.
	 */
	private static final long serialVersionUID = -2718240428703372226L;

	/**
	 *  This field provides a stored way to navigate from any ResourceGroupProxy instance to the underlying
	 *  representation of a ResourceGroup.
	 */
	private transient ResourceGroup resourceGroup = null;

	/**
	 *  Convenience constructor
	 */
	public ResourceGroupProxy()
	{
	}

	/**
	 *  Convenience constructor which takes one parameter to denote the id
	 */
	public ResourceGroupProxy(long resourceGroupId)
	{
		// Only the id is set here and no service call is made. Both the lookup and equals/hashCode
		// depend on this id.
		super(resourceGroupId);
	}

	/**
	 *	Returns the functionalType of the resourceGroup
	 *
	 *	@return String
	 */
	@Override
	public String getFunctionalType()
	{
		return getResourceGroup().getFunctionalType();
	}

	/**
	 *	Sets the functionalType of the resourceGroup
	 *
	 *	@param String functionalType
	 */
	@Override
	public void setFunctionalType(String functionalType)
	{
		// Setters write to the cached delegate. After a failed lookup, the value goes to the
		// id-only fallback held by this proxy.
		getResourceGroup().setFunctionalType(functionalType);
	}

	/**
	 *	Returns the visible setting for the resourceGroup
	 *
	 *	@return boolean
	 */
	@Override
	public boolean isVisible()
	{
		return getResourceGroup().isVisible();
	}

	/**
	 *	Sets the visible setting for the resourceGroup
	 *
	 *	@param visible
	 */
	@Override
	public void setVisible(boolean visible)
	{
		getResourceGroup().setVisible(visible);
	}

	/**
	 *	Returns the allocatable setting for the resourceGroup
	 *
	 *	@return boolean
	 */
	@Override
	public boolean isAllocatable()
	{
		return getResourceGroup().isAllocatable();
	}

	/**
	 *	Sets the allocatable setting for the resourceGroup
	 *
	 *	@param allocatable
	 */
	@Override
	public void setAllocatable(boolean allocatable)
	{
		getResourceGroup().setAllocatable(allocatable);
	}

	/**
	 *	Returns the internallyAcquired setting for the resourceGroup
	 *
	 *	@return boolean
	 */
	@Override
	public boolean isInternallyAcquired()
	{
		return getResourceGroup().isInternallyAcquired();
	}

	/**
	 *	Set the internally acquired setting for the resource group
	 *
	 *	@param internallyAcquired
	 */
	@Override
	public void setInternallyAcquired(boolean internallyAcquired)
	{
		getResourceGroup().setInternallyAcquired(internallyAcquired);
	}

	/**
	 *	Returns the name of the resourceGroup
	 *
	 *	@return resourceGroup name
	 */
	@Override
	public String getName()
	{
		return getResourceGroup().getName();
	}

	/**
	 *	Sets the name of the resourceGroup
	 *
	 *	@param String name
	 */
	@Override
	public void setName(String name)
	{
		getResourceGroup().setName(name);
	}

	/**
	 *	Returns the resource (cluster) type of the resourceGroup
	 */
	@Override
	public ResourceType getResourceType()
	{
		return getResourceGroup().getResourceType();
	}

	/**
	 *	Sets the resource (cluster) type of the resourceGroup
	 *
	 *	@param the ResourceType of the group
	 */
	@Override
	public void setResourceType(ResourceType resourceType)
	{
		getResourceGroup().setResourceType(resourceType);
	}

	/**
	 *	Returns the set of resources that have been added to this resource group
	 *
	 *	@return Set<Resource> of individual resources
	 */
	@Override
	public Set<Resource> getResources()
	{
		// Returns the delegate's own collection as the manager supplied it. Changes made through
		// it act on the delegate.
		return getResourceGroup().getResources();
	}

	/**
	 *	Sets the set of resources that have been added to this resource group
	 *
	 *	@param the Set<Resource> of individual resources
	 */
	@Override
	public void setResources(Set<Resource> resources)
	{
		getResourceGroup().setResources(resources);
	}

	/**
	 *	This convenience routine allows the entire resource collection to be removed from the resource group
	 */
	@Override
	public void removeAllResources()
	{
		getResourceGroup().removeAllResources();
	}

	/**
	 *	This convenience routine allows a resource to be added to the resource group
	 */
	@Override
	public void addResource(Resource resource)
	{
		getResourceGroup().addResource(resource);
	}

	/**
	 *	This convenience routine allows a resource to be removed from the resource group
	 */
	@Override
	public void removeResource(Resource resource)
	{
		getResourceGroup().removeResource(resource);
	}

	/**
	 *	Returns the queue of items waiting to acquire a resource from the group
	 *
	 *	@return the queue
	 */
	@Override
	public ResourceGroupQueue getQueue()
	{
		return getResourceGroup().getQueue();
	}

	/**
	 *	Sets the queue of items waiting to acquire a resource from the group
	 *
	 *	@param queue
	 */
	@Override
	public void setQueue(ResourceGroupQueue queue)
	{
		getResourceGroup().setQueue(queue);
	}

	/**
	 *	Returns the id of the protection key associated with the group
	 *
	 *	@return int the protectionKeyId
	 */
	@Override
	public int getProtectionKeyId()
	{
		return getResourceGroup().getProtectionKeyId();
	}

	/**
	 *	Sets the id of the protection key associated with the group
	 *
	 *	@param int protectionKeyId
	 */
	@Override
	public void setProtectionKeyId(int protectionKeyId)
	{
		getResourceGroup().setProtectionKeyId(protectionKeyId);
	}

	/**
	 *	Returns the flag denoting whether creation events should be sent for this resource group
	 *
	 *	@return boolean
	 */
	@Override
	public boolean isSendCreatedEvent()
	{
		return getResourceGroup().isSendCreatedEvent();
	}

	/**
	 *	Set the flag denoting whether creation events should be sent for this resource group.
	 *
	 *	@param boolean
	 */
	@Override
	public void setSendCreatedEvent(boolean sendCreatedEvent)
	{
		getResourceGroup().setSendCreatedEvent(sendCreatedEvent);
	}

	/**
	 *	Returns whether consumer tracing is disabled for this resource group
	 *
	 *	@return boolean
	 */
    @Override
	public boolean isConsumerTracingDisabled()
	{
		return getResourceGroup().isConsumerTracingDisabled();
	}

	/**
	 *	Sets whether consumer tracing is disabled for this resource group
	 *
	 *	@param boolean
	 */
    @Override
	public void setConsumerTracingDisabled(boolean consumerTracingDisabled)
	{
		getResourceGroup().setConsumerTracingDisabled(consumerTracingDisabled);
	}

	/**
	 *	Compares using a lightweight resource group holding only this proxy's id
	 *
	 *	@return boolean
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Builds a fresh ResourceGroup(id) on each call, so comparing never triggers the service
		// lookup. The result is the same whether or not the delegate has loaded.
		return getLightWeightResourceGroup().equals(obj);
	}

	/**
	 *	Hash code of a lightweight resource group holding only this proxy's id, consistent with equals
	 */
	@Override
	public int hashCode()
	{
		// Uses the same id-only instance as equals. The hash therefore stays stable while the
		// proxy sits in a hash set, before and after loading.
		return getLightWeightResourceGroup().hashCode();
	}

	/**
	 *  This method overrides the default clone method so that the correct type of object 
	 *  is returned.
	 */
	@Override
	public ResourceGroupProxy clone()
	{
		// The cast holds only while super.clone returns an object of this runtime class.
		ResourceGroupProxy copy = (ResourceGroupProxy) super.clone();
		if (resourceGroup != null)
		{
			copy.resourceGroup = resourceGroup.clone();
		}
		return copy;
	}

	/**
	 *	This method returns a brief description of the resource group containing its id.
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
	 *  This routine will check internally to determine if there is an actual ResourceGroup object
	 *  associated with this proxy.  If not, it will obtain it from the underlying resource manager service and store.
	 *
	 *  @return ResourceGroup
	 */
	private ResourceGroup getResourceGroup()
	{
		// The lookup runs once per instance. A null result from the manager leaves the field null,
		// so the next access repeats the lookup.
		if (resourceGroup == null)
		{
			try
			{
				ServiceRegistry serviceReg = ServiceRegistry.getDefault();
				// Assumes the registry maps this interface to a ResourceManagement implementation.
				// Any other type would fail the cast with ClassCastException.
				ResourceManagement manager = serviceReg.lookup(ResourceManagement.class);

				resourceGroup = manager.getResourceGroup(getId());
			}
			catch(ResourceManagementException rme)
			{
				// Only ResourceManagementException is handled, and its fallback is cached, so this
				// proxy never retries. Getters then return whatever a bare ResourceGroup(id)
				// holds. Any other exception propagates and leaves the field null.
				resourceGroup = getLightWeightResourceGroup();
			}
		}

		return resourceGroup;
	}
  /**
   *  This routine will return an object which contains only the resource group id.
   *
   *  @return ResourceGroup
   */
  private ResourceGroup getLightWeightResourceGroup()
  {
    // A new instance is built on every call and never stored.
    return new ResourceGroup(getId());
  }
}
