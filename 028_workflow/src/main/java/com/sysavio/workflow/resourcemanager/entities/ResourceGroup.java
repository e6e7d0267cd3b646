package com.sysavio.workflow.resourcemanager.entities;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Externalizable needs the public no-arg constructor; writeExternal and readExternal must keep the
 * same field order, as readExternal reads fields purely by position.
 */
public class ResourceGroup implements ResourceEntity, Externalizable {
    private static final long serialVersionUID = 1285262482920125179L;

    /**
     * An id of -1 means no id has been assigned yet; equals and hashCode fall back to object
     * identity while it is -1.
     */
    private long id = -1;
    private String name;
    private boolean internallyAcquired = true;
    private ResourceType resourceType;
    private int protectionKeyId = -1;
    /**
     * The queue is created with a back reference to this group, so the two refer to each other
     * from construction on.
     */
    private ResourceGroupQueue queue = new ResourceGroupQueue(this);
    /**
     * Externalizable ignores transient; writeExternal still writes this set explicitly.
     */
    private transient Set<Resource> resources = new HashSet<Resource>();
    private String functionalType;
    private boolean visible;
    private boolean allocatable;
    private boolean allocationForbidden;
    private static final int HASHCODE_MULTIPLICATION_FACTOR = 13;
    private static final int HASHCODE_ADDITION_FACTOR = 841;
    public static final String RESOURCE_CONSUMER_TRACE_DISABLE_PROPERTY =
        "com.sysavio.workflow.resourcemanager.consumertrace.disable";
    public static final String RESOURCE_QUEUE_WAIT_TIMEOUT_PROPERTY =
        "com.sysavio.workflow.resourcemanager.queueWaitTimeoutSeconds";
    private boolean sendCreatedEvent = false;

    public ResourceGroup() {
        super();
    }

    public ResourceGroup(long resourceGroupId) {
        this.id = resourceGroupId;
    }

    public String getFunctionalType() {
        return functionalType;
    }

    public void setFunctionalType(String functionalType) {
        this.functionalType = functionalType;
    }


    /**
     * Returns the visible flag associated to this group.
     *
     * @return true if group is visible, false otherwise.
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Sets the flag for visibility of this group.
     *
     * @param visible set to true if group is visible, false otherwise.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Returns the allocatable flag associated to this group.
     *
     * @return true if group is allocatable, false otherwise.
     */
    public boolean isAllocatable() {
        return allocatable;
    }

    /**
     * Sets the allocatable flag of this group.
     *
     * @param allocatable set to true if group is allocatable, false otherwise.
     */
    public void setAllocatable(boolean allocatable) {
        this.allocatable = allocatable;
    }

    /**
     * Returns the flag associated to this group indicating if allocation is forbidden.
     *
     * @return true if allocation is forbidden, false otherwise.
     */
    public boolean isAllocationForbidden() {
        return allocationForbidden;
    }

    /**
     * Sets the flag indicating if allocation is forbidden for this group.
     *
     * @param allocationForbidden true if allocation is forbidden, false otherwise.
     */
    public void setAllocationForbidden(boolean allocationForbidden) {
        this.allocationForbidden = allocationForbidden;
    }

    public long getId() {
        return id;
    }

    /**
     * Set the id for this group to the given one.
     *
     * @param id the value for the id.
     */
    void setId(long id) {
        this.id = id;
    }

    public boolean isInternallyAcquired() {
        return internallyAcquired;
    }

