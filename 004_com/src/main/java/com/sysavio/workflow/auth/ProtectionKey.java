package com.sysavio.workflow.auth;

/**
 * Protection keys are identified by an integer id and a name. They are used to limit object access.
 * 
 *
 */
public class ProtectionKey
{
    /**
     * hashcode multiplication factor
     */
    private static final int HASHCODE_MULTIPLICATION_FACTOR     = 11;
    
    /**
     * hashcode addition factor
     */
    private static final int HASHCODE_ADDITION_FACTOR           = 731;
    
    /**
     * The id -1 marks a key not yet saved and matches PROTECTION_KEY_NOT_FOUND.
     */
    private int id = -1;
    private String name = "";

    public ProtectionKey() 
    {
    	// empty construction, used by hibernate
    }

    public ProtectionKey( int keyID )
    {
    	id = keyID;
    }

    public ProtectionKey( String name )
    {
    	this.name = name;
    }  
    
    /**
     * Obtain the unique identifier of this {@link ProtectionKey} instance
     * 
     * @return the unique identifier
     */
	public int getId() {
		return id;
	}

	/**
	 * Set the unique identifier of this {@link ProtectionKey}
	 * 
	 * @param id
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Get the name of this {@link ProtectionKey}
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the name of this {@link ProtectionKey}
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	public int hashCode()
    {
        // For example, id 5 gives 5 * 11 + 731 = 786. Saved keys with the same id hash alike
        // whatever their names.
        int hashCode = (id * HASHCODE_MULTIPLICATION_FACTOR) + HASHCODE_ADDITION_FACTOR;
        
        // a protection key with id == -1 is a protection key not yet saved in the DB 
        // and therefore we should return super.hashCode() in such cases (instead of our "-1 custom" hashing)
        if (id == -1)
            hashCode = super.hashCode(); 
        
        return hashCode;
    }
    
    public boolean equals(Object obj) 
    {     
        if (obj instanceof ProtectionKey) 
        {
            ProtectionKey pkObj = (ProtectionKey)obj;
            
            // If either key is unsaved, equality falls back to identity, so two unsaved keys with
            // the same name are unequal. Saved keys compare by id only.
            if (pkObj.getId() == -1 || getId() == -1)
                return super.equals(obj);
                
            return pkObj.getId() == getId();
        }
        
        return false;
    }
}
