package com.sysavio.workflow.resourcemanager.entities;

/**
 * Defines a resource type in the system.  Resources contain these types.
 * 
 * For example, the resources can contain a particular type of devices, and the
 * system can be queried for all devices of the same type.
 * 
 *
 */
public class ResourceType  implements ResourceEntity
{
	
	private static final long serialVersionUID = -5418538352348619637L;

	private static final int HASHCODE_MULTIPLICATION_FACTOR = 4;
	
	/** Number to add to the hash code. */
	private static final int HASHCODE_ADDITION_FACTOR = 43;
	
	/**
	 * -1 marks an unset id. With it, equals and hashCode fall back to identity.
	 */
	private long        id = -1;
	private String      systemId;
	private String      name;
	
	private ResourceConnectionType connectionType;
	private Integer                connectionTypeId;
	private ResourceConnectionType heartbeatConnectionType;
	private Integer                heartbeatConnectionTypeId;
	private boolean                pluginMissing = false;
	private boolean                notLicensed = false;
	private boolean                sendCreatedEvent = false;

	/**
	 * Default constructor for a ResourceType
	 */
	public ResourceType()
	{
		super();
	}
	
	/**
	 * Constructor for resource type that initializes the resource type with 
	 * <b>resourceTypeId</b>.
	 * 
	 * @param resourceTypeId resource type id
	 */
	public ResourceType(long resourceTypeId)
	{
		super();
		this.id = resourceTypeId;
	}
	
	/**
     * @return the connectionType
     */
    public ResourceConnectionType getConnectionType()
    {
    	return connectionType;
    }

	/**
     * @param connectionType the connectionType to set
     */
    public void setConnectionType(ResourceConnectionType connectionType)
    {
    	this.connectionType = connectionType;
	    // The id field mirrors the constant: it is set from the constant's getId, or to null when
	    // the argument is null.
	    this.connectionTypeId = connectionType != null ? Integer.valueOf(connectionType.getId()) : null;
    }

    /**
     * Getter for connectionTypeId. Package-private so that it is not exposed to users.
     * 
     * @return the connectionTypeId
     */
    Integer getConnectionTypeId()
    {
    	return connectionTypeId;
    }

	/**
     * Setter for connectionTypeId. Package-private to take this information out
     * of the public sphere, users should operate on the enum instead.
     * 
     * @param id the connectionTypeId to set
     */
    void setConnectionTypeId(Integer id)
    {
	    // The id is resolved to a constant, and the stored id is derived from that constant, so
	    // the two fields stay in step.
	    this.setConnectionType(ResourceConnectionType.getById(id));
    }

    /**
     * @return the heartbeatConnectionType
     */
    public ResourceConnectionType getHeartbeatConnectionType()
    {
    	return heartbeatConnectionType;
    }

	/**
     * @param heartbeatConnectionType the heartbeatConnectionType to set
     */
    public void setHeartbeatConnectionType(ResourceConnectionType heartbeatConnectionType)
    {
    	this.heartbeatConnectionType = heartbeatConnectionType;
	    // Kept in step with the constant, the same way as connectionTypeId.
	    this.heartbeatConnectionTypeId = heartbeatConnectionType != null ? Integer.valueOf(heartbeatConnectionType.getId()) : null;
    }

    /**
     * Getter for heartbeatConnectionTypeId. Package-private so that it is not exposed to users.
     * 
     * @return the heartbeatConnectionTypeId
     */
    Integer getHeartbeatConnectionTypeId()
    {
    	return heartbeatConnectionTypeId;
    }

	/**
     * Setter for heartbeatConnectionTypeId. Package-private to take this information out
     * of the public sphere, users should operate on the enum instead.
     * 
     * @param id the heartbeatConnectionTypeId to set
     */
    void setHeartbeatConnectionTypeId(Integer id)
    {
	    this.setHeartbeatConnectionType(ResourceConnectionType.getById(id));
    }
	
	/**
	 * Returns unique identifier of resource type.
	 * 
	 * @return resource type id.
	 */
	public long getId()
	{
		return id;
	}

	/**
	 * Sets the unique identifier of resource type.
	 * 
	 * @param id resource type id.
	 */
	public void setId(long id)
	{
		// Changing the id changes equals and hashCode. Do not change it while the instance is held
		// in a hash-based collection.
		this.id = id;
	}
	
	/**
	 * Returns the system id of the resource type.
	 * 
	 * @return system id of resource type.
	 */
	public String getSystemId()
	{
		return systemId;
	}
	
	/**
	 * Sets the system id of the resource type.
	 * 
	 * @param systemId system id of resource type.
	 */
	public void setSystemId(String systemId)
	{
		this.systemId = systemId;
	}
	
	/**
	 * Returns the user-friendly name of the resource type.
	 * 
	 * @return  resource type name.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the user-friendly name of the resource type.
	 * 
	 * @param name resource type name.
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Returns true if the plugin for this resource type is missing.
	 * 
	 * @return true if the plugin for this resource type is missing.
	 */
	public boolean isPluginMissing()
	{
		return pluginMissing;
	}

	/**
	 * Sets whether the plugin for this resource type is missing.
	 * 
	 * @param pluginMissing plugin for this resource type is missing.
	 */
	public void setPluginMissing(boolean pluginMissing)
	{
		this.pluginMissing = pluginMissing;
	}
	
	/**
	 * true if the product is not properly licensed to use
	 * instances of this device type.
	 *  
	 * @return true if the product is not properly licensed to use
	 */
	public boolean isNotLicensed()
	{
		return notLicensed;
	}
	
	/**
	 * Sets whether the product is properly licensed to use
	 * instances of this device type.
	 * 
	 * @param notLicensed
	 */
	public void setNotLicensed(boolean notLicensed)
	{
		this.notLicensed = notLicensed;
	}
	
	/**
	 * Returns true if the device type is available (licensed and plugin is present)
	 * for use.
	 * 
	 * @return  true if the device type is available (licensed and plugin is present)
	 */
	public boolean isAvailable()
	{
		// Unavailable if either flag is set. Both flags start false, so a new type is available.
		if(this.isNotLicensed() || this.isPluginMissing())
		{
			return false;
		}
		
		return true;
	}

	
	public boolean isSendCreatedEvent()
	{
		return sendCreatedEvent;
	}

	
	public void setSendCreatedEvent(boolean sendCreatedEvent)
	{
		this.sendCreatedEvent = sendCreatedEvent;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof ResourceType)
		{
			ResourceType resObj = (ResourceType) obj;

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

		// Example: id 10 gives 10*4+43 = 83, and the Long hash of 83 is 83.
		long hash = ((this.id * HASHCODE_MULTIPLICATION_FACTOR) + HASHCODE_ADDITION_FACTOR);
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
    public ResourceType clone()
    {
    	ResourceType clone = null;

		try
		{
			// Shallow copy; every field is shared by reference.
			clone = (ResourceType) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
		}

		// Null if super.clone throws CloneNotSupportedException.
		return clone;
    }

    /**
     * Creates string representation of a resource type.
     * @return string representation of a resource type.
     */
    @Override
    public String toString()
    {
    	// The format is "[id] name[systemId]", for example "[7] name[sysid]". A null name or
    	// system id prints as "null".
    	final StringBuilder builder = new StringBuilder();
    	builder.append("[");
    	builder.append(this.getId());
    	builder.append("] ");
    	builder.append(this.getName());
    	builder.append("[");
    	builder.append(this.getSystemId());
    	builder.append("]");

	    return builder.toString();
    }
}
