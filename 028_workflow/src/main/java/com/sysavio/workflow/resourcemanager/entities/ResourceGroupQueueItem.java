package com.sysavio.workflow.resourcemanager.entities;

import com.sysavio.workflow.core.ProcessPriority;

import java.util.Date;

/**
 * 
 * ResourceConsumerEntity that represents an item in a group queue.  These 
 * group queues manage requests for resources.  Resource groups maintain
 * access to their queue items aligned with the resource group that hosts
 * the queue.
 * 
 * @see ResourceGroup
 * @see ResourceGroupQueue
 * 
 *
 */
public class ResourceGroupQueueItem  implements ResourceEntity
{
	private static final long serialVersionUID = 2688779597465739871L;
	
	private int             orderNumber;
	private Date            queuedDate;
	private Date            queueOrderDate;
	private long            tokenId;
	private ResourceGroup   resourceGroup;
	private ProcessPriority priority;
	private ResourceConsumerKey           consumer;
	
	/**
	 * Constructor for ResourceGroupQueueItem.
	 */
	public ResourceGroupQueueItem()
	{
		super();
		queuedDate = new Date();
		// The order date starts as the same Date instance as the queued date. setQueuedDate
		// replaces only queuedDate, so the order date keeps the construction time.
		queueOrderDate = queuedDate;
		// -1 marks an unset id. With it, equals and hashCode fall back to identity.
		tokenId = -1;
	}
	
	/**
	 * Constructor for ResourceGroupQueueItem that sets the tokenId
	 * at construction time.
	 * 
	 * @param queueItemId unique id of the queue item.
	 */
	public ResourceGroupQueueItem(long queueItemId)
	{
		this();
		tokenId = queueItemId;
	}

	/**
	 * Constructor for ResourceGroupQueueItem that sets the 
	 * resource consumer key at time of construction.
	 * 
	 * @param key unique key representing the queue item.
	 */
	public ResourceGroupQueueItem(ResourceConsumerKey key)
	{
		this();
		
		this.consumer = key;
		// key must be non-null. The id and priority are copied here and never read from the key
		// again.
		this.tokenId = key.getId();
		this.priority = key.getPriority();
	}

	/**
	 * Returns the ResourceConsumerKey that uniquely identifies this queue item.
	 * 
	 * @return resource consumer key.
	 */
	public ResourceConsumerKey getResourceConsumerKey()
	{
		return consumer;
	}

	/**
	 * Returns the id of the queue item, which is its token id.
	 * 
	 * @return id of the queue item.
	 */
	public long getId()
	{
		return tokenId;
	}

	/**
	 * Has no effect; the id of the queue item is the
	 * token id.
	 * 
	 * @param id id of the queue item.
	 */
	@Deprecated
	void setId(long id)
	{
		// read only
	}

	/**
	 * Returns the order position of the queue item in 
	 * the resource group queue.
	 * 
	 * @return position of queue item.
	 */
	@Deprecated
	public int getOrderNumber()
	{
		// orderNumber is never assigned in this class, so this returns 0.
		return orderNumber;
	}

	/**
	 * Has no effect; the order position is read only.
	 * 
	 * @param orderNumber position of queue item.
	 */
	@Deprecated
	public void setOrderNumber(int orderNumber)
	{
		// read only
	}

	/**
	 * Returns the date and time the queue item was 
	 * added to the resource group queue.
	 * 
	 * @return date and time queue item was placed in queue.
	 */
	public Date getQueuedDate()
	{
		return queuedDate;
	}

	/**
	 * Sets the date and time the queue item was added to the resource 
	 * group queue.
	 * 
	 * @param queuedDate date and time queue item was placed in queue.
	 */
	public void setQueuedDate(Date queuedDate)
	{
		this.queuedDate = queuedDate;
	}
	
	/**
	 * Returns an date that's use for ordering an item within a queue 
	 * once prioritization is done.  This value is initialized to the
	 * queued date.
	 * 
	 * @return date used to order items in the queue.
	 */
	public Date getQueueOrderDate()
	{
		return queueOrderDate;
	}