    public void setInternallyAcquired(boolean internallyAcquired) {
        this.internallyAcquired = internallyAcquired;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public Set<Resource> getResources() {
        return resources;
    }

    public void setResources(Set<Resource> resources) {
        this.resources = resources;
    }

    public void removeAllResources() {
        this.resources.clear();
    }

    /**
     * Null is ignored, and a resource already present by equals is not added again.
     */
    public void addResource(Resource resource) {
        if (resource != null) {
            if (!resources.contains(resource)) {
                resources.add(resource);
            }
        }
    }

    public void removeResource(Resource resource) {
        resources.remove(resource);
    }

    public ResourceGroupQueue getQueue() {
        return queue;
    }

    /**
     * Also points the queue and each of its items back at this group, keeping group and queue
     * consistent; null leaves the group without a queue.
     */
    public void setQueue(ResourceGroupQueue queue) {
        this.queue = queue;
        if (queue != null) {
            queue.setResourceGroup(this);
        }
    } 

    public int getProtectionKeyId() {
        return protectionKeyId;
    }

    public void setProtectionKeyId(int protectionKeyId) {
        this.protectionKeyId = protectionKeyId;
    }

    public boolean isSendCreatedEvent() {
        return sendCreatedEvent;
    }

    public void setSendCreatedEvent(boolean sendCreatedEvent) {
        this.sendCreatedEvent = sendCreatedEvent;
    }

    /**
     * Tracing is disabled only for internally acquired groups whose type system id is not "04",
     * and only when the system property equals "true" ignoring case.
     */
    public boolean isConsumerTracingDisabled() {
        boolean disabled = false;
        if (!isInternallyAcquired()) {
            return disabled;
        }

        // tracing always stays enabled for resource types with system id "04"
        String systemId = resourceType != null ? resourceType.getSystemId() : null;
        if ("04".equals(systemId)) {
            return disabled;
        }

        // A security manager may refuse the property read; tracing then stays enabled.
        try {
            // consumer tracing enabled by default
            disabled = Boolean.getBoolean(RESOURCE_CONSUMER_TRACE_DISABLE_PROPERTY);
        } catch (RuntimeException e) {
            // ignore
        }
        return disabled;
    }

    /**
     * The flag is derived from the type and a system property, never stored, so it cannot be set.
     */
    public void setConsumerTracingDisabled(boolean consumerTracingDisabled) {
        throw new RuntimeException("Operation not supported.");
    }

    /**
     * Two groups match by id only when both have ids; otherwise only the same instance is equal.
     */
    public boolean equals(Object obj) {
        if (obj instanceof ResourceGroup) {
            ResourceGroup resObj = (ResourceGroup) obj;
            if (resObj.getId() != -1 && getId() != -1) {
                return resObj.getId() == this.getId();
            } else {
                return super.equals(obj);
            }
        }else{
            return false;
        }
    }
    
    public int hashCode() {       
        // Example: id 5 gives 13 * 5 + 841 = 906, and Long 906 hashes to 906. Assign the id before
        // storing the group in a hash-based collection, since the hash changes once id leaves -1.
        long hash = HASHCODE_MULTIPLICATION_FACTOR * id + HASHCODE_ADDITION_FACTOR;
        int hashCode = (new Long(hash)).hashCode();
        if (this.id == -1) {
            hashCode = super.hashCode();
        }
        return hashCode;
    }

    /**
     * Make a copy of this resource group. The resource type, the resources set and the queue
     * are copied when present.
     *
     * @return the copy of this resource group.
     */
    public ResourceGroup clone() { 
        ResourceGroup clone = null;
        try {
            clone = (ResourceGroup) super.clone();
            if (resourceType != null) {
                clone.resourceType = resourceType.clone();
            }
            if (resources != null) {
                // The set is new, but the Resource objects in it are shared with the original.
                clone.resources = new HashSet<Resource>(resources);
            }
            if (queue != null) {
                // The copied queue and its items point at the clone, not at this group.
                clone.queue = queue.clone();
                clone.queue.setResourceGroup(clone);
            }
        } catch (CloneNotSupportedException e) {
            // ignore
        }
        // Null when cloning is refused.
        return clone;
    }

    public String toString() {
        return "[" + getId() + "] " + getName();
    }
    
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(id);
        out.writeObject(name);
        out.writeBoolean(internallyAcquired);
        out.writeObject(resourceType);
        out.writeInt(protectionKeyId);
        out.writeObject(queue);
        out.writeObject(functionalType);
        out.writeBoolean(visible);
        out.writeBoolean(allocatable);
        out.writeBoolean(allocationForbidden);
        out.writeBoolean(sendCreatedEvent);
        // write <code>resources</code> in sorted order
        TreeSet<Resource> sortedResources = new TreeSet<Resource>(new ResourceComparator());
        sortedResources.addAll(resources); 
        out.writeObject(sortedResources);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        id = in.readLong();
        name = (String) in.readObject();
        internallyAcquired = in.readBoolean();
        resourceType = (ResourceType) in.readObject();
        protectionKeyId = in.readInt();
        queue = (ResourceGroupQueue) in.readObject();
        functionalType = (String) in.readObject();
        visible = in.readBoolean();
        allocatable = in.readBoolean();
        allocationForbidden = in.readBoolean();
        sendCreatedEvent = in.readBoolean();
        // A fresh set is always built, so a null stream value leaves the group with no resources.
        resources = new HashSet<Resource>();
        Set<Resource> sortedResources = (Set<Resource>) in.readObject();
        if (sortedResources != null) {
            resources.addAll(sortedResources);
        }
    }

    /**
     * Serializable because a TreeSet writes its comparator along with its elements.
     */
    private static final class ResourceComparator implements Comparator<Resource>, Serializable {
        private static final long serialVersionUID = -4939027384544021835L;

        @Override
        public int compare(Resource o1, Resource o2) {
            Long id1 = o1.getId();
            Long id2 = o2.getId();
            return id1.compareTo(id2);
        }
    }
}
