package com.sysavio.workflow.pluginmanager.entities;

import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
 * Represents a Data object for a Resource Type Plugin Extension.
 */
public class ResourceTypeDescriptor implements WatchPointDescriptor, Comparable<ResourceTypeDescriptor>
{
    private static final long serialVersionUID = 3165041717297643121L;
    
    private String systemId, name;
    private Date createDate;
    private String summaryMessage;
    private String description;
    private String defaultProtocol;
    private Map<String, MessageDescriptor> messages;
    private ManagementDescriptor management;
    private AdaptorDescriptor adaptor;
    /**
     * Transient, so Java serialization drops it and a deserialized descriptor has a null loader.
     * clone shares this loader rather than copying it.
     */
    private transient ClassLoader classLoader;
    private String pluginId, extensionId;
    private boolean licensed;
    private boolean simulated;
    /**
     * Retry interval and count are kept as text. Nothing here parses or range-checks them.
     */
    private String retryInterval;
    private String retryCount;
    
    /**
     * Instantiates a new ResourceTypeDescriptor object.
     */
    public ResourceTypeDescriptor()
    {
        // Starting with an empty map keeps getMessages non-null until setMessages replaces it. A
        // new descriptor counts as licensed until setLicensed(false) is called.
        this.messages = new Hashtable<String, MessageDescriptor>();
        this.licensed = true;
    }
    
    /**
     * Gets the Plugin Extension adaptor.
     * @return The Plugin Extension adaptor.
     */
    public AdaptorDescriptor getAdaptor()
    {
        return adaptor;
    }
    
    /**
     * Sets the Plugin Extension adaptor.
     * @param adaptor The Plugin Extension adaptor value.
     */
    public void setAdaptor(AdaptorDescriptor adaptor)
    {
        this.adaptor = adaptor;
    }
    
    /**
     * Gets the ClassLoader used for the Plugin Extension
     * Adaptor and related classes.
     * @return The ClassLoader used for the Plugin Extension
     * Adaptor and related classes.
     */
    public ClassLoader getClassLoader()
    {
        return classLoader;
    }
    
    /**
     * Sets the ClassLoader used for the Plugin Extension
     * Adaptor and related classes.
     * @param classLoader The ClassLoader used for the Plugin 
     * Extension Adaptor and related classes value.
     */
    public void setClassLoader(ClassLoader classLoader)
    {
        this.classLoader = classLoader;
    }
    
    /**
     * Gets the default protocol of the root resource.
     * @return The default protocol of the root resource.
     */
    public String getDefaultProtocol()
    {
        return defaultProtocol;
    }
    
    /**
     * Sets the default protocol of the root resource.
     * @param defaultProtocol The default protocol of the root resource value.
     */
    public void setDefaultProtocol(String defaultProtocol)
    {
        this.defaultProtocol = defaultProtocol;
    }
    
    /**
     * Gets the Plugin Extension Description
     * @return The Plugin Extension Description.
     */
    public String getDescription()
    {
        return description;
    }
    
    /**
     * Sets the Plugin Extension Description.
     * @param description The Plugin Extension Description value.
     */
    public void setDescription(String description)
    {
        this.description = description;
    }
    
    /**
     * Gets the Plugin Extension Management configuration.
     * @return The Plugin Extension Management configuration.
     */
    public ManagementDescriptor getManagement()
    {
        return management;
    }
    
    /**
     * Sets the Plugin Extension Management configuration.
     * @param management The Plugin Extension Management configuration value.
     */
    public void setManagement(ManagementDescriptor management)
    {
        this.management = management;
    }
    
    /**
     * Gets a map of the Plugin Extension Messages, accessed
     * by Message groupId, group and code.
     * @return A map of the Plugin Extension Messages, accessed
     * by Message groupId, group and code.
     */
    public Map<String, MessageDescriptor> getMessages()
    {
        return messages;
    }
    
    /**
     * Sets the a map of the Plugin Extension Messages, accessed
     * by Message groupId, group and code.
     * @param messages A map of the Plugin Extension Messages, accessed
     * by Message groupId, group and code value.
     */
    public void setMessages(Map<String, MessageDescriptor> messages)
    {
        this.messages = messages;
    }
    
    /**
     * Gets the date when the Plugin Extension Type was created.
     * @return The date when the Plugin Extension Type was created.
     */
    public Date getCreateDate()
    {
        return createDate;
    }
    
    /**
     * Sets the date when the Plugin Extension Type was created.
     * @param createDate The date when the Plugin Extension Type was created
     * value.
     */
    public void setCreateDate(Date createDate)
    {
        this.createDate = createDate;
    }
    
    /**
     * Gets the name of the Plugin Extension Type.
     * @return The name of the Plugin Extension Type.
     */
    public String getName()
    {
        return name;
    }
    
