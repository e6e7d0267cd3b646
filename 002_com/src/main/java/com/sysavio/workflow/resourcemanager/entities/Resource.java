/*
 * Holds a managed resource's settings, its two lifecycle states, its group memberships and its
 * authorized users, with copying, cloning and custom serialization. Each state is kept as an enum
 * together with its integer id, and the state setters update both so the pair stays in step.
 * Groups are held twice, as a set for lookup and as a list keeping insertion order, and the add
 * and remove methods change both together. Identity rests on the id, with -1 marking an object
 * without one; in that case equals and hashCode fall back to object identity.
 */
package com.sysavio.workflow.resourcemanager.entities;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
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
 * The resource object represents the physical/virtual resources that is being managed.
 */
public class Resource implements ResourceEntity {
	private static final long serialVersionUID = 4223466334114869896L;
	
	/**
	 * setId is package-private, so after construction only code in this package can assign the id.
	 */
	private long id = -1;
	private String name;
	private String connectionString;
	private int maxConcurrentUsers = 0;
	private String heartbeatConnectionString;
	private Long heartbeatFrequency = null;
	private ResourceState administrationState = ResourceState.ONLINE;
	private ResourceState operationalState = ResourceState.OFFLINE;
	/**
	 * Integer mirrors of the two states above, starting in step with them; the package-private id
	 * setters also route through the state setters, so the enum and the id are always changed
	 * together.
	 */
	private Integer administrationStateId = new Integer(ResourceState.ONLINE.getId());
	private Integer operationalStateId = new Integer(ResourceState.OFFLINE.getId());
	private ResourceType resourceType;
	private boolean active = true;
	/**
	 * Transient because writeObject and readObject handle the groups themselves; the ordered list
	 * is rebuilt from the same data.
	 */
	private transient Set<ResourceGroup> resourceGroups = new HashSet<ResourceGroup>();
	private transient List<ResourceGroup> orderedListOfResGroups = new ArrayList<ResourceGroup>();
	private String userName = null;
	private String functionalType;
	private Date createDate;
	private boolean ignoreTimeout = false;
	/**
	 * A LinkedHashSet keeps users in the order they were added, and clone keeps that order by
	 * adding the copies one by one.
	 */
	private Set<ResourceUser> users = new LinkedHashSet<ResourceUser>();
	
	private static final int HASHCODE_MULTIPLICATION_FACTOR = 7;
	private static final int HASHCODE_ADDITION_FACTOR = 458;

	public Resource() {
	}
	
	public Resource(long resourceId) {
		this.id = resourceId;
	}
	
