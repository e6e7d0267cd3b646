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
 * Container to store meta-data about the Resource necessary for ResourceManager use.
 */
class ResourceContainer {
    private Resource containedResource;
    private HeartBeatStrategy heartbeatStrategy;
    private InitializationStrategy initializationStrategy;


    private static Logger log = Logger.getLogger(ResourceContainer.class);
    
    /**
     * Create and initialize the ResourceContainer.
     * @param resource The Resource instance to store in the container
     * @param manager The ResourceManager to report back to for HeartBeat Events.
     */
    ResourceContainer(final Resource resource, final ResourceManager manager) {
        containedResource = resource;
        // The resource must be assigned before initialize, which reads its resource type.
        initialize(manager);
    }
    
    /**
     * Initialize the ResourceContainer with runtime-based data.
     * @param manager The ResourceManager to report back to for HeartBeat Events.
     */
    private void initialize(final ResourceManager manager) {
        ResourceType resType = containedResource.getResourceType();
        String systemId = resType.getSystemId();
        
        //-- Load the defined Strategies for the Resource as defined by the Plugin defining the type
        PluginManagement pluginManager = WatchPointPluginManager.getInstance();
        // The descriptor is looked up by the type's system id. When it is null, both strategy
        // class names stay null, the loader stays null and both defaults are created.
        ResourceTypeDescriptor desc = pluginManager.getResourceTypeDescriptor(systemId);

        String hbStrategyClass = null;
        Map<String, String> heartbeatProperties = null;
        
        String initStrategyClass = null;
        Map<String, String> initProperties = null;
        
        ClassLoader loader = null;
        
        if (desc != null) {
            hbStrategyClass         = desc.getManagement().getHeartbeatStrategyClass();
            heartbeatProperties     = desc.getManagement().getHeartbeatProperties();

            initStrategyClass       = desc.getManagement().getInitializationStrategyClass();
            initProperties          = desc.getManagement().getInitializationProperties();
            
            // Strategy classes named by the plugin are loaded through the plugin's own class
            // loader.
            loader = desc.getClassLoader();
        } // else - the default strategies are used.
        
        try {
            // The descriptor's properties reach a strategy only when its class is named. The
            // default strategy receives no configuration.
            if (hbStrategyClass != null) {
                heartbeatStrategy = StrategyClassLoader.loadHeartBeatStrategy(hbStrategyClass, loader);

                //-- Pass the properties to the HeartBeat Strategy instance 
                heartbeatStrategy.setConfiguration(heartbeatProperties);

            } else {
                heartbeatStrategy = StrategyClassLoader.createDefaultHeartBeatStrategy();
            }
        } catch (StrategyClassLoadException scle) {
            String msg = "Failed to load the HeartBeat Strategy, using the Default Strategy instead.";
            log.error(msg, scle);
            //-- Revert to using a default HeartBeat Strategy
            heartbeatStrategy = StrategyClassLoader.createDefaultHeartBeatStrategy();
        }
        
        try {
            if (initStrategyClass != null) {
                initializationStrategy = StrategyClassLoader.loadInitializationStrategy(initStrategyClass, loader);

                //-- Pass the configuration to the Initialization Strategy instance
                initializationStrategy.setConfiguration(initProperties);

            } else {
                initializationStrategy = StrategyClassLoader.createDefaultInitializationStrategy();
            }
        } catch (StrategyClassLoadException scle) {
            String msg = "Failed to load the Initialization Strategy, using the Default Strategy instead.";
            log.error(msg, scle);
            //-- Revert to using a default Initialization Strategy
            initializationStrategy = StrategyClassLoader.createDefaultInitializationStrategy();
        }
        
        //-- Associate a copy of the Resource with the strategy instances
        if (heartbeatStrategy != null) {
            // Each strategy is given its own result of cloneResource rather than containedResource
            // itself. Both strategies get the resource, the listener and the manager link only
            // when they are non-null.
            heartbeatStrategy.setResource(manager.cloneResource(containedResource));
            // The inner listener reads containedResource when an event arrives, not when it is
            // registered. After setResource, events report the replacing resource's id.
            heartbeatStrategy.addHeartBeatListener(this.new ResourceHeartBeatListener(manager));
        }

        if (initializationStrategy != null) {
            initializationStrategy.setResource(manager.cloneResource(containedResource));
            initializationStrategy.addInitializationListener(new ResourceInitializationListener(manager));
        }
    }
    
