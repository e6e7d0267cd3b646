/*
 * Carries the settings of one declared resource group, together with the plugin and extension ids
 * it came from and that plugin's class loader. The loader field is transient, so it is lost on
 * serialization and comes back null, while clone keeps the same loader instance. All other state
 * is text or the nullable Boolean flag, set one field at a time through the setters.
 */
package com.sysavio.workflow.pluginmanager.entities;

/**
 * Describes a resource group that a plugin declares through the "resourcegroup" extension point:
 * system id, name, access level, functional type, whether it is acquired internally and the
 * allocation strategy class, loaded through the plugin's class loader.
 */
public class ResourceGroupDescriptor implements WatchPointDescriptor
{
    private static final long serialVersionUID = 6092218530731735102L;

    private String systemId, name;
    private String description;
    /** Unset (null) when the plugin gives no value, which the validator rejects. */
    private Boolean isInternallyAcquired;
    /**
     * A class name held as text, not a loaded class.
     */
    private String allocationStrategyClass;
    private String accessLevel;
    private String functionalType;
    private String imagePath;
    /**
     * Not serialized: after a round trip getClassLoader returns null until setClassLoader is
     * called again.
     */
    private transient ClassLoader classLoader;
    private String pluginId, extensionId;

    public String getSystemId()
    {
        return systemId;
    }

    public void setSystemId(String systemId)
    {
        this.systemId = systemId;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Boolean getIsInternallyAcquired()
    {
        // Returns the Boolean itself, so callers must allow for null before unboxing it.
        return isInternallyAcquired;
    }

    public void setIsInternallyAcquired(Boolean isInternallyAcquired)
    {
        this.isInternallyAcquired = isInternallyAcquired;
    }

    public String getAllocationStrategyClass()
    {
        return allocationStrategyClass;
    }

    public void setAllocationStrategyClass(String allocationStrategyClass)
    {
        this.allocationStrategyClass = allocationStrategyClass;
    }

    public String getAccessLevel()
    {
        return accessLevel;
    }

    public void setAccessLevel(String accessLevel)
    {
        this.accessLevel = accessLevel;
    }

    public String getFunctionalType()
    {
        return functionalType;
    }

    public void setFunctionalType(String functionalType)
    {
        this.functionalType = functionalType;
    }

    public String getImagePath()
    {
        return imagePath;
    }

    public void setImagePath(String imagePath)
    {
        this.imagePath = imagePath;
    }

    public ClassLoader getClassLoader()
    {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader)
    {
        this.classLoader = classLoader;
    }

    public String getPluginId()
    {
        return pluginId;
    }

    public void setPluginId(String pluginId)
    {
        this.pluginId = pluginId;
    }

    public String getExtensionId()
    {
        return extensionId;
    }

    public void setExtensionId(String extensionId)
    {
        this.extensionId = extensionId;
    }

    @Override
    public Object clone()
    {
        ResourceGroupDescriptor obj = null;
        try
        {
            // Strings, a Boolean and the shared class loader: a shallow copy is enough.
            obj = (ResourceGroupDescriptor) super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
        }
        // Null only if super.clone throws, since the catch above is empty.
        return obj;
    }

    @Override
    public String toString()
    {
        // Leaves out the access level, functional type, flag, description and image path.
        return "Plugin ID: " + pluginId + " | Extension ID: " + extensionId + " | Name: " + name
            + " | System ID: " + systemId;
    }
}
