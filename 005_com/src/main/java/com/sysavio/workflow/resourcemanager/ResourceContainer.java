/*
 * Wraps one Resource together with the heartbeat and initialization strategies that watch it. On
 * construction, the system id of the resource's type selects a plugin descriptor. That
 * descriptor's strategy class names, properties and class loader are used to build both
 * strategies, with a fall back to defaults when no class is named or loading fails. Each strategy
 * gets its own result of the manager's cloneResource, plus a listener that forwards success and
 * failure events, by resource id, to the ResourceManager. setResource keeps those copies in step,
 * and equality and hashing follow the contained resource.
 */
package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.pluginmanager.PluginManagement;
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
 * Simple utility class to contain, and manage, the resource and related
 * Strategies (HeartBeat, and Initialization).
 *
 */
class ResourceContainer {

    /**
     * The resource this container owns; in the code here the strategies are handed clones of it,
     * never this instance.
     */
    private Resource containedResource;

    private HeartBeatStrategy heartbeatStrategy;

    private InitializationStrategy initializationStrategy;

    private static Logger log = Logger.getLogger(ResourceContainer.class);

    /**
     * The resource must be set before initialize runs, since the strategy lookup reads its type.
     */
    ResourceContainer(Resource resource,
                      ResourceManager manager) {
        this.containedResource = resource;
        this.initialize(manager);
    }

    private void initialize(ResourceManager manager) {
        ResourceType resType = this.containedResource.getResourceType();
        String systemId = resType.getSystemId();

        PluginManagement pluginManager = (PluginManagement) ServiceRegistry.getDefault().lookup(PluginManagement.class);
        // The descriptor is found by the resource type's system id; a null descriptor leaves every
        // class name, property map and loader below null.
        ResourceTypeDescriptor desc = pluginManager.getResourceTypeDescriptor(systemId);

        String hbStrategyClass = null;
        Map<String, String> heartbeatProperties = null;
        String initStrategyClass = null;
        Map<String, String> initProperties = null;

        ClassLoader loader = null;

        if (desc != null) {
            /* Retrieve the class names */
            hbStrategyClass = desc.getManagement().getHeartbeatStrategyClass();
            heartbeatProperties = desc.getManagement().getHeartbeatProperties();
            initStrategyClass = desc.getManagement().getInitializationStrategyClass();
            initProperties = desc.getManagement().getInitializationProperties();

            /* Retrieve the classloader */
            loader = desc.getClassLoader();
        }

        try {
            // A named class is loaded through the plugin's class loader and then configured; with
            // no name the default strategy is used without any setConfiguration call.
            if (hbStrategyClass != null) {
                this.heartbeatStrategy = StrategyClassLoader.loadHeartBeatStrategy(hbStrategyClass, loader);

                /* Set the configurable properties */
                this.heartbeatStrategy.setConfiguration(heartbeatProperties);

            } else {
                this.heartbeatStrategy = StrategyClassLoader.createDefaultHeartBeatStrategy();
            }
        } catch (StrategyClassLoadException scle) {
            // A load failure does not abort construction: it is logged and construction continues
            // with the default strategy in its place.
            String msg = "Failed to load the HeartBeat Strategy, using the Default Strategy instead.";
            log.error(msg, scle);

            this.heartbeatStrategy = StrategyClassLoader.createDefaultHeartBeatStrategy();
        }

        // Same three-way choice as for the heartbeat, made independently, so one strategy can be
        // custom while the other is the default.
        try {
            if (initStrategyClass != null) {
                this.initializationStrategy = StrategyClassLoader.loadInitializationStrategy(initStrategyClass, loader);

                /* Set the configurable properties */
                this.initializationStrategy.setConfiguration(initProperties);

            } else {
                this.initializationStrategy = StrategyClassLoader.createDefaultInitializationStrategy();
            }
        } catch (StrategyClassLoadException scle) {
            String msg = "Failed to load the Initialization Strategy, using the Default Strategy instead.";
            log.error(msg, scle);

            this.initializationStrategy = StrategyClassLoader.createDefaultInitializationStrategy();
        }

        // Each strategy receives its own result of manager.cloneResource rather than the contained
        // instance, and a listener tied to the manager; the null checks skip this wiring for a
        // missing strategy.
        if (this.heartbeatStrategy != null) {
            this.heartbeatStrategy.setResource(manager.cloneResource(this.containedResource));
            this.heartbeatStrategy.addHeartBeatListener(new ResourceHeartBeatListener(manager));
        }

        if (this.initializationStrategy != null) {
            this.initializationStrategy.setResource(manager.cloneResource(this.containedResource));
            this.initializationStrategy.addInitializationListener(new ResourceInitializationListener(manager));
        }
    }