	/**
	 * Sets the date used to order an item in a queue.  
	 * 
	 * @param date order date used to rank the priority of the item.
	 */
	public void setQueueOrderDate(Date date)
	{
		this.queueOrderDate = date;
	}	
	
	/**
	 * Returns the queue that handles this item.
	 * 
	 * @return resource group.
	 */
	public ResourceGroup getResourceGroup()
	{
		return resourceGroup;
	}
	
	/**
	 * Set the resource group queue for this item.
	 * 
	 * @param resourceGroup this queue item's group.
	 */
	public void setResourceGroup(ResourceGroup resourceGroup)
	{		
		this.resourceGroup = resourceGroup;
	}

	/**
	 * Returns the token id of this queue item.
	 * 
	 * @return token id.
	 */
	public long getTokenId()
	{
		return tokenId;
	}

	/**
	 * Has no effect; the token id is read only.
	 * 
	 * @param tokenId token id.
	 */
	@Deprecated
	public void setTokenId(long tokenId)
	{
		// read only
	}
	
	/**
	 * Returns the allocation key for this queue item.
	 * 
	 * @return allocation key.
	 */
	public String getAllocationKey()
	{
		// Throws NullPointerException when the item was built without a consumer key.
		return this.consumer.getAllocationKey();
	}

	/**
	 * Has no effect; the allocation key is read only.
	 * 
	 * @param allocationKey allocation key.
	 */
	@Deprecated
	public void setAllocationKey(String allocationKey)
	{
		// read only
	}

	/**
	 * Gets the priority of this queue item.
	 * 
	 * @return the priority
	 */
	public ProcessPriority getPriority() 
	{
		return priority;
	}

	/**
	 * Sets the priority of this queue item.
	 * 
	 * @param priority the priority to set
	 */
	public void setPriority(ProcessPriority priority)
	{
		this.priority = priority;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof ResourceGroupQueueItem)
		{
			ResourceGroupQueueItem resObj = (ResourceGroupQueueItem) obj;

			// if one or the other IDs are not set, then the equals
			// has to be carried out at the JVM level.
			if(resObj.getId() != -1 && this.getId() != -1)
			{				
				// When both ids are set, only the ids decide equality. If either is -1, only the
				// same instance is equal.
				if(resObj.getId() == this.getId())
				{
					return true;	
				}
				else
				{
					return false;
				}		
			}
			else
			{

				return super.equals(obj);
			}
		
		}
				
		return false;
		
	}
	
	/**
	 * multiplication factor.
	 */
	private static final int HASHCODE_MULTIPLICATION_FACTOR = 3;
	
	/**
	 * Number to add to the hash code.
	 */
	private static final int HASHCODE_ADDITION_FACTOR = 37;
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Example: id 5 gives 5*3+37 = 52, and Long(52).hashCode() is 52. An id of -1 uses the
		// identity hash, which matches equals.
		long hash = (this.getId() * HASHCODE_MULTIPLICATION_FACTOR) + HASHCODE_ADDITION_FACTOR;
		int hashCode = new Long(hash).hashCode();
		
		if(this.getId() == -1)
		{
			hashCode = super.hashCode();			
		}
		
		return hashCode;
	}  
		  
	/*
     * (non-Javadoc)
     * @see com.sysavio.workflow.resourcemanager.entities.ResourceEntity#clone()
     */
    @Override
    public Object clone()
    {
    	ResourceGroupQueueItem clone = null;

		try
		{
			// Shallow copy with only queuedDate duplicated. The clone shares queueOrderDate,
			// consumer and group with this item.
			clone = (ResourceGroupQueueItem) super.clone();			
			
			
			if(queuedDate != null)
			{

				clone.queuedDate = (Date) queuedDate.clone();
			}
				
		}
		catch (CloneNotSupportedException e)
		{
		}

		// Null if super.clone throws CloneNotSupportedException.
		return clone;
		
    }
    
    @Override
    public String toString()
    {
    	// Prints only the id.
    	return new StringBuilder().append(this.getId()).toString();
    }
	
}