    /**
     * Sets the name of the Plugin Extension Type.
     * @param name The name of the Plugin Extension Type value.
     */
    public void setName(String name)
    {
        this.name = name;
    }
    
    /**
     * Gets the Plugin Extension System Id.
     * @return The Plugin Extension System Id.
     */
    public String getSystemId()
    {
        return systemId;
    }
    
    /**
     * Sets the Plugin Extension System Id.
     * @param systemId The Plugin Extension System Id value.
     */
    public void setSystemId(String systemId)
    {
        this.systemId = systemId;
    }
    
    /**
     * Gets the Plugin Extension Id for this Plugin Type.
     * @return The Plugin Extension Id for this Plugin Type.
     */
    public String getExtensionId()
    {
        return extensionId;
    }
    
    /**
     * Sets the Plugin Extension Id for this Plugin Type.
     * @param extensionId The Plugin Id for this Plugin Type value.
     */
    public void setExtensionId(String extensionId)
    {
        this.extensionId = extensionId;
    }
    
    /**
     * Gets the Plugin Id.
     * @return The Plugin Id.
     */
    public String getPluginId()
    {
        return pluginId;
    }
    
    /**
     * Sets the Plugin Id.
     * @param pluginId The Plugin Id value.
     */
    public void setPluginId(String pluginId)
    {
        this.pluginId = pluginId;
    }
    
    /**
     * Sets the Summary message.
     * @param msg The Summary message.
     */
    public void setSummaryMessage(String msg)
    {
        summaryMessage = msg;
    }
    
    /**
     * Gets the Summary message.
     * @return The Summary message.
     */
    public String getSummaryMessage()
    {
        return summaryMessage;
    }
    
    /**
     * Gets if the Plugin Type is Licensed.
     * @return If the Plugin Type is Licensed.
     */
    public boolean isLicensed()
    {
        return this.licensed;
    }

    /**
     * Sets if the Plugin Type is licensed.
     * @param licensed If the Plugin Type is licensed.
     */
    public void setLicensed(boolean licensed)
    {
        this.licensed = licensed;
    }

    public void setSimulated(boolean simulated)
    {
        this.simulated = simulated;
    }

    public boolean getSimulated()
    {
        return simulated;
    }

    public String getRetryInterval()
    {
        return retryInterval;
    }
    
    public void setRetryInterval(String retryInterval)
    {
        this.retryInterval = retryInterval;
    }
    
    public String getRetryCount()
    {
        return retryCount;
    }
    
    public void setRetryCount(String retryCount)
    {
        this.retryCount = retryCount;
    }
    
    @Override
    public Object clone()
    {
        ResourceTypeDescriptor obj = null;
        MessageDescriptor desc;
        
        try
        {
            // super.clone copies every field by reference. The steps below replace the mutable
            // parts so edits to the copy don't reach this descriptor. Strings, flags and the class
            // loader stay shared.
            obj = (ResourceTypeDescriptor) super.clone();
            
            if (messages != null)
            {
                // The copy is always a Hashtable, whatever map type was set, and uses the same
                // keys as the original.
                obj.messages = new Hashtable<String, MessageDescriptor>();
                
                for(String key : messages.keySet())
                {
                    desc = messages.get(key);
                    
                    // Each value must be non-null: it is cloned here, and a Hashtable would reject
                    // a null value anyway.
                    desc = (MessageDescriptor) desc.clone();
                    
                    obj.messages.put(key, desc);
                }
            }
            
            if (management != null)
            {
                // The copy gets its own management and adaptor descriptors, each built by their
                // own clone.
                obj.management = (ManagementDescriptor) management.clone();
            }
            
            if (this.adaptor != null)
            {
                obj.adaptor = (AdaptorDescriptor) adaptor.clone();
            }
            
            if (createDate != null)
            {
                // Date is mutable, so the copy gets its own instance.
                obj.createDate = (Date) createDate.clone();
            }
        }
        catch(CloneNotSupportedException ex)
        {
            
        }
        
        return obj;
    }
    
    @Override
    public String toString()
    {
        String value;
        
        // Unset fields print as "null".
        value = "Plugin ID: " + this.getPluginId() + " | Extension ID: " + getExtensionId() + " | Name: " 
            + this.getName() + " | System ID: " +  this.getSystemId();
        
        return value;
    }

    @Override
    public int compareTo(ResourceTypeDescriptor obj)
    {
        // Orders by create date, so a later date sorts after an earlier one. Both descriptors need
        // a non-null create date, or this throws NullPointerException.
        if (this.createDate.after(obj.getCreateDate()))
        {
            return 1;
        }
        else
        {
            return -1;
        }
    }
}
