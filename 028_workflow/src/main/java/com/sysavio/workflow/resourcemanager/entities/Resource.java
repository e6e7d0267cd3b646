package com.sysavio.workflow.resourcemanager.entities;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class contains the fields of a resource record.
 *
 */

public class Resource  implements ResourceEntity, Externalizable
{        
	/**
	 * Because the class is Externalizable, the stream layout comes from writeExternal and
	 * readExternal rather than from the field list.
	 */
	private static final long	serialVersionUID	= 4223466334114869896L;

	/**
	 * Initializes the Resource (new entity) to -1
	 */
	private long id	= -1;
	
	/**
	 * Holds the Resource name.
	 */
	private String name;
		
	/**
	 * Holds the Resource connection string.
	 */
	private String connectionString;	
	
	/**
	 * Holds the Resource maximum concurrent users.
	 */
	private int maxConcurrentUsers = 0;
	
	/**
	 * Contains values for the Resource heartbeat connection string.
	 */
	private String heartbeatConnectionString;
	
	/**
	 * Holds a frequency value for the resource heartbeat
	 */
	private Long heartbeatFrequency = null;
	
	/**
	 * Holds the Resource administration state.
	 * This attribute is mapped through its id value.
	 */
	private ResourceState administrationState = ResourceState.ONLINE;
	
	/**
	 * Holds the Resource operational state.
	 * This attribute is mapped through its id value.
	 */
	private ResourceState operationalState = ResourceState.OFFLINE;
	
	/**
	 * Holds the id value of the Resource administration state.
	 */
    private Integer administrationStateId = new Integer(ResourceState.ONLINE.getId());
	
	/**
	 * Holds the id value of the Resource operational state. 
	 */
    private Integer operationalStateId = new Integer(ResourceState.OFFLINE.getId());

	/**
	 * Contains values for resource type.
	 */
	private ResourceType resourceType;

	/**
	 * Resource active status 
	 * True- active false-inactive 
	 */
	private boolean active = true;
			
	/**
	 * Contains values for resource group.
	 * <p>
	 * Written and read by the <code>Externalizable</code> methods.
     *
     * @see ResourceGroupComparator
	 */
	private transient Set<ResourceGroup> resourceGroups = new HashSet<ResourceGroup>();

	/**
	 * An ordered list of the resource groups.
	 */
	private transient List<ResourceGroup> orderedListOfResGroups = new ArrayList<ResourceGroup>();
	 
	 /**
	  * Defines Resource User name. 
	  */
	private String userName = null;
	
	/**
	 * Metadata field for Resource to solve complex selection. 
	 */
	private String functionalType;
	 
    /**
     * This contains the date/time when this record was created.
     */
    private Date	createDate;
    
    /**
     * If this field is set to true, allocation timeouts are ignored.
     */
    private boolean ignoreTimeout = false;
    
    /**
     * UserList contains the user/task information where the attached Resource has been allocated.
     */
    private Set<ResourceUser> users = new LinkedHashSet<ResourceUser>();
	
	/**
     * Set HASHCODE_MULTIPLICATION_FACTOR
     */
    private static final int HASHCODE_MULTIPLICATION_FACTOR = 7;

    /**
     * Set HASHCODE_ADDITION_FACTOR
     */
    private static final int HASHCODE_ADDITION_FACTOR = 458;
 
    /**
     * Default Constructor
     */
    public Resource () {}
 
    	/**
        Constructor with Resource Id
        */
    public Resource(long resourceId)
    {
        this.id = resourceId;
    }
   
    /**
     * Copy constructor.
     */
    public Resource(Resource resourceIn)
    {
        // The state setters below keep each state id in step with its state. users and
        // ignoreTimeout are not copied and keep their defaults.
        this(resourceIn.id);
        name = resourceIn.name;
        setActive(resourceIn.active);
        setCreateDate(resourceIn.createDate);
        setAdministrationState(resourceIn.administrationState);
        setOperationalState(resourceIn.operationalState);
        setConnectionString(resourceIn.connectionString);
        setMaxConcurrentUsers(resourceIn.maxConcurrentUsers);
        setFunctionalType(resourceIn.functionalType);
        setHeartbeatConnectionString(resourceIn.heartbeatConnectionString);
        setHeartbeatFrequency(resourceIn.heartbeatFrequency);
        setUserName(resourceIn.userName);
        setResourceType(resourceIn.resourceType);
        // Groups are copied as new ResourceGroup instances built from the id alone, so the copy
        // shares no group objects with resourceIn.
        for(ResourceGroup group : resourceIn.getResourceGroups()) {
        		addResourceGroup(new ResourceGroup(group.getId()));
        }
    }

    	