    /**
     * Returns a reference to the contained Resource instance.
     * @return Resource
     */
    Resource getResource() {
        return containedResource;
    }
    
    /**
     * Sets the contained Resource instance.
     * @param resource the Resource instance to contain.
     */
    void setResource(final Resource resource) {
        // Replacing the resource also hands fresh clones to both strategies, so they follow the
        // new state. Here Resource.clone is used instead of manager.cloneResource.
        containedResource = resource;

        if (heartbeatStrategy != null) {
            heartbeatStrategy.setResource((Resource)containedResource.clone());
        }
        if (initializationStrategy != null) {
            initializationStrategy.setResource((Resource) containedResource.clone());
        }
    }
    
    /**
     * Returns the {@link HeartBeatStrategy} attached to this Resource if any.
     * @return an instance of a HeartBeatStrategy or null
     */
    HeartBeatStrategy getHeartBeatStrategy() {
        return heartbeatStrategy;
    }
    
    /**
     * Returns the {@link InitializationStrategy} attached to this Resource if any.
     * @return an instance of the InitializationStrategy or null
     */
    InitializationStrategy getInitializationStrategy() {
        return initializationStrategy;
    }

    /**
     * Equality and hash code delegate to the contained resource. While the container is stored in
     * a hashed collection, replace it only with a resource of equal hash.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof ResourceContainer) {
            ResourceContainer resContObj = (ResourceContainer)obj;
            return getResource().equals(resContObj.getResource());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return getResource().hashCode();
    }

    /**
     *  Listener to receive notifications of heartbeat events from the strategy
     *  and in turn inform the ResourceManager
     */
    class ResourceHeartBeatListener implements HeartBeatListener {
        private ResourceManager manager;
        
        ResourceHeartBeatListener(final ResourceManager manager) {
            this.manager = manager;
        }

        @Override
        public void heartbeatSuccess(final ResourceHeartBeatEvent event) {
            // The id and name come from the current containedResource, not from the event.
            log.debug("Received HeartBeat Success Event for Resource[" 
                    + containedResource.getId() + "]: " + containedResource.getName());
            manager.handleHeartBeatSuccess(containedResource.getId());
        }

        @Override
        public void heartbeatFailure(final ResourceHeartBeatEvent event) {
            String msg = "Received HeartBeat Failure Event for Resource["
                + containedResource.getId() + "]: " + containedResource.getName();
            
            // The event message and error are both optional. The failure is logged and the manager
            // is notified either way.
            if (event.getMessage() != null) {
                msg += ": " + event.getMessage();
            }
            
            if (event.getError() != null) {
                log.warn(msg, event.getError());
            } else {
                log.warn(msg);
            }
            
            manager.handleHeartBeatFailure(containedResource.getId());
        }
    }


    /**
     *  Listener to receive notifications of initialization events from the strategy
     *  and in turn inform the ResourceManager
     */
    class ResourceInitializationListener implements InitializationListener {
        private ResourceManager manager;
        
        ResourceInitializationListener(final ResourceManager manager) {
            this.manager = manager;
        }

        @Override
        public void initializationSuccess(final ResourceInitializationEvent event) {
            log.info("Received Initialization Success Event for Resource["
                     + containedResource.getId() + "]: " + containedResource.getName());
            manager.handleInitializationSuccess(containedResource.getId());
        }


        @Override
        public void initializationFailure(final ResourceInitializationEvent event) {
            String msg = "Received Initialization Failure Event for Resource["
                + containedResource.getId() + "]: " + containedResource.getName();
            
            if (event.getMessage() != null) {
                msg += ": " + event.getMessage();
            }
            
            if (event.getError() != null) {
                log.warn(msg, event.getError());
            } else {
                log.warn(msg);
            }
            
            manager.handleInitializationFailure(containedResource.getId());
        }
    }
}
