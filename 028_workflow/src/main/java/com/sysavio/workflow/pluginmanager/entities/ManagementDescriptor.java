package com.sysavio.workflow.pluginmanager.entities;

import com.sysavio.workflow.resourcemanager.entities.ResourceConnectionType;

import java.util.Hashtable;
import java.util.Map;

/**
 * This class represents the extra configuration if a custom ResourceManagement client is provided by the plug-in.
 * 
 * @see ResourceTypeDescriptor
 * @see WatchPointDescriptor
 * @see ClientDescriptor
 */
public class ManagementDescriptor implements WatchPointDescriptor {
    /**
     * Changing this value stops previously serialized instances from deserializing.
     */
    private static final long serialVersionUID = 4685402995861196929L;

    /**
     * The fully qualified class towards the initialization strategy instance
     */
    private String initializationStrategyClass;

    /**
     * Any initialization properties for the initialization strategy
     */
    private Map<String, String> initializationProperties;

    /**
     * The connection type used by this resource type
     */
    private ResourceConnectionType connectionType;

    /**
     * The fully qualified class towards the heartbeat strategy instance
     */
    private String heartbeatStrategyClass;

    /**
     * Any heartbeat properties for the heartbeat strategy
     */
    private Map<String, String> heartbeatProperties;

    /**
     * The heartbeat connection type used by this resource type
     */
    private ResourceConnectionType heartbeatConnectionType;

    /**
     * The connection type used by this resource type
     * 
     * @return the connection type used by this resource type
     */
    public ResourceConnectionType getConnectionType() {
        return connectionType;
    }

    /**
     * Set the connection type used by this resource type
     * 
     * @param connectionType the connection type used by this resource type
     */
    public void setConnectionType(ResourceConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * Get the heartbeat connection type
     * 
     * @return the heartbeat connection type
     */
    public ResourceConnectionType getHeartbeatConnectionType() {
        return heartbeatConnectionType;
    }

    /**
     * Set the heartbeat connection type
     * 
     * @param heartbeatConnectionType the heartbeat connection type
     */
    public void setHeartbeatConnectionType(ResourceConnectionType heartbeatConnectionType) {
        this.heartbeatConnectionType = heartbeatConnectionType;
    }

    /**
     * The heartbeat properties used by this resource type
     * 
     * @return the heartbeat properties used by this resource type
     */
    public Map<String, String> getHeartbeatProperties() {
        // Returns the stored map itself, not a copy. Callers that change it change this
        // descriptor.
        return heartbeatProperties;
    }

    /**
     * Set heartbeat properties used by this resource type
     * 
     * @param heartbeatProperties the heartbeat properties used by this resource type
     */
    public void setHeartbeatProperties(Map<String, String> heartbeatProperties) {
        this.heartbeatProperties = heartbeatProperties;
    }

    /**
     * The heartbeat strategy used by this resource type
     * 
     * @return the heartbeat strategy used by this resource type
     */
    public String getHeartbeatStrategyClass() {
        return heartbeatStrategyClass;
    }

    /**
     * Set heartbeat strategy used by this resource type
     * 
     * @param heartbeatStrategyClass the heartbeat strategy class used by this resource type
     */
    public void setHeartbeatStrategyClass(String heartbeatStrategyClass) {
        this.heartbeatStrategyClass = heartbeatStrategyClass;
    }

    /**
     * Get the initialization properties for this resource type
     * 
     * @return the initialization properties for this resource type
     */
    public Map<String, String> getInitializationProperties() {
        // Returns the stored map itself, not a copy. The setter below also keeps the reference it
        // is given.
        return initializationProperties;
    }

    /**
     * Set the initialization properties for this resource type
     * 
     * @param initializationProperties the initialization properties for this resource type
     */
    public void setInitializationProperties(Map<String, String> initializationProperties) {
        this.initializationProperties = initializationProperties;
    }

    /**
     * Get the fully qualified class for the initialization strategy for this type
     * 
     * @return the fully qualified class for the initialization strategy for this type
     */
    public String getInitializationStrategyClass() {
        return initializationStrategyClass;
    }

    /**
     * Set the fully qualified class for the initialization strategy for this type
     * 
     * @param initializationStrategyClass the fully qualified class for the initialization strategy for this type
     */
    public void setInitializationStrategyClass(String initializationStrategyClass) {
        this.initializationStrategyClass = initializationStrategyClass;
    }

    /**
     * Both property maps get fresh copies so the clone can be edited on its own. The two
     * connection types are shared with the original and not copied.
     */
    @Override
    public Object clone() {
        ManagementDescriptor clone = null;
        try {
            clone = (ManagementDescriptor) super.clone();

            if (initializationProperties != null) {
                // A null map stays null in the clone. A map holding a null key or value throws
                // NullPointerException here, because Hashtable rejects nulls.
                clone.initializationProperties = new Hashtable<String, String>(initializationProperties);
            }
            if (heartbeatProperties != null) {
                // The same rule applies as for the initialization properties. The copy is always a
                // Hashtable, whatever map type was set.
                clone.heartbeatProperties = new Hashtable<String, String>(heartbeatProperties);
            }
        } catch (CloneNotSupportedException e) {
        }

        // This stays null only if super.clone throws, which it cannot because the class is
        // Cloneable through WatchPointDescriptor.
        return clone;
    }
}