	public boolean getActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

    /**
     * @return the Resource administration state or 'null' if the Resource has an invalid state id.
     */
    public ResourceState getAdministrationState() {
        return administrationState;
    }

    /**
     * @param administrationState the Resource administration state to set.
     */
    public void setAdministrationState(ResourceState administrationState) {
        // The state and its id are always updated together, and null clears both.
        this.administrationState = administrationState;
        this.administrationStateId = (administrationState != null) 
            ? new Integer(administrationState.getId())
            : null;
    }



    /**
     * @return the id value of the Resource administration state used only by Hibernate.
     */
    Integer getAdministrationStateId() {
        return administrationStateId;
    }

    /**
     * @param administrationStateId the id value of the administration state to set. Used only by Hibernate.
     */
    @SuppressWarnings("unused")
    void setAdministrationStateId(Integer administrationStateId) {
        // An id with no matching ResourceState sets the state to null, and the setter then also
        // clears the id, so the original value is not kept.
        setAdministrationState(ResourceState.getById(administrationStateId));
    }
	
	public String getConnectionString()
	{
		return connectionString;
	}
	
	public void setConnectionString(String connectionString)
	{
		this.connectionString = connectionString;
	}

	public String getFunctionalType()
	{
		return functionalType;
	}
	
	public void setFunctionalType(String functionalType)
	{
		this.functionalType = functionalType;
	}

	public String getHeartbeatConnectionString() {
		return heartbeatConnectionString;
	}

	public void setHeartbeatConnectionString(String heartbeatConnectionString) {
		this.heartbeatConnectionString = heartbeatConnectionString;
	}

	public Long getHeartbeatFrequency() {
		return heartbeatFrequency;
	}

	public void setHeartbeatFrequency(Long heartbeatFrequency) {
		this.heartbeatFrequency = heartbeatFrequency;
	}

	public long getId()
	{
		return id;
	}

	void setId(long id)
	{
		this.id = id;
	}

	public int getMaxConcurrentUsers()
	{
		return maxConcurrentUsers;
	}

	public void setMaxConcurrentUsers(int maxConcurrentUsers)
	{
		this.maxConcurrentUsers = maxConcurrentUsers;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}	

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public Date getCreateDate()
	{
		return createDate;
	}

    /**
     * Intended for use by the Hibernate interceptor, the calling of this
     * method may result in unexpected behavior.
     * @deprecated
     */
	public void setCreateDate(Date createDate)
	{
		this.createDate = createDate;
	}

    /**
     * @return the Resource operational state or 'null' if the Resource has an invalid state id.
     */
    public ResourceState getOperationalState() {
        return operationalState;
    }

    /**
     * @param operationalState the Resource operational state to set.
     */
    public void setOperationalState(ResourceState operationalState) {
        this.operationalState = operationalState;
        this.operationalStateId = (operationalState != null) 
            ? new Integer(operationalState.getId())
            : null;
    }

    /**
     * @return the id value of the Resource operational state used only by Hibernate.
     */
    Integer getOperationalStateId() {
        return operationalStateId;
    }

    /**
     * @param operationalStateId the id value of the operational state to set. Used only by Hibernate.
     */
    void setOperationalStateId(Integer operationalStateId) {
        setOperationalState(ResourceState.getById(operationalStateId));
    }

    public boolean getIgnoreTimeout() {
   	 	return ignoreTimeout;
   	 }
   	 
   	public void setIgnoreTimeout(boolean timeout) {
       	 ignoreTimeout = timeout;
    }

	/**
	 * Returns the resource type.
	 *
	 */
	public ResourceType getResourceType()
	{
		return resourceType;
	}

	/**
	 * Sets the resource type.
	 *
	 * @param resourceType - Resource Type
	 */
	public void setResourceType(ResourceType resourceType)
	{
		this.resourceType = resourceType;
	}

    

    /**
     * {@inheritDoc}
     */
	public Set<ResourceGroup> getResourceGroups() 
	{
		return resourceGroups;
	}

	/**
     * {@inheritDoc}
     *
	 * <p>
     * The ordered list of resource groups is rebuilt from {@code groups}.
     */
	public void setResourceGroups(Set<ResourceGroup> groups)
    {
		// The set is kept by reference while the list is a copy in the set's iteration order.
		// Later changes made directly to groups do not reach the list. groups must not be null.
		this.resourceGroups = groups;

        // Re-construct the list
        orderedListOfResGroups = new ArrayList<ResourceGroup>(groups);
	}

	/**
     * Remove all resource groups.
	 */
	public void removeAllResourceGroups()
	{
        resourceGroups.clear();
        orderedListOfResGroups.clear();
	}
	
