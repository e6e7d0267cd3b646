package com.sysavio.workflow.resourcemanager.entities;

import java.util.Date;

/**
 * A domain class for a resourceUser.
 */
public class ResourceUser implements ResourceEntity {
	private static final long serialVersionUID = 4230156417582271639L;
	
	/**
	 * tokenId doubles as the id. Equality and hashing use only the token, ignoring resourceGroupId
	 * and the start date, so a set keeps at most one user per token.
	 */
	private long tokenId;
	private long resourceGroupId;
	/**
	 * The start date defaults to the construction time.
	 */
	private Date usageStartDate = new Date();
	
	private static final int HASHCODE_MULTIPLICATION_FACTOR = 29;
	private static final int HASHCODE_ADDITION_FACTOR = 3763;

	/**
	 * Default constructor
	 */
	public ResourceUser() {
	}
	
	/**
	 * Constructor that takes in the token id
	 * 
	 * @param userId
	 */
	public ResourceUser(long userId) {
		this.tokenId = userId;
	}
	
	/**
	 * Constructor that takes in the token id and the resource group id
	 * 
	 * @param userId
	 * @param resourceId
	 */
	public ResourceUser(long userId, long resourceId) {
		this.tokenId = userId;
		// The second argument is stored as the resource group id.
		this.resourceGroupId = resourceId;
	}

	/**
	 * @return the tokenId
	 */
	public long getId() {
		return tokenId;
	}

	/**
	 * @param userId the token id to set
	 */
	void setId(long userId) {
		this.tokenId = userId;
	}

	/**
	 * @return the usageStartDate
	 */
	public Date getUsageStartDate() {
		return usageStartDate;
	}

	/**
	 * @param usageStartDate the usageStartDate to set
	 */
	public void setUsageStartDate(Date usageStartDate) {
		this.usageStartDate = usageStartDate;
	}
	
	/**
	 * Returns the resourceGroupId this resourceUser entity is associated with.
	 * @return long
	 */
	public long getResourceGroupId() {
		return this.resourceGroupId;
	}

	/**
	 * Sets the resourceGroupId this resourceUser entity is associated with.
	 * @param resGroupId to set
	 */
	public void setResourceGroupId(long resGroupId) {
		this.resourceGroupId = resGroupId;
	}	

	/**
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ResourceUser) {
			ResourceUser resObj = (ResourceUser) obj;
			// tokenId defaults to 0, not -1, so the identity fallback applies only when the token
			// is explicitly -1. Two users built with the default constructor are therefore equal.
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
		long hash = HASHCODE_MULTIPLICATION_FACTOR * this.tokenId + HASHCODE_ADDITION_FACTOR;
		// Worked example: token 4 gives 29 * 4 + 3763 = 3879.
		int hashCode = new Long(hash).hashCode();
		if (tokenId == -1) {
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
		ResourceUser clone = null;
		try {
			clone = (ResourceUser) super.clone();
			if (this.usageStartDate != null) {
				// Copies the Date, so changing the clone's start date leaves the original's
				// unchanged.
				clone.usageStartDate = (Date) this.usageStartDate.clone();
			}
		} catch (CloneNotSupportedException cne) {
			clone = null;
		}
		return clone;
	};	
}
