package com.sysavio.workflow.resourcemanager.entities;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A domain class for a resource.
 */
public class Resource implements ResourceEntity {
	/**
	 * Equality and hashing go by id once one is assigned. An id of -1 marks an unsaved resource,
	 * which is compared by identity. The group set and the ordered group list are meant to hold
	 * the same group references, so every mutator below updates both.
	 */
	private static final long serialVersionUID = 4223466334114869896L;
	private long id = -1;
	private String name;
	private String connectionString;
	private int maxConcurrentUsers = 0;
	private String heartbeatConnectionString;
	private Long heartbeatFrequency = null;
	
	/**
	 * New resources start administratively ONLINE but operationally OFFLINE. The id fields below
	 * are initialised to match these two defaults.
	 */
	private ResourceState administrationState = ResourceState.ONLINE;
	private ResourceState operationalState = ResourceState.OFFLINE;
	
	// ids of the states, kept in sync with the state fields by their setters.
	private Integer administrationStateId = new Integer(ResourceState.ONLINE.getId());
	private Integer operationalStateId = new Integer(ResourceState.OFFLINE.getId());
		
	private ResourceType resourceType;
	private boolean active = true;
	private Set<ResourceGroup> resourceGroups = new HashSet<ResourceGroup>();
	private List<ResourceGroup> orderedListOfResGroups = new ArrayList<ResourceGroup>();
	private String userName = null;
	private String functionalType;
	private Date createDate;

	private Set<ResourceUser> users = new HashSet<ResourceUser>();
	
	private static final int HASHCODE_MULTIPLICATION_FACTOR = 7;
	private static final int HASHCODE_ADDITION_FACTOR = 458;
	
		
	/**
	 * Default constructor
	 */
	public Resource() {
		super();
	}
	
	
	/**
	 * Constructor that passes in the internal resource id of this entity.
	 * @param resourceId the id of this resource
	 */
	public Resource(long resourceId) {
		this();
		id = resourceId;
	}
	
	

	/**
	 * Clone constructor. Custom because this entity has relationships with other entities.
	 * 
	 * @param resource
	 */
	public Resource(Resource resource) {
		// The copy keeps the id, so it equals the source whenever that id is not -1. Users are not
		// copied at all.
		this(resource.id);
		this.name = resource.name;
		this.setActive(resource.active);
		this.setCreateDate(resource.createDate);
		this.setAdministrationState(resource.administrationState);
		this.setOperationalState(resource.operationalState);
		this.setConnectionString(resource.connectionString);
		this.setMaxConcurrentUsers(resource.maxConcurrentUsers);
		this.setFunctionalType(resource.functionalType);
		this.setHeartbeatConnectionString(resource.heartbeatConnectionString);
		this.setHeartbeatFrequency(resource.heartbeatFrequency);
		this.setUserName(resource.userName);
		this.setResourceType(resource.resourceType);
		
		// Groups are replaced by id-only stubs, so names, queues and member sets are lost. A stub
		// equals its source group by id. A group with id -1 becomes a stub equal only to itself.
		for (ResourceGroup group : resource.getResourceGroups()) {
			this.addResourceGroup(new ResourceGroup(group.getId()));
		}		
	}
	
	/**
	 * Gets whether this resource is active or not. 
	 * 
	 * @return true if the resource is active, false otherwise
	 */
	public boolean getActive() {
		return this.active;
	}

	/**
	 * Sets whether this resource is active or not. 
	 * 
	 * @param active is available
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * See {@link ResourceState} for details.
	 * 
	 * @return state of the resource
	 */
	public ResourceState getAdministrationState() {
		return administrationState;
	}

	/**
	 * See {@link ResourceState} for details.
	 * 
	 * @param state administration state of the resource
	 */
	public void setAdministrationState(ResourceState state) {
		this.administrationState = state;	// set the administrationState
		// A null state stores a null id. The state and its id are only ever written together here,
		// which is why the id setter routes through this method.
		this.administrationStateId = (state != null ? new Integer(state.getId()) : null);		// set the administrationStateId
	}

	/**
	 * Get the administration state id.
	 * 
	 * @return administration state id of the resource.
	 */
	Integer getAdministrationStateId() {
		return administrationStateId;
	}

	/**
	 * Sets the administration state id.
	 * Calls setAdministrationState internally to set the related state object.
	 * 
	 * @param administrationStatusId
	 */
	void setAdministrationStateId(Integer administrationStatusId) {
		// Going through setAdministrationState keeps the object and the id in step. The stored id
		// is re-derived from the state that was looked up, not copied from the argument.
		this.setAdministrationState(ResourceState.getById(administrationStatusId));
	}

	
	/**
	 * A connection string specific to resource type that is used when connecting to the resource.
	 * 
	 * @return resource connection string 
	 */
	public String getConnectionString() {
		return connectionString;
	}

	/**
	 * A connection string specific to resource type that is used when connecting to the resource.
	 * 
	 * @param connectionString resource connection string 
	 */
	public void setConnectionString(String connectionString) {
		this.connectionString = connectionString;
	}

