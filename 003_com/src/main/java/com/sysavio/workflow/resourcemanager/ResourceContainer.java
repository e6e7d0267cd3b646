/*
 * Keeps one Resource together with the heartbeat and initialization strategies that watch it at
 * runtime. On construction, the resource type's system ID is used to find a plugin descriptor. Any
 * strategy classes it names are loaded through the plugin's class loader and configured, and
 * missing or failing classes fall back to default strategies. Each strategy gets the resource from
 * manager.cloneResource and a listener that reports success and failure back to the
 * ResourceManager by resource ID. Equality and hashing follow the contained resource.
 */
package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.pluginmanager.PluginManagement;
import com.sysavio.workflow.pluginmanager.WatchPointPluginManager;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.mgmt.heartbeat.HeartBeatListener;
import com.sysavio.workflow.resourcemanager.mgmt.heartbeat.HeartBeatStrategy;
import com.sysavio.workflow.resourcemanager.mgmt.heartbeat.ResourceHeartBeatEvent;
import com.sysavio.workflow.resourcemanager.mgmt.initialization.InitializationListener;
import com.sysavio.workflow.resourcemanager.mgmt.initialization.InitializationStrategy;
import com.sysavio.workflow.resourcemanager.mgmt.initialization.ResourceInitializationEvent;
import com.sysavio.workflow.resourcemanager.util.StrategyClassLoadException;
import com.sysavio.workflow.resourcemanager.util.StrategyClassLoader;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Container for a Resource at runtime.
 */
class ResourceContainer {
    private Resource containedResource;
    
    private HeartBeatStrategy heartbeatStrategy;
    private InitializationStrategy initializationStrategy;
    
    private static Logger log = Logger.getLogger(ResourceContainer.class);
    
    /**
     * The resource must be assigned before initialize runs, because initialize reads its resource
     * type and hands it to the strategies.
     */
    ResourceContainer(Resource resource, ResourceManager manager) {
        this.containedResource = resource;
        
        initialize(manager);
    }
    
    private void initialize(ResourceManager manager) {
        ResourceType resType = containedResource.getResourceType();
        String systemId = resType.getSystemId();
        
        PluginManagement pluginManager = WatchPointPluginManager.getInstance();
        ResourceTypeDescriptor desc = pluginManager.getResourceTypeDescriptor(systemId);
        
        String hbStrategyClass = null;
        Map<String,String> heartbeatProperties = null;
        String initStrategyClass = null;
        Map<String,String> initProperties = null;
        ClassLoader loader = null;
        
        // Without a descriptor for the system ID, both class names stay null and the default
        // strategies are used below.
        if (desc != null) {
            hbStrategyClass = desc.getManagement().getHeartbeatStrategyClass();
            heartbeatProperties = desc.getManagement().getHeartbeatProperties();
            initStrategyClass = desc.getManagement().getInitializationStrategyClass();
            initProperties = desc.getManagement().getInitializationProperties();
            
            loader = desc.getClassLoader();
        }
        
        // Load strategies
        try {
            // A named class is loaded with the plugin's own class loader and given its
            // configuration properties; default strategies get no properties.
            if (hbStrategyClass != null) {
                this.heartbeatStrategy = StrategyClassLoader.loadHeartBeatStrategy(hbStrategyClass,
                        loader);
                this.heartbeatStrategy.setConfiguration(heartbeatProperties);
            } else {
                this.heartbeatStrategy = StrategyClassLoader.createDefaultHeartBeatStrategy();
            }
        } catch (StrategyClassLoadException scle) {
            String msg = "Failed to load the HeartBeat Strategy, using the Default Strategy instead.";
            log.error(msg, scle);
            this.heartbeatStrategy = StrategyClassLoader.createDefaultHeartBeatStrategy();
        }
        
        try {
            if (initStrategyClass != null) {
                this.initializationStrategy = StrategyClassLoader.loadInitializationStrategy(
                        initStrategyClass, loader);
                this.initializationStrategy.setConfiguration(initProperties);
            } else {
                this.initializationStrategy = StrategyClassLoader
                        .createDefaultInitializationStrategy();
            }
        } catch (StrategyClassLoadException scle) {
            String msg = "Failed to load the Initialization Strategy, using the Default Strategy instead.";
            log.error(msg, scle);
            this.initializationStrategy = StrategyClassLoader.createDefaultInitializationStrategy();
        }
        
        // Each strategy is given the result of manager.cloneResource rather than the container's
        // own reference, plus one listener that forwards its events to the manager.
        if (this.heartbeatStrategy != null) {
            this.heartbeatStrategy.setResource(manager.cloneResource(containedResource));
            this.heartbeatStrategy.addHeartBeatListener(new ResourceHeartBeatListener(manager));
        }
        
        if (this.initializationStrategy != null) {
            this.initializationStrategy.setResource(manager.cloneResource(containedResource));
            this.initializationStrategy.addInitializationListener(new ResourceInitializationListener(manager));
        }
    }
    