    /**
     * @return the containedResource
     */
    Resource getResource() {
        return containedResource;
    }

    /**
     * @param resource the containedResource to set
     */
    void setResource(Resource resource) {
        // Replacing the resource also hands each strategy a fresh Resource.clone() of the new
        // value, so the strategies follow updates such as the one ResourceManagerContext makes
        // after persisting.
        this.containedResource = resource;

        if (this.heartbeatStrategy != null) {
            this.heartbeatStrategy.setResource((Resource) this.containedResource.clone());
        }

        if (this.initializationStrategy != null) {
            this.initializationStrategy.setResource((Resource) this.containedResource.clone());
        }
    }

    /**
     * @return the heartbeatStrategy
     */
    HeartBeatStrategy getHeartBeatStrategy() {
        return heartbeatStrategy;
    }

    /**
     * @return the initializationStrategy
     */
    InitializationStrategy getInitializationStrategy() {
        return initializationStrategy;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Two containers are equal when their resources are equal, whatever their strategies;
        // hashCode below uses the same resource, so the two stay consistent.
        if (obj instanceof ResourceContainer) {
            ResourceContainer resContObj = (ResourceContainer) obj;
            return this.getResource().equals(resContObj.getResource());
        }
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return this.getResource().hashCode();
    }

    /**
     * HeartBeatListener
     *
     */
    class ResourceHeartBeatListener implements HeartBeatListener {

        /**
         * Kept to report events; the resource itself is read from the enclosing container at event
         * time.
         */
        private ResourceManager manager;

        ResourceHeartBeatListener(ResourceManager manager) {
            this.manager = manager;
        }

        @Override
        public void heartbeatSuccess(ResourceHeartBeatEvent event) {
            // containedResource is the enclosing container's field, so events name the resource
            // currently held, even after setResource has replaced it.
            log.debug("Received HeartBeat Success Event for Resource[" + containedResource.getId() + "]: "
                      + containedResource.getName());
            // Only the resource id is passed on; the event object is not used on success.
            manager.handleHeartBeatSuccess(containedResource.getId());
        }

        @Override
        public void heartbeatFailure(ResourceHeartBeatEvent event) {
            String msg = "Received HeartBeat Failure Event for Resource[" + containedResource.getId() + "]: "
                         + containedResource.getName();

            // The failure message grows with the event's optional message, and its error, when
            // present, is logged as the cause.
            if (event.getMessage() != null) {
                msg += ": " + event.getMessage();
            }

            if (event.getError() != null) {
                log.warn(msg, event.getError());
            } else {
                log.warn(msg);
            }

            // The manager is told of the failure after logging, by id, the same way as a success.
            manager.handleHeartBeatFailure(containedResource.getId());
        }
    }

    /**
     * InitializationListener
     *
     */
    class ResourceInitializationListener implements InitializationListener {

        private ResourceManager manager;

        ResourceInitializationListener(ResourceManager manager) {
            this.manager = manager;
        }

        @Override
        public void initializationSuccess(ResourceInitializationEvent event) {
            // Initialization success is logged at info level, unlike heartbeat success at debug,
            // and forwarded by id.
            log.info("Received Initialization Success Event for Resource[" + containedResource.getId() + "]: "
                     + containedResource.getName());
            manager.handleInitializationSuccess(containedResource.getId());
        }

        @Override
        public void initializationFailure(ResourceInitializationEvent event) {
            String msg = "Received Initialization Failure Event for Resource[" + containedResource.getId() + "]: "
                         + containedResource.getName();
            if (event.getMessage() != null) {
                msg += ": " + event.getMessage();
            }

            if (event.getError() != null) {
                log.warn(msg, event.getError());
            } else {
                log.warn(msg);
            }

            // Failure handling mirrors the heartbeat listener: optional message appended, optional
            // error logged as the cause, then the manager notified by id.
            manager.handleInitializationFailure(containedResource.getId());
        }
    }
}