	/**
	 * State goes through the setters so the id mirrors follow. Each group is replaced by a new
	 * ResourceGroup carrying only the original's id, so the copy refers to groups by id and does
	 * not share the group objects. setCreateDate ignores its argument, so createDate stays null in
	 * the copy.
	 */
	public Resource(Resource other) {
		this(other.id);
		
		this.name = other.name;
		this.setActive(other.active);
		this.setCreateDate(other.createDate);
		this.setAdministrationState(other.administrationState);
		this.setOperationalState(other.operationalState);
		this.setConnectionString(other.connectionString);
		this.setMaxConcurrentUsers(other.maxConcurrentUsers);
		this.setFunctionalType(other.functionalType);
		this.setHeartbeatConnectionString(other.heartbeatConnectionString);
		this.setHeartbeatFrequency(other.heartbeatFrequency);
		this.setUserName(other.userName);
		this.setResourceType(other.resourceType);
		for (ResourceGroup resGroup : other.getResourceGroups()) {
			this.addResourceGroup(new ResourceGroup(resGroup.getId()));
		}
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public ResourceState getAdministrationState() {
		return administrationState;
	}

	public void setAdministrationState(ResourceState administrationState) {
		this.administrationState = administrationState;
		// Keep the database id in sync with the state
		this.administrationStateId = (administrationState != null) ? new Integer(administrationState.getId()) : null;
	}
	
	Integer getAdministrationStateId() {
		return this.administrationStateId;
	}
	
	/**
	 * Looks the enum up with ResourceState.getById and stores it through the public setter, so
	 * both fields are set from one source.
	 */
	void setAdministrationStateId(Integer administrationStatusId) {
		this.setAdministrationState(ResourceState.getById(administrationStatusId));
	}

	public String getConnectionString() {
		return connectionString;
	}

	public void setConnectionString(String connectionString) {
		this.connectionString = connectionString;
	}
	
	public String getFunctionalType() {
		return functionalType;
	}

	public void setFunctionalType(String functionalType) {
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
	
	public long getId() {
		return id;
	}
	
	void setId(long id) {
		this.id = id;
	}
	
	public int getMaxConcurrentUsers() {
		return maxConcurrentUsers;
	}

	public void setMaxConcurrentUsers(int maxConcurrentUsers) {
		this.maxConcurrentUsers = maxConcurrentUsers;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Get user name
	 * @return the user name
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Set user name
	 * @param userName the user name
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Date getCreateDate() {
		return createDate;
	}

	@Deprecated
	public void setCreateDate(Date createDate) {
		// Do nothing
	}

	public ResourceState getOperationalState() {
		return operationalState;
	}

	public void setOperationalState(ResourceState operationalState) {
		this.operationalState = operationalState;
		// Keep the database id in sync with the state
		this.operationalStateId = (operationalState != null) ? new Integer(operationalState.getId()) : null;
	}
	
	Integer getOperationalStateId() {
		return this.operationalStateId;
	}
	
	void setOperationalStateId(Integer operationalStateId) {
		this.setOperationalState(ResourceState.getById(operationalStateId));
	}

	public boolean getIgnoreTimeout() {
		return ignoreTimeout;
	}

	public void setIgnoreTimeout(boolean ignoreTimeout) {
		this.ignoreTimeout = ignoreTimeout;
	}

	public ResourceType getResourceType() {
		return resourceType;
	}

	public void setResourceType(ResourceType resourceType) {
		this.resourceType = resourceType;
	}

	public Set<ResourceGroup> getResourceGroups() {
		return this.resourceGroups;
	}

	/**
	 * The given set becomes the live field, not a copy, and the list takes its iteration order;
	 * the argument must be non-null because the list constructor reads it.
	 */
	public void setResourceGroups(Set<ResourceGroup> groups) {
		this.resourceGroups = groups;
		this.orderedListOfResGroups = new ArrayList<ResourceGroup>(groups);
	}
	
	public void removeAllResourceGroups() {
		this.resourceGroups.clear();
		this.orderedListOfResGroups.clear();
	}

	/**
	 * Add specified resource group, if it is not null and not already present
	 * 
	 * @param group the resource group
	 */
	public void addResourceGroup(ResourceGroup group) {
		// The contains check on the set keeps the list free of duplicates, so both collections
		// hold the same groups.
		if (group != null && !this.resourceGroups.contains(group)) {
			this.resourceGroups.add(group);
			this.orderedListOfResGroups.add(group);
		}
	}

	/**
	 * Remove the specified resource group
	 * @param group the resource group
	 */
	public void removeResourceGroup(ResourceGroup group) {
		this.resourceGroups.remove(group);
		this.orderedListOfResGroups.remove(group);
	}

	/**
	 * Get the ordered list of resource groups
	 * @return the ordered list of resource groups
	 */
	@Deprecated
	public List<ResourceGroup> getOrderedListOfResGroups() {
		// Returns the live list, so changes made through it do not reach the set.
		return orderedListOfResGroups;
	}

	/**
	 * Set the ordered list of resource groups
	 * @param orderedListOfResGroups the ordered list of resource groups
	 */
	@Deprecated
	public void setOrderedListOfResGroups(List<ResourceGroup> orderedListOfResGroups) {
		this.orderedListOfResGroups = orderedListOfResGroups;
	}
	
	/**
	 * @return collection of resource users
	 */
	public Set<ResourceUser> getUsers() {
		return users;
	}
	
	/**
	 * Replace the entire set of authorized users on this resource with the contents of the given collection.
	 * @param userList - list of users to replace all existing users
	 */
	@Deprecated
	public void setUsers(Set<ResourceUser> userList) {
		// Without this check, passing the field itself would clear it before it is read back,
		// leaving no users; a null argument just clears the set.
		if (userList == this.users) {
			return;
		}
		this.users.clear();
		if (userList != null) {
			this.users.addAll(userList);
		}
	}
	
	/**
	 * Add an authorized user to this resource.
	 * @param user - user to add
	 */
	public void addUser(ResourceUser user) {
		this.users.add(user);
	}
	
	/**
	 * Remove an authorized user from this resource.
	 * @param user - user to remove
	 */
	public void removeUser(ResourceUser user) {
		this.users.remove(user);
	}
	
	/**
	 * 
	 * @return the number of users in the set of those explicitly authorized for this resource.
	 */
	public int getUserCount() {
		return (this.users != null) ? this.users.size() : 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		// When either side has id -1 the comparison is by identity, so two resources without ids
		// are equal only if they are the same object; otherwise only the ids are compared and
		// every other field is ignored.
		if(obj instanceof Resource) {
			Resource resObj = (Resource)obj;
			
			if (resObj.getId() == -1 || this.getId() == -1) {
				return super.equals(obj);
			}
			
			return resObj.getId() == this.getId();
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Example: id 5 gives 5 * 7 + 458 = 493, and Long.hashCode of 493 is 493. For id -1 the
		// identity hash is used instead, matching equals.
		long hash = (this.id * HASHCODE_MULTIPLICATION_FACTOR) + HASHCODE_ADDITION_FACTOR;
		int hashCode = new Long(hash).hashCode();
		
		if (this.id == -1) {
			hashCode = super.hashCode();	
		}
		
		return hashCode;
	}

	public Resource clone() {
		Resource clone = null;
		
		try {
			// super.clone copies fields shallowly; the steps below give the copy its own type
			// clone, its own group collections and its own user set, so later changes to one
			// object's containers do not reach the other's. The groups themselves stay shared,
			// while each user is cloned.
			clone = (Resource)super.clone();
			if (this.resourceType != null) {
				clone.resourceType = this.resourceType.clone();
			}
			if (this.resourceGroups != null) {
				clone.resourceGroups = new HashSet<ResourceGroup>(this.resourceGroups);
			}
			if (this.orderedListOfResGroups != null) {
				clone.orderedListOfResGroups = new ArrayList<ResourceGroup>(this.orderedListOfResGroups);
			}
			if (this.users != null) {
				clone.users = new LinkedHashSet<ResourceUser>();
				for (ResourceUser user : this.users) {
					ResourceUser userClone = (ResourceUser) user.clone();
					clone.addUser(userClone);
				}
			}
		} catch (CloneNotSupportedException ex) {
			// ignored, null is returned
		}

		return clone;
	}

	/**
	 * Returns the id and the name of the resource.
	 */
	public String toString() {
		// Example: id 42 and name "encoder" give "[42] encoder".
		return "[" + id + "] " + name;
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		// defaultWriteObject skips the transient groups, which are then written as one TreeSet
		// ordered by group id, so the stream holds them in ascending id order.
		stream.defaultWriteObject();
		
		Set<ResourceGroup> sortedGroups = new TreeSet<ResourceGroup>(new ResourceGroupComparator());
		sortedGroups.addAll(resourceGroups);
		
		stream.writeObject(sortedGroups);
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		// Deserialization does not run field initializers, so both transient collections would be
		// null here; they are created fresh and filled from the sorted set, leaving the list in
		// ascending id order.
		stream.defaultReadObject();
		
		this.resourceGroups = new HashSet<ResourceGroup>();
		this.orderedListOfResGroups = new ArrayList<ResourceGroup>();
		
		Set<ResourceGroup> sortedGroups = (Set<ResourceGroup>)stream.readObject();
		
		if (sortedGroups != null) {
			this.resourceGroups.addAll(sortedGroups);
			this.orderedListOfResGroups.addAll(sortedGroups);
		}
	}

	/**
	 * Serializable because a TreeSet writes its comparator along with its elements. It orders
	 * groups by ascending id, for example 3 before 10.
	 */
	private final static class ResourceGroupComparator implements Comparator<ResourceGroup>, Serializable {
		private static final long serialVersionUID = -4939027384544021835L;

		public int compare(ResourceGroup o1, ResourceGroup o2) {
			Long id1 = o1.getId();
			Long id2 = o2.getId();
			
			return id1.compareTo(id2);
		}
	}
}