    /**
     * Retrieves the resource contained within this container.
     * 
     * @return
     */
    Resource getResource() {
        return this.containedResource;
    }
    
    /**
     * Sets the resource contained within this container.
     * 
     * @param resource
     */
    void setResource(Resource resource) {
        // The strategies are refreshed after the swap so that their resource follows the new one.
        // Here Resource.clone is used directly instead of manager.cloneResource.
        this.containedResource = resource;

        if (this.heartbeatStrategy != null) {
            this.heartbeatStrategy.setResource(((Resource) containedResource.clone()));
        }
        if (this.initializationStrategy != null) {
            this.initializationStrategy.setResource(((Resource) containedResource.clone()));
        }
    }
    
    /**
     * Retrieves the heartbeat strategy for the managed resource.
     * 
     * @return
     */
    HeartBeatStrategy getHeartBeatStrategy() {
        return this.heartbeatStrategy;
    }
    
    /**
     * Retrieves the initialization strategy for the managed resource.
     * 
     * @return
     */
    InitializationStrategy getInitializationStrategy() {
        return this.initializationStrategy;
    }
    
    /**
     * Two containers are equal exactly when their contained resources are equal; the strategies
     * are not compared.
     */
    public boolean equals(Object obj) {
        if (obj instanceof ResourceContainer) {
            ResourceContainer resContObj = (ResourceContainer) obj;
            return this.getResource().equals(resContObj.getResource());
        } else {
            return false;
        }
    }
    
    /**
     * Simply hashcodes the Resource delegate of this container.
     */
    public int hashCode() {
        // The value follows whatever resource is currently held, so it changes if setResource
        // installs a resource with a different hash.
        return this.getResource().hashCode();
    }

    /**
     * HeartBeatListener implementation for handling notification of heart beat
     * events generated by a managed resource.
     */
    class ResourceHeartBeatListener implements HeartBeatListener {
        /**
         * As an inner class, the listener reads containedResource when an event arrives, so after
         * setResource it reports the newly held resource's ID and name.
         */
        private ResourceManager manager;
        
        ResourceHeartBeatListener(ResourceManager manager) {
            this.manager = manager;
        }
        
        public void heartbeatSuccess(ResourceHeartBeatEvent event) {
            log.debug("Received HeartBeat Success Event for Resource["+ containedResource.getId() + 
                    "]: " + containedResource.getName());
            
            // Only the resource ID reaches the manager; the event object itself is not passed on.
            this.manager.handleHeartBeatSuccess(containedResource.getId());
        }
        
        public void heartbeatFailure(ResourceHeartBeatEvent event) {
            String msg = "Received HeartBeat Failure Event for Resource["+ containedResource.getId() + 
                "]: " + containedResource.getName();
            
            // The failure log line gets the event's message appended when present, and the error's
            // stack trace when an error is attached.
            if (event.getMessage() != null) {
                msg += ": " + event.getMessage();
            }
            
            if (event.getError() != null) {
                log.warn(msg, event.getError());
            } else {
                log.warn(msg);
            }
            
            // The manager is told of the failure after logging, whatever the event carried.
            this.manager.handleHeartBeatFailure(containedResource.getId());
        }
    }
    
    /**
     * InitializationListener implementation for handling notification of initialization
     * events generated by a managed resource.
     */
    class ResourceInitializationListener implements InitializationListener {
        /**
         * Mirrors the heartbeat listener: it reads the current containedResource at event time and
         * forwards only its ID to the manager.
         */
        private ResourceManager manager;
        
        ResourceInitializationListener(ResourceManager manager) {
            this.manager = manager;
        }
        
        /**
         * Success is logged at info level here, whereas heartbeat success is logged only at debug.
         */
        public void initializationSuccess(ResourceInitializationEvent event) {
            log.info("Received Initialization Success Event for Resource["+ containedResource.getId() + 
                    "]: " + containedResource.getName());
            
            this.manager.handleInitializationSuccess(containedResource.getId());
        }
        
        public void initializationFailure(ResourceInitializationEvent event) {
            String msg = "Received Initialization Failure Event for Resource["+ containedResource.getId() + 
                "]: " + containedResource.getName();
            
            // As with heartbeat failures, the event message is appended, and the error, if any, is
            // logged with the warning.
            if (event.getMessage() != null) {
                msg += ": " + event.getMessage();
            }
            
            if (event.getError() != null) {
                log.warn(msg, event.getError());
            } else {
                log.warn(msg);
            }
            
            this.manager.handleInitializationFailure(containedResource.getId());
        }
    }
}
