package com.sysavio.neptune.realm.persist;

import java.io.Serializable;

/**
 * Identifies a role by its id or its external key.
 */
public class RoleKey implements Serializable {
    private static final long serialVersionUID = 3268176330022533264L;
    private Long id;
    private String externalKey;
    
    public RoleKey() {
        
    }
    
    public RoleKey(Long id, String externalKey) {
        this.id           = id;
        this.externalKey  = externalKey;
    }

    /**
     * @return the id
     */
    public Long getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return the externalKey
     */
    public String getExternalKey() {
        return externalKey;
    }

    /**
     * @param externalKey the externalKey to set
     */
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
        int result = 0;
        // The external key takes precedence over the id, as in equals, so equal keys hash alike.
        if(this.externalKey != null) {
            result = this.externalKey.hashCode() + 67;
        }       
        else if(this.id != null) {
            result = this.id.hashCode() + 67;
        }
        else {
            result = super.hashCode();
        }
        
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof RoleKey)) {
            return false;
        }
        
        RoleKey other = (RoleKey)obj;
        // When an external key is present, the ids are ignored: (1,"a") equals (2,"a"). (1,null)
        // does not equal (1,"a").
        if(this.externalKey != null) {
            return this.externalKey.equals(other.externalKey);
        }
        
        if(other.externalKey != null) {
            // We have no key but the other object does.
            return false;
        }
        
        if(this.id != null) {
            return this.id.equals(other.id);
        }
        
        // With neither value set, keys are equal only to themselves.
        if(other.id != null) {
            return false;
        }
        
        // Default to equals
        return super.equals(obj);
    } 
}
