package com.sysavio.workflow.resourcemanager.internal;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;

/**
 * Base class for resource management service implementations.
 */
public abstract class ResourceManagementService implements IResourceManagementService {

    /** Service registry. */
    private ServiceRegistry registry;
    
    /** Cluster service. */
    private IClusterService clusterService;

    /**
     * Sets the service registry for this service. The service registry services are
     * available after the <code>start</code> method is invoked. This is the 
     * appropriate place to attempt to obtain services if the service does not employ
     * method injection or a dependency list.
     * 
     * @param registry Service registry, may not be null.
     */
    @Override
    public void setRegistry(final ServiceRegistry registry) {
        // getRegistry and both getService forms need this to be set first. Until then they throw
        // NullPointerException.
        this.registry = registry;
    }

    /**
     * Starts the service. Only invoked if the service successfully starts its
     * required services.
     */
    @Override
    public void start() {
        // Nothing to do.
    }
    
    /**
     * Stops the service. Invoked after the service successfully 
     * starts.
     */
    @Override
    public void stop() {
        // Nothing to do.
    }
    
    /**
     * Returns the name to assign to this service. This name is used to
     * obtain the service from the service registry or the service locator.
     * NOTE: This returns the class name.
     * 
     * @return Service name, never null.
     */
    @Override
    public String getServiceName() {
        // The runtime class name is used, so each subclass is registered under its own name.
        return this.getClass().getName();
    }

    /**
     * Returns the service registry. Not available until <code>setRegistry</code> method is
     * invoked with the registry.
     * 
     * @return Service registry.
     */
    protected ServiceRegistry getRegistry() {
        return registry;
    }

    /**
     * Returns the service registry service with the given class type. Not available 
     * until <code>setRegistry</code> method is called by the service registry.
     * 
     * @param <T> Service type.
     * @param clazz Service class.
     * @return Service.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Service> T getService(final Class<T> clazz) {
        // The cast is unchecked. A mismatch only fails where the caller uses the result.
        return getRegistry().lookup(clazz);
    }

    /**
     * Returns the service with the given name. Only registry services (core) services 
     * should be obtained as subsystem services may not be available at initialization 
     * time. Not available until <code>setRegistry</code> method 
     * is called by the service registry.
     * 
     * @param name Name of the service to obtain.
     * @param <T> Service type.
     * @return Service; null if service does not exist.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Service> T getService(final String name) {
        // Returns null when no service has this name. Because the cast is unchecked, a service of
        // the wrong type fails only at its first use.
        return (T) getRegistry().lookup(name);
    }
    
    /**
     * Returns the cluster service for this service. Only accesses service as needed.
     * @return Cluster service.
     */
    protected IClusterService getClusterService() {
        // Looked up in the default registry, not the one passed to setRegistry. A null result is
        // not cached, so the lookup repeats on each call until a service is found.
        if (clusterService == null) {
            clusterService = ServiceRegistry.getDefault().lookup(IClusterService.class);
        }
        
        return clusterService;
    }
}
