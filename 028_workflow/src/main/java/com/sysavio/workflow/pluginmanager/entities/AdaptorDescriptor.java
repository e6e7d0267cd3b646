package com.sysavio.workflow.pluginmanager.entities;

import java.util.Hashtable;
import java.util.Map;

/**
 * Represents a Data object for a Plugin Extension Adaptor object. 
 */
public class AdaptorDescriptor implements WatchPointDescriptor
{
    private static final long serialVersionUID = -3068829051897530429L;
    private String messageIdentifierClass, adaptorClass;
    private Map<String, String> properties;
    private ScopeDescriptor scope;
    
    /**
     * Gets the IAdaptor Class name. 
     * @return The IAdaptor Class name.
     */
    public String getAdaptorClass()
    {
        return adaptorClass;
    }
    
    /**
     * Sets the IAdaptor Class name.
     * @param adaptorClass The IAdaptor Class name value.
     */
    public void setAdaptorClass(String adaptorClass)
    {
        this.adaptorClass = adaptorClass;
    }
    
    /**
     * Gets the IMessageIdentifier Class name.
     * @return The IMessageIdentifier Class name.
     */
    public String getMessageIdentifierClass()
    {
        return messageIdentifierClass;
    }

    /**
     * Sets the IMessageIdentifier Class name.
     * @param messageIdentifierClass The IMessageIdentifier Class name 
     * value.
     */
    public void setMessageIdentifierClass(String messageIdentifierClass)
    {
        this.messageIdentifierClass = messageIdentifierClass;
    }

    /**
     * Gets the IMessageIdentifier and/or IAdaptor properties
     * map.
     * @return The IMessageIdentifier and/or IAdaptor properties
     * map. 
     */
    public Map<String, String> getProperties()
    {
        return properties;
    }

    /**
     * Sets the IMessageIdentifier and/or IAdaptor properties
     * map.
     * @param properties The IMessageIdentifier and/or IAdaptor
     * properties map value.
     */
    public void setProperties(Map<String, String> properties)
    {
        this.properties = properties;
    }

    /**
     * Gets the IAdaptor scope.
     * @return The IAdaptor scope. 
     */
    public ScopeDescriptor getScope()
    {
        return scope;
    }

    /**
     * Sets the IAdaptor scope.
     * @param scope The IAdaptor scope value.
     */
    public void setScope(ScopeDescriptor scope)
    {
        this.scope = scope;
    }
    
    /**
     * An adaptor with no adaptor class counts as the default one. The message identifier class,
     * properties and scope play no part in this.
     */
    public boolean isDefault()
    {
        return this.adaptorClass == null;
    }
    
    @Override
    public Object clone()
    {
        AdaptorDescriptor obj = null;
        
        try
        {
            // super.clone shares the scope and the class name strings with the copy. Only the
            // properties map gets its own instance below.
            obj = (AdaptorDescriptor) super.clone();
            
            if (properties != null)
            {
                // The copy is always a Hashtable, which rejects null keys and values. A properties
                // map holding a null throws NullPointerException here.
                obj.properties = new Hashtable<String, String>(properties);
            }
        }
        catch(CloneNotSupportedException ex)
        {
            
        }
        
        return obj;
    }
}
