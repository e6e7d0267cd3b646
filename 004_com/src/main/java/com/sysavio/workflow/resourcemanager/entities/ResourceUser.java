/*
 * Records that a token holds a resource, with the id of the group it came through and the time its
 * use began. The token id serves as the entity id, so equality, hashing and membership in
 * Resource.users all go by token, and clone copies the start date.
 */
package com.sysavio.workflow.resourcemanager.entities;

import java.util.Date;

public class ResourceUser implements ResourceEntity {

    private static final long serialVersionUID = 4230156417582271639L;

    /**
     * Doubles as the entity id through getId and setId; with the no-arg constructor it is 0, which
     * equals and hashCode treat as an assigned id.
     */
    private long tokenId;
    private long resourceGroupId;
    /**
     * Stamped at construction time unless setUsageStartDate replaces it.
     */
    private Date usageStartDate = new Date();

    public ResourceUser() {
    }

    public ResourceUser(long tokenId) {
        this.tokenId = tokenId;
    }

    public ResourceUser(long tokenId, long resourceGroupId) {
        this.tokenId = tokenId;
        this.resourceGroupId = resourceGroupId;
    }

    public long getId() {
        return tokenId;
    }

    void setId(long tokenId) {
        this.tokenId = tokenId;
    }

    public Date getUsageStartDate() {
        return usageStartDate;
    }

    public void setUsageStartDate(Date usageStartDate) {
        this.usageStartDate = usageStartDate;
    }

    public long getResourceGroupId() {
        return resourceGroupId;
    }

    public void setResourceGroupId(long resourceGroupId) {
        this.resourceGroupId = resourceGroupId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ResourceUser) {
            ResourceUser resObj = (ResourceUser) obj;
            // Only the token is compared, so two users with the same token but different group ids
            // are equal.
            if (resObj.getId() != -1 && this.getId() != -1) {
                return (resObj.getId() == this.getId());
            } else {
                return super.equals(obj);
            }
        } else {
            return false;
        }
    }

    private static final int HASHCODE_MULTIPLICATION_FACTOR = 29;
    private static final int HASHCODE_ADDITION_FACTOR = 3763;

    @Override
    public int hashCode() {
        // For example, token 100 gives 100*29+3763 = 6663.
        long hash = this.tokenId * HASHCODE_MULTIPLICATION_FACTOR + HASHCODE_ADDITION_FACTOR;
        int hashCode = new Long(hash).hashCode();
        if (this.tokenId == -1) {
            hashCode = super.hashCode();
        }
        return hashCode;
    }

    @Override
    public Object clone() {
        ResourceUser clone = null;
        try {
            clone = (ResourceUser) super.clone();


            if (this.usageStartDate != null) {
                // The date is mutable, so it is copied; the remaining fields are primitives.
                clone.usageStartDate = (Date) this.usageStartDate.clone();
            }
        } catch (CloneNotSupportedException ex) {
        }

        return clone;
    }

}