	/**
	 * Add the resource group {@code group} to the set of associated
     * resource groups.  If an existing resource group was previously
     * added, then the current call has no effect.
	 */
	public void addResourceGroup(ResourceGroup group)
	{
		if (group == null) 
        { 
            return;
        }

		// The set check keeps the list free of duplicates. Membership follows
		// ResourceGroup.equals.
		if (resourceGroups.contains(group) == false)
        {
			resourceGroups.add(group);
            orderedListOfResGroups.add(group);
        }
	}

	/**
     * Remove the resource group {@code group} from the resource.
     * <em>This method is not thread safe.</em>
	 */
	public void removeResourceGroup(ResourceGroup group)
	{
		resourceGroups.remove(group);
        orderedListOfResGroups.remove(group);
	}

    /**
     * Returns an ordered list of the resource groups to which
     * this resource is a member.
     *
     * @return the ordered list of resource groups.
     * @deprecated
     */
	public List<ResourceGroup> getOrderedListOfResGroups()
    {
        return orderedListOfResGroups;
    }
	
    /**
     * Set the ordered list of the resource groups to which
     * this resource is a member.
     *
     * @param orderedListOfResGroups the ordered list of resource groups.
     * @deprecated
     */
    public void setOrderedListOfResGroups(List<ResourceGroup> orderedListOfResGroups)
    {
        // This replaces only the list and leaves the set as is, so the two can hold different
        // groups afterwards.
        this.orderedListOfResGroups = orderedListOfResGroups;
    }


	/**
	 * Returns resource users list.
	 * 
	 * @see Resource#users
	 * @return resource users list
	 */
	public Set<ResourceUser> getUsers()
	{
		return users;
	}

	/**
	 * Sets the users for resource.
	 * 
	 * @param userList list of resource users to be set
	 * @deprecated
	 */
	public void setUsers(Set<ResourceUser> userList)
	{
	    // Passing the current set back would otherwise clear it before addAll copies from it,
	    // leaving it empty. The field keeps its own LinkedHashSet; only the contents are copied
	    // in.
	    if(userList == this.users) { return; }
	    this.users.clear();
	    if(userList != null)
	    {
	        this.users.addAll(userList);
	    }
	}
	
	/**
	 * Adds the given user to the resource
	 * @param user
	 */
	public void addUser(ResourceUser user)
	{
	    this.users.add(user);
	}
	
	/**
	 * Removes the given user from the resource
	 * @param user
	 */
	public void removeUser(ResourceUser user)
	{
	    this.users.remove(user);
	}
	
	/**
	 * Returns the number of users currently attached to the resource.
	 * 
	 * @return The number of users currently attached to the resource
	 */
	public int getUserCount()
	{
	    // users can be null after readExternal reads a null set.
	    return ((this.users != null) ? this.users.size() : 0);
	}
	
	/**
     * Two resources are equal when both have an assigned id and the ids
     * match; otherwise object identity is used.
     *
     * @param obj The object to be compared for equality
     * @return {@code true} if the object and object comparison are
     *     identical.
     */
    
    public boolean equals(Object obj)
    {
    	if (obj instanceof Resource){
			Resource resObj = (Resource)obj;
			// Resources without an assigned id (-1) are equal only to themselves. Otherwise only
			// the ids are compared, whatever the other fields hold.
			if (resObj.getId() == -1 || getId() == -1){
				return  super.equals(obj);
			}
			return (resObj.getId() == getId());
		}
		return false;
    }
    
    /** 
     * Derived from the id; a resource without an assigned id uses the
     * identity hash code.
     *
     * @return The hash code value.
     */
    public int hashCode()
    {
    	// For id 5 this is 5 * 7 + 458 = 493, and Long.hashCode(493) is 493. The value changes
    	// when an id is assigned, so a resource added to a hash-based collection while its id is
    	// -1 is not found there after setId.
    	long hash = ((id * HASHCODE_MULTIPLICATION_FACTOR) + HASHCODE_ADDITION_FACTOR);
    	int hashCode = new Long(hash).hashCode();
    	if (id == -1){
    		hashCode = super.hashCode();
    	}
		return hashCode;
    }
    
