/*
 * Value key that identifies a user by an external key or a database id, with the external key
 * deciding whenever either side has one. equals and hashCode keep the same order, so keys sharing
 * an external key are equal and hash alike even if their ids differ. A key with neither value
 * falls back to object identity.
 */
package com.sysavio.neptune.realm.persist;

import java.io.Serializable;

/**
 * Identifies a user by its id or its external key.
 */
public class UserKey implements Serializable {
    private static final long serialVersionUID = -4193526420318850179L;
    private Long id;
    private String externalKey;

    public UserKey() {

    }

    public UserKey(Long id, String externalKey) {
        this.id           = id;
        this.externalKey  = externalKey;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getExternalKey() {
        return externalKey;
    }

    public void setExternalKey(String externalKey) {
        this.externalKey = externalKey;
    }

    /**
     * False only when neither the id nor the external key is set.
     */
    public boolean isAssigned() {
        return this.id != null || this.externalKey != null;
    }

    @Override
    public int hashCode() {
        // The external key takes precedence over the id, as in equals.
        if (this.externalKey != null) {
            // For example, external key "k" hashes to "k".hashCode() + 71 whatever the id.
            return this.externalKey.hashCode() + 71;
        }
        if (this.id != null) {
            return this.id.hashCode() + 71;
        }
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UserKey)) {
            return false;
        }
        UserKey other = (UserKey) obj;
        if (this.externalKey != null) {
            return this.externalKey.equals(other.externalKey);
        }
        // Keeps equals symmetric with the branch above: a key without an external key never equals
        // one that has it.
        if (other.externalKey != null) {
            return false;
        }
        if (this.id != null) {
            return this.id.equals(other.id);
        }
        if (other.id != null) {
            return false;
        }
        return super.equals(obj);
    }
}
