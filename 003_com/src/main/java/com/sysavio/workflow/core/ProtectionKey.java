/*
 * Identifies a protection key by numeric id, where -1 marks an unassigned key; assigned keys
 * compare by id, unassigned ones only by identity.
 */
package com.sysavio.workflow.core;

public class ProtectionKey
{
    private int id = -1;
    private String name = "";
    
    public ProtectionKey()
    {
    }
    
    public ProtectionKey(int id)
    {
        this.id = id;
    }
    
    public int getId()
    {
        return id;
    }
    
    public void setId(int id)
    {
        this.id = id;
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    private static final int HASHCODE_MULTIPLICATION_FACTOR = 11;
    private static final int HASHCODE_ADDITION_FACTOR = 731;
    
    /**
     * For an assigned id the hash is id*11+731, so id 5 gives 786; changing the id of a key
     * already held in a hash set leaves it in the wrong bucket.
     */
    @Override
    public int hashCode()
    {
        int hashCode = id*HASHCODE_MULTIPLICATION_FACTOR + HASHCODE_ADDITION_FACTOR;
        if (id == -1)
            hashCode = super.hashCode();
        
        return hashCode;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof ProtectionKey)
        {
            ProtectionKey pkObj = (ProtectionKey)obj;
            
            // Equality by id needs both ids assigned; otherwise only the very same object matches.
            if (pkObj.getId() != -1 && this.getId() != -1)
                return pkObj.getId() == this.getId();
            else
                return super.equals(obj);
        }
        
        return false;
    }
}