	/**
	 * @return the functionalType
	 */
	public String getFunctionalType() {
		return functionalType;
	}

	/**
	 * @param functionalType the functionalType to set
	 */
	public void setFunctionalType(String functionalType) {
		this.functionalType = functionalType;
	}

	/**
	 * The optional connection string used for heartbeats of this resource.
	 * 
	 * @return the heartbeatConnectionString
	 */
	public String getHeartbeatConnectionString() {
		return heartbeatConnectionString;
	}

	/**
	 * Sets up the optional connection string used for heartbeats of this resource.
	 * 
	 * @param heartbeatConnectionString the heartbeatConnectionString to set
	 */
	public void setHeartbeatConnectionString(String heartbeatConnectionString) {
		this.heartbeatConnectionString = heartbeatConnectionString;
	}

	/**
	 * The optional frequency of heartbeats of this resource.
	 * 
	 * @return the heartbeatFrequency
	 */
	public Long getHeartbeatFrequency() {
		return heartbeatFrequency;
	}

	/**
	 * Sets up the optional frequency of heartbeat.
	 * 
	 * @param heartbeatFrequency the heartbeatFrequency to set
	 */
	public void setHeartbeatFrequency(Long heartbeatFrequency) {
		this.heartbeatFrequency = heartbeatFrequency;
	}

	/**
	 * ID of this resource in the system.
	 * 
	 * @return id of the resource
	 */
	public long getId() {
		return id;
	}

	/**
	 * Sets the id of this resource.
	 * 
	 * @param id id of the resource
	 */
	void setId(long id) {
		this.id = id;
	}

	/**
	 * The number of concurrent users allowed to tap into this resource at one time. 
	 * 
	 * @return the maxConcurrentUsers
	 */
	public int getMaxConcurrentUsers() {
		return maxConcurrentUsers;
	}

	/**
	 * Sets the number of concurrent users allowed to tap into this resource at one time.
	 * 
	 * @param maxConcurrentUsers the maxConcurrentUsers to set
	 */
	public void setMaxConcurrentUsers(int maxConcurrentUsers) {
		this.maxConcurrentUsers = maxConcurrentUsers;
	}

	/**
	 * Resource's name in the system.
	 * 
	 * @return name of the resource
	 */
	public String getName() {
		return name;
	}

	/**
	 * Resource's name in the system.
	 * 
	 * @param name name of the resource
	 */	
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The username to authenticate with the resource.
	 * 
	 * @return userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * The username to authenticate with the resource.
	 * 
	 * @param userName to authenticate with the resource
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return the createDate
	 */
	public Date getCreateDate() {
		return createDate;
	}

	/**
	 * @param createDate the createDate to set
	 */
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	/**
	 * The operational status ONLINE/OFFLINE of this resource. 
	 *
	 * @return state the current state of this resource
	 */
	public ResourceState getOperationalState() {
		return operationalState;
	}

	/**
	 * The operational status ONLINE/OFFLINE of this resource. 
	 *
	 * @param operationalState current state of this resource
	 */
	public void setOperationalState(ResourceState operationalState) {
		this.operationalState = operationalState;	// set the operationalState state
		this.operationalStateId = (operationalState != null ? new Integer(operationalState.getId()) : null);		// set the operational state id.
	}

	/**
	 * Get the operational status id.
	 * 
	 * @return operationalStatusId is the id of the operational status.
	 */
	Integer getOperationalStateId() {
		return operationalStateId;
	}

	/**
	 * Sets the operational status id.
	 * Calls setOperationalState internally to set the related state object.
	 * 
	 * @param operationalStateId
	 */
	void setOperationalStateId(Integer operationalStateId) {
		// Same pairing as setOperationalState: the stored id always comes from the looked-up state
		// object.
		this.setOperationalState(ResourceState.getById(operationalStateId));
	}

	/**
	 * Resource's type.
	 * 
	 * @return resourceType for this resource
	 */
	public ResourceType getResourceType() {
		return this.resourceType;
	}

	/**
	 * Resource's type.
	 * 
	 * @param resourceType of this resource
	 */
	public void setResourceType(ResourceType resourceType) {
		this.resourceType = resourceType;
	}

	/**
	 * The groups to which this resource belongs.
	 * 
	 * @return set of groups within which the resource exists
	 */
	public Set<com.sysavio.workflow.resourcemanager.entities.ResourceGroup> getResourceGroups() {
		return resourceGroups;
	}

	/**
	 * Sets the set of groups to which this resource belongs.
	 * 
	 * @param groups to which this resource belongs
	 */
	public void setResourceGroups(
			Set<com.sysavio.workflow.resourcemanager.entities.ResourceGroup> groups) {
		// Stores the caller's set itself, not a copy. Later changes made through that set reach
		// this resource but not the ordered list. The list takes the set's iteration order, and a
		// null set throws NullPointerException here.
		this.resourceGroups = groups;
		// make sure to populate the orderedListOfresGroups as well so every time we set the resource's groups,
		// the ordered list is also set, while all the references in the two collections are equal.
		this.orderedListOfResGroups = new ArrayList<ResourceGroup>(groups);
	}