	/**
	 * {@inheritDoc}
	 */
	public Resource clone()
	{
		Resource clone = null;
		try
		{
			// super.clone copies fields shallowly. The collections are then replaced so the clone
			// does not share them with this resource. The group collections hold the same
			// ResourceGroup instances, while each user is cloned.
			clone = (Resource)super.clone();
			if (resourceType != null) {
				clone.resourceType = resourceType.clone();	
			}
			
			if (resourceGroups != null) {
				clone.resourceGroups = new HashSet<ResourceGroup>(resourceGroups);
			}
			
            if (orderedListOfResGroups != null) 
            {
                clone.orderedListOfResGroups = new ArrayList<ResourceGroup>(orderedListOfResGroups);
            }
			
	        if(users != null) 
	        { 
	            // A new LinkedHashSet keeps the users in this resource's iteration order.
	            clone.users   = new LinkedHashSet<ResourceUser>();
	            for(ResourceUser user: users)
	            {
	                ResourceUser userClone = (ResourceUser) user.clone();
	                clone.addUser(userClone);
	            }
	        }			
		}
		catch(CloneNotSupportedException e)
		{
            // Not expected; null is returned in this case
		}
		// Null is returned only if super.clone throws CloneNotSupportedException.
		return clone;
	}

    /**
     * Create a human readable representation of the resource.
     *
     * @return the string representation of the resource.
     */
	public String toString()
    {
        // A new unnamed resource prints as "[-1] null".
        return ("[" + id + "] " + name);
	}
	
	/***************************************************************************
	 * <h3>Externalizable</h3>
	 **************************************************************************/
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeExternal(ObjectOutput out)
		throws IOException
	{
		// The write order here must match readExternal field for field. Changing either side
		// breaks streams already written by the other.
		out.writeLong(id);
		out.writeObject(name);
		out.writeObject(connectionString);
		out.writeInt(maxConcurrentUsers);
		out.writeObject(heartbeatConnectionString);
		out.writeObject(heartbeatFrequency);
		// A null state id, left by a null or unknown state, is written as -1, which matches no
		// ResourceState and so reads back as a null state.
		out.writeInt(administrationStateId != null ? administrationStateId.intValue() : -1);
		out.writeInt(operationalStateId != null ? operationalStateId.intValue() : -1);
		out.writeObject(resourceType);
		out.writeBoolean(active);
		out.writeObject(userName);
		out.writeObject(functionalType);
		out.writeObject(createDate);
		out.writeBoolean(ignoreTimeout);
		// Written as a list: a set's stream holds its table's capacity, which differs once read
		// back, and the distributed caches find the stored copy of an entity by its bytes.
		out.writeObject(new ArrayList<ResourceUser>(users));

		// Write sorted list of resource groups
		Set<ResourceGroup> sortedGroups = new TreeSet<ResourceGroup>(new ResourceGroupComparator());
		// Groups are written in id order, so after readExternal the ordered list follows ids, not
		// the order in which the groups were added.
		sortedGroups.addAll(resourceGroups);
		out.writeObject(sortedGroups);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		id                        = in.readLong();
		name                      = (String)in.readObject();
		connectionString          = (String)in.readObject();
		maxConcurrentUsers        = in.readInt();
		heartbeatConnectionString = (String)in.readObject();
		heartbeatFrequency        = (Long)in.readObject();
		administrationStateId     = in.readInt();
		operationalStateId        = in.readInt();
		resourceType              = (ResourceType)in.readObject();
		active                    = in.readBoolean();
		userName                  = (String)in.readObject();
		functionalType            = (String)in.readObject();
		createDate                = (Date)in.readObject();
		ignoreTimeout             = in.readBoolean();
		users                     = new LinkedHashSet<ResourceUser>((List<ResourceUser>)in.readObject());

		// Reset non-de/serialized data
		administrationState = ResourceState.getById(administrationStateId);
		// An id with no matching ResourceState yields a null state while the id itself is kept.
		operationalState    = ResourceState.getById(operationalStateId);

		// Read resource groups, filling both resource group collections
		resourceGroups         = new HashSet<ResourceGroup>();
		orderedListOfResGroups = new ArrayList<ResourceGroup>();
		// Both collections are refilled from the same sorted set, so they start out holding the
		// same groups in id order.
		Set<ResourceGroup> sortedGroups = (Set<ResourceGroup>)in.readObject();
		if(sortedGroups != null) 
		{
			resourceGroups.addAll(sortedGroups);
			orderedListOfResGroups.addAll(sortedGroups);
		}
	}
	
	/**
	 * Orders resource groups by id.
	 */
	private static final class ResourceGroupComparator
		implements Comparator<ResourceGroup>, Serializable
	{
		private static final long serialVersionUID = -4939027384544021835L;
		/**
		 * {@inheritDoc}
		 */
		@Override
		public int compare(ResourceGroup o1, ResourceGroup o2)
		{
			Long id1 = o1.getId();
			Long id2 = o2.getId();
			// Ids compare numerically. Two groups with the same id compare as equal, so a TreeSet
			// using this comparator keeps only one of them.
			return (id1.compareTo(id2));
		}
		
	}
}
