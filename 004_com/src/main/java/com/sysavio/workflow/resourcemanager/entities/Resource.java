/*
 * Holds one resource's configuration and runtime bookkeeping: connection and heartbeat settings, a
 * capacity figure, administrative and operational states, the groups it belongs to and the users
 * currently holding it. Each state is kept twice, as a ResourceState and as that state's numeric
 * id. The package-private id accessors go through the public enum setters, so both forms stay in
 * step whichever one is written. Group membership is mirrored in a set and in an insertion-ordered
 * list, and the add, remove and clear methods update both together. Identity rests on the id once
 * one is assigned, and clone gives the copy its own collections so it can be edited apart from the
 * original.
 */
package com.sysavio.workflow.resourcemanager.entities;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Resource implements ResourceEntity {

    private static final long serialVersionUID = 4223466334114869896L;

    /**
     * -1 marks a resource with no assigned id; while it holds, equals and hashCode fall back to
     * object identity.
     */
    private long id = -1;
    private String name;
    private String connectionString;
    /**
     * Starts at zero; nothing in this class ties it to the size of users.
     */
    private int maxConcurrentUsers = 0;
    private String heartbeatConnectionString;
    private Long heartbeatFrequency = null;

    /**
     * A new resource starts administratively ONLINE and operationally OFFLINE; the numeric id
     * fields below are initialised to the same states.
     */
    private ResourceState administrationState = ResourceState.ONLINE;
    private ResourceState operationalState = ResourceState.OFFLINE;

    /**
     * Numeric mirrors of the two states; the setters keep them matched, so change them only
     * through those setters.
     */
    private Integer administrationStateId = new Integer(ResourceState.ONLINE.getId());
    private Integer operationalStateId = new Integer(ResourceState.OFFLINE.getId());

    private ResourceType resourceType;

    private boolean active = true;

    /**
     * The set answers membership and the list keeps the order in which groups were added;
     * addResourceGroup, removeResourceGroup and removeAllResourceGroups always change both.
     */
    private Set<ResourceGroup> resourceGroups = new HashSet<ResourceGroup>();
    private List<ResourceGroup> orderedListOfResGroups = new ArrayList<ResourceGroup>();

    private String userName = null;

    private String functionalType;

    private Date createDate;

    /**
     * Membership follows ResourceUser equality, which is the token id, so a second user with the
     * same token is not added again.
     */
    private Set<ResourceUser> users = new HashSet<ResourceUser>();

    public Resource() {
    }

    public Resource(long resourceId) {
        this.id = resourceId;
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
        // Refreshes the numeric id as well, or sets it to null when the state is cleared, so
        // getAdministrationStateId never reports an older state.
        this.administrationStateId = administrationState != null ? new Integer(administrationState.getId()) : null;
    }

    Integer getAdministrationStateId() {
        return administrationStateId;
    }

    void setAdministrationStateId(Integer administrationStatusId) {

        // Resolves the id through the enum setter so both fields change together; for example, 2
        // yields ONLINE and id 2, while null or an id that matches no state leaves both fields
        // null.
        setAdministrationState(ResourceState.getById(administrationStatusId));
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

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Date getCreateDate() {
        return this.createDate;
    }

    public void setCreateDate(Date date) {
        this.createDate = date;
    }

    public ResourceState getOperationalState() {
        return operationalState;
    }

    public void setOperationalState(ResourceState operationalState) {
        this.operationalState = operationalState;
        this.operationalStateId = operationalState != null ? new Integer(operationalState.getId()) : null;
    }

    Integer getOperationalStateId() {
        return operationalStateId;
    }

    void setOperationalStateId(Integer operationalStateId) {
        // Same path as the administration id: the lookup result goes through setOperationalState,
        // so an unknown id clears both fields.
        setOperationalState(ResourceState.getById(operationalStateId));
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public Set<ResourceGroup> getResourceGroups() {
        return resourceGroups;
    }

    public void setResourceGroups(Set<ResourceGroup> groups) {
        this.resourceGroups = groups;
        // Rebuilds the ordered list from the set's iteration order, so any earlier insertion order
        // is replaced; groups must not be null, because the ArrayList constructor cannot copy
        // null.
        this.orderedListOfResGroups = new ArrayList<ResourceGroup>(groups);
    }

    public void removeAllResourceGroups() {
        resourceGroups.clear();
        orderedListOfResGroups.clear();
    }

    public void addResourceGroup(ResourceGroup group) {
        // Skips null and any group already present by ResourceGroup equality, so the list never
        // holds an entry that the set lacks.
        if (group != null && !resourceGroups.contains(group)) {
            resourceGroups.add(group);
            orderedListOfResGroups.add(group);
        }
    }

    public void removeResourceGroup(ResourceGroup group) {
        resourceGroups.remove(group);
        orderedListOfResGroups.remove(group);
    }

    public List<ResourceGroup> getOrderedListOfResGroups() {
        return orderedListOfResGroups;
    }

    public void setOrderedListOfResGroups(List<ResourceGroup> orderedListOfResGroups) {
        // Replaces only the list and leaves the set as it is; callers must keep the two holding
        // the same groups.
        this.orderedListOfResGroups = orderedListOfResGroups;
    }

    public Set<ResourceUser> getUsers() {
        return users;
    }

    public void setUsers(Set<ResourceUser> userList) {
        this.users = userList;
    }

    public void removeAllUsers() {
        users.clear();
    }

    public void addUser(ResourceUser user) {
        // Adds the user as given; because equality is by token, a user whose token is already
        // present is not added twice.
        this.users.add(user);
    }

    public void removeUser(ResourceUser user) {
        this.users.remove(user);
    }

    public int getUserCount() {
        // Guards against a null set, which setUsers can install.
        return (this.users != null) ? this.users.size() : 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Resource) {
            Resource resObj = (Resource) obj;
            // Compares ids only when both sides have one; otherwise Object.equals applies, so two
            // unsaved resources are equal only if they are the same object.
            if (resObj.getId() != -1 && this.getId() != -1) {
                return (resObj.getId() == this.getId());
            } else {
                return super.equals(obj);
            }
        } else {
            return false;
        }
    }

    private static final int HASHCODE_MULTIPLICATION_FACTOR = 7;
    private static final int HASHCODE_ADDITION_FACTOR = 458;

    @Override
    public int hashCode() {
        // For example, id 5 gives 5*7+458 = 493; Long.hashCode folds the high 32 bits into the low
        // 32 bits, which leaves 493 for small values.
        long hash = this.id * HASHCODE_MULTIPLICATION_FACTOR + HASHCODE_ADDITION_FACTOR;
        int hashCode = new Long(hash).hashCode();
        // Uses the identity hash for -1 to match the identity fallback in equals.
        if (this.id == -1) {
            hashCode = super.hashCode();
        }
        return hashCode;
    }

    @Override
    public Object clone() {
        Resource clone = null;

        try {
            // Starts with a field-by-field copy, then replaces the mutable references below.
            clone = (Resource) super.clone();

            if (this.resourceType != null) {
                clone.resourceType = (ResourceType) this.resourceType.clone();
            }

            if (this.resourceGroups != null) {
                // The group containers are new, but the ResourceGroup objects inside them are
                // shared with the original, not cloned.
                clone.resourceGroups = new HashSet<ResourceGroup>(this.resourceGroups);
            }
            if (this.orderedListOfResGroups != null) {
                clone.orderedListOfResGroups = new ArrayList<ResourceGroup>(this.orderedListOfResGroups);
            }

            if (this.users != null) {
                // Users are copied one by one, and each ResourceUser clone brings its own copy of
                // the start date.
                clone.users = new HashSet<ResourceUser>();
                ResourceUser userClone = null;
                for (ResourceUser user : this.users) {
                    userClone = (ResourceUser) user.clone();
                    clone.addUser(userClone);
                }
            }
        } catch (CloneNotSupportedException cnse) {
        }

        return clone;
    }

}