	/**
	 * @see com.sysavio.workflow.resourcemanager.entities.Resource#getResourceGroups()
	 */
	public void removeAllResourceGroups() {
		this.resourceGroups.clear();
		this.orderedListOfResGroups.clear();
	}

	/**
	 * @see com.sysavio.workflow.resourcemanager.entities.Resource#getResourceGroups()
	 */
	public void addResourceGroup(ResourceGroup resourceGroup) {
		// Null and already-present groups (by equals) are ignored, so the ordered list never gains
		// a duplicate through this method.
		if (resourceGroup != null && this.resourceGroups.contains(resourceGroup) == false) {
			this.resourceGroups.add(resourceGroup);
			// make sure to populate the orderedListOfresGroups as well so we have two collections referencing the same objects.
			this.orderedListOfResGroups.add(resourceGroup);
		}
	}

	/**
	 * @see com.sysavio.workflow.resourcemanager.entities.Resource#getResourceGroups()
	 * @param resourceGroup the resource group object to be removed from this resource
	 */
	public void removeResourceGroup(ResourceGroup resourceGroup) {
		this.resourceGroups.remove(resourceGroup);
		// List.remove drops only the first equal element. The set and the list stay matched only
		// while the list holds no duplicates.
		this.orderedListOfResGroups.remove(resourceGroup);
	}

	/**
	 * An ordered list of the resource groups to which this resource belongs. Will be populated with the same
	 * references as the Set resourceGroups.
	 * 
	 * @return orderedListOfResgroups
	 */
	public List<ResourceGroup> getOrderedListOfResGroups() {
		return orderedListOfResGroups;
	}

	/**
	 * An ordered list of the resource groups to which this resource belongs. Will be populated with the same
	 * references as the Set resourceGroups.
	 * 
	 * @param orderedListOfResGroups List to which you want to set
	 */
	public void setOrderedListOfResGroups(
			List<ResourceGroup> orderedListOfResGroups) {
		// Replaces only the list and leaves resourceGroups as it is. To keep the two collections
		// matching, callers must pass the same members.
		this.orderedListOfResGroups = orderedListOfResGroups;
	}

	/**
	 * @return the userList
	 */
	public Set<ResourceUser> getUsers() {
		return this.users;
	}

	/**
	 * @param userList the userList to set
	 */
	public void setUsers(Set<ResourceUser> userList) {
		this.users = userList;
	}
	
	/**
	 * @param res the resourceUser entry.
	 */
	public void addUser(ResourceUser res) {
		this.users.add(res);
	}

	/**
	 * @param res the resourceUser entry to remove
	 */
	public void removeUser(ResourceUser res) {
		this.users.remove(res);
	}

	/**
	 * @return count of users
	 */
	public int getUserCount() {
		// A null user set counts as zero users.
		return users != null ? users.size() : 0;
	}


	/**
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Resource) {
			Resource resObj = (Resource) obj;
			// If either id is -1, only the same instance is equal. Otherwise ids alone decide, so
			// two distinct objects with the same id are equal.
			if (resObj.getId() == -1 || getId() == -1) {
				return super.equals(obj);
			} else {
				if (resObj.getId() == getId()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// entities without an id fall back to the identity hash code
		long hash = HASHCODE_MULTIPLICATION_FACTOR * this.id + HASHCODE_ADDITION_FACTOR;
		// Worked example: id 5 gives 7 * 5 + 458 = 493, and Long.hashCode(493) is 493. The
		// arithmetic is done in long because id is long, and Long.hashCode folds in the high 32
		// bits. Assign the id before adding the resource to a hash-based set, since the hash
		// changes with it.
		int hashCode = new Long(hash).hashCode();
		if (id == -1) {
			hashCode = super.hashCode();
		}
		return hashCode;
	}

	/**
	 *
	 *	Creates a clone or copy of this object, including all of the references contained there within
	 */
	@Override
	public Object clone() {
		Resource clone = null;
		try {
			// super.clone copies every field by reference. The steps below give the clone its own
			// collections.
			clone = (Resource) super.clone();
			if (this.resourceType != null) {
				clone.resourceType = (ResourceType) this.resourceType.clone();
			}
			if (this.resourceGroups != null) {
				// The set is new, but it holds the same group objects; groups themselves are not
				// cloned.
				clone.resourceGroups = new HashSet<ResourceGroup>(this.resourceGroups);
			}
			if (this.orderedListOfResGroups != null) {
				// The list is copied from the original's list rather than the new set, so it keeps
				// its order and shares the same group references.
				clone.orderedListOfResGroups = new ArrayList<ResourceGroup>(this.orderedListOfResGroups);
			}
			if (this.users != null) {
				// Each user is cloned, so the clone's users have their own start dates.
				clone.users = new HashSet<ResourceUser>();
				ResourceUser userClone = null;
				for (ResourceUser user : this.users) {
					userClone = (ResourceUser) user.clone();
					clone.addUser(userClone);
				}
			}
		} catch (CloneNotSupportedException cne) {
			// Returns null instead of throwing when cloning is refused, so callers must check the
			// result.
			clone = null;
		}
		return clone;
	}
}
