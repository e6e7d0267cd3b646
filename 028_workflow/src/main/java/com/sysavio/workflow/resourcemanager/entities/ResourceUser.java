package com.sysavio.workflow.resourcemanager.entities;

import java.util.Date;

/**
 * ResourceConsumerEntity that represents a process that 
 * uses a resource.
 * 
 * 
 *
 */
public class ResourceUser  implements ResourceEntity
{
	private static final long serialVersionUID = 4230156417582271639L;
	
	/** Unique id of the resource user. */
	private long     id;
	
	/** Resource consumer key that uniquely identifies this user. */
	private ResourceConsumerKey key;
	
	/** Date and time the user was created. */
	private Date     usageStartDate = new Date();

	/** Multiplication factor. */
	private static final int HASHCODE_MULTIPLICATION_FACTOR = 29;

	/**
	 * Number to add to the hash code.
	 */
	private static final int HASHCODE_ADDITION_FACTOR = 3763;

	/**
	 * Default constructor for ResourceUser.
	 */
	protected ResourceUser()
	{
		// This constructor leaves id at 0. equals and hashCode treat 0 as a set id, so all such
		// users are equal to one another. The key stays null, so getResourceGroupId throws.
		super();
	}
	
	/**
	 * Constructor that sets the id of the resource user.
	 * 
	 * @param resourceUserId id of the resource user.
	 */
	public ResourceUser(long resourceUserId)
	{
		super();
		this.id = resourceUserId;		
	}
	
	/**
	 * Constructor that sets the resource consumer key 
	 * of the resource user.
	 * 
	 * @param key unique key of the resource user.
	 */
	public ResourceUser(ResourceConsumerKey key)
	{
		super();		
		this.key = key;
		// key must be non-null. The id is copied once here.
		this.id = key.getId();
	}
	
	/**
	 * Returns the ConsumerKey that uniquely identifies this user.
	 * 
	 * @return resource consumer key that uniquely identifies this user.
	 */
	public ResourceConsumerKey getResourceConsumerKey()
	{
		return key;
	}
	
	/**
	 * Returns the id of the resource user.
	 * 
	 * @return id of the resource user.
	 */
	public long getId()
	{
		return id;
	}

	/**
	 * Has no effect; the id is read only.
	 * 
	 * @param id of the resource user.
	 */
	@Deprecated
	void setId(long id)
	{
		// read only field.
	}

	/**
	 * Returns the date and time the resource 
	 * user started using the resource.
	 * 
	 * @return date and time the resource user started using the resource.
	 */
	public Date getUsageStartDate()
	{
		// Set when the object is created. The setter ignores its argument.
		return usageStartDate;
	}

	/**
	 * Has no effect; the usage start date is read only.
	 * 
	 * @param usageStartDate date and time the resource user 
	 * started using the resource.
	 */
	@Deprecated
	public void setUsageStartDate(Date usageStartDate)
	{
    	// read only field.
	}
	
	/**
	 * Returns the resource group this user belongs to.
	 * 
	 * @return resource group id.
	 */
	public long getResourceGroupId()
	{
		// Throws NullPointerException when the user was built without a consumer key.
		return key.getResourceGroupId();
	}

	/**
	 * Has no effect; the resource group id comes from the consumer key.
	 * 
	 * @param resourceGroupId resource group id.
	 */
	@Deprecated
	public void setResourceGroupId(long resourceGroupId)
	{
		// read only field.
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof ResourceUser)
		{
			ResourceUser resObj = (ResourceUser) obj;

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

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{

		// Example: id 2 gives 2*29+3763 = 3821.
		long hash = (this.id * HASHCODE_MULTIPLICATION_FACTOR) + HASHCODE_ADDITION_FACTOR;
		int hashCode = new Long(hash).hashCode();
		
		if(this.id == -1)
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
    	ResourceUser clone = null;

		try
		{
			clone = (ResourceUser) super.clone();
			
			if(usageStartDate != null)
			{
				// The start date is copied so the clone has its own Date. The key is shared.
				clone.usageStartDate = (Date) this.usageStartDate.clone();
			}
		}
		catch (CloneNotSupportedException e)
		{
		}

		// Null if super.clone throws CloneNotSupportedException.
		return clone;
    }
}
