/*
 * Models a named pool of resources of one type, holding its member resources and the queue of
 * items waiting on the group. The group owns its queue: the field is created pointing back at this
 * group, and setQueue points any queue it is given, and that queue's items, at this group.
 * Membership is stored only on this side here; Resource keeps its own group set, and these methods
 * do not update it. Equality, hashing and cloning follow the same id-or-identity rule as the other
 * entities.
 */
package com.sysavio.workflow.resourcemanager.entities;

import java.util.HashSet;
import java.util.Set;

public class ResourceGroup implements ResourceEntity {

    private static final long serialVersionUID = 1285262482920125179L;

    /**
     * -1 marks a group with no assigned id; equals and hashCode then fall back to object identity.
     */
    private long id = -1;
    private String name;
    private boolean internallyAcquired = true;
    private ResourceType resourceType;
    /**
     * Defaults to -1 and is shown in toString.
     */
    private int protectionKeyId = -1;
    /**
     * Built during field initialisation with this as its parent, so a new group starts with an
     * empty queue bound to itself.
     */
    private ResourceGroupQueue queue = new ResourceGroupQueue(this);
    private Set<Resource> resources = new HashSet<Resource>();
    private String functionalType;
    private boolean visible;

    public ResourceGroup() {

    }

    public ResourceGroup(long resourceGroupId) {
        this.id = resourceGroupId;
    }

    public String getFunctionalType() {
        return this.functionalType;
    }

    public void setFunctionalType(String functionalType) {
        this.functionalType = functionalType;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isInternallyAcquired() {
        return this.internallyAcquired;
    }

    public void setInternallyAcquired(boolean internallyAcquired) {
        this.internallyAcquired = internallyAcquired;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ResourceType getResourceType() {
        return this.resourceType;
    }

    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public Set<Resource> getResources() {
        return resources;
    }

    public void setResources(Set<Resource> resources) {
        // Installs the set as given; a null set makes removeAllResources, addResource and
        // removeResource fail.
        this.resources = resources;
    }

    public void removeAllResources() {
        this.resources.clear();
    }

    public void addResource(Resource resource) {
        // Skips null and any resource already present by Resource equality, which is the id, or
        // identity while the id is -1.
        if (resource != null && !resources.contains(resource)) {
            resources.add(resource);
        }
    }

    public void removeResource(Resource resource) {
        resources.remove(resource);
    }

    public ResourceGroupQueue getQueue() {
        return queue;
    }

    public void setQueue(ResourceGroupQueue queue) {
        this.queue = queue;

        // Binding the new queue keeps its back-reference and its items consistent; passing null
        // detaches the queue, while the previous queue still points at this group.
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

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ResourceGroup) {
            ResourceGroup resObj = (ResourceGroup) obj;
            // Ids decide equality only when both groups have one; otherwise the result is
            // reference equality.
            if (resObj.getId() != -1 && this.getId() != -1) {
                return (resObj.getId() == this.getId());
            } else {
                return super.equals(obj);
            }
        } else {
            return false;
        }
    }

    private static final int HASHCODE_MULTIPLICATION_FACTOR = 13;
    private static final int HASHCODE_ADDITION_FACTOR = 841;

    @Override
    public int hashCode() {
        // For example, id 2 gives 2*13+841 = 867.
        long hash = this.id * HASHCODE_MULTIPLICATION_FACTOR + HASHCODE_ADDITION_FACTOR;
        int hashCode = new Long(hash).hashCode();
        if (this.id == -1) {
            hashCode = super.hashCode();
        }
        return hashCode;
    }

    @Override
    public Object clone() {
        ResourceGroup clone = null;
        try {
            clone = (ResourceGroup) super.clone();

            if (this.resourceType != null) {
                clone.resourceType = (ResourceType) this.resourceType.clone();
            }

            if (this.resources != null) {
                // The resources themselves are shared with the original; only the set is new.
                clone.resources = new HashSet<Resource>(this.resources);
            }
            if (this.queue != null) {
                // The cloned queue is attached through setQueue, so it and its cloned items point
                // at the clone, not at the original group.
                ResourceGroupQueue cloneQueue = (ResourceGroupQueue) this.queue.clone();
                clone.setQueue(cloneQueue);
            }
        } catch (CloneNotSupportedException cnse) {
        }

        return clone;
    }

    @Override
    public String toString() {
        // Joins the fields with " | ", for example "Pool | <type> | fn | -1"; the type prints with
        // Object's default toString because ResourceType does not override it.
        return this.getName() + " | " + this.getResourceType() + " | " + this.getFunctionalType() + " | " + this.getProtectionKeyId();
    }
}
