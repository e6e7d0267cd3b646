package com.sysavio.workflow.resourcemanager.internal.container;

import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.entities.ResourceEntity;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * A BaseContainer provides a base implementation for the {@link IResourceManagementContainer} interface.
 * 
 */
public abstract class BaseContainer<T extends ResourceEntity> implements IResourceManagementContainer<T> {

    private static final Logger LOGGER = Logger.getLogger(BaseContainer.class);
    
    private static final long serialVersionUID = -2081242661680226795L;
    
    
    private ServiceRegistry registry;
    private T entity;
    private boolean isStarted = false;
    private boolean isStopped = false;
    private final ReadWriteLock lock = new ReentrantReadWriteLock(true);
    /** 
     * @param entity the resource entity to create a container for
     */
    public BaseContainer(T entity) {
        this.entity = entity;
    }
    
    /** {@inheritDoc} */
    public ServiceRegistry getRegistry() {
        return registry;
    }
    
    /** {@inheritDoc} */
    public void setRegistry(ServiceRegistry registry) {
        this.registry = registry;
    }
    
    /** {@inheritDoc} */
    public T getEntity() {
        return entity;
    }
    
    /** {@inheritDoc} */
    public void setEntity(T entity) {
        this.entity = entity;
        updateEntity();
    }
    
    /** {@inheritDoc} */
    public boolean updateEntity() {
        return updateEntity(false);
    }
    
    /** {@inheritDoc} */
    public boolean updateEntity(boolean persist) {
        if (!isStopped()) {
            writeToDistributedCache(); //write to distributed cache first
            if (persist) {
                writeToPersistenceStore(); //then write to persistence store
            }
            return true;
        }
        return false;
    }
    
    /** {@inheritDoc} */
    public void initialize() {
        
    }
    
    /** {@inheritDoc} */
    public void start() {
        LOGGER.debug("starting container[" + this + "]");
        doStart();
        isStarted = true;
    }
    
    /** {@inheritDoc} */
    public void stop() {
        LOGGER.debug("stopping container[" + this + "]");
        doStop();
        isStopped = true;
    }
    
    /** {@inheritDoc} */
    public void destroy() {
        
    }
    
    /** {@inheritDoc} */
    public Lock getReadLock() {
        return lock.readLock();
    }
    
    /** {@inheritDoc} */
    public Lock getWriteLock() {
        return lock.writeLock();
    }
    
    /** {@inheritDoc} */
    public boolean isStarted() {
        return isStarted;
    }
    
    /** {@inheritDoc} */
    public boolean isStopped() {
        return isStopped;
    }
    
    /** {@inheritDoc} */
    public boolean isRunning() {
        return (isStarted && !isStopped);
    }
    
    /**
     * Start the container.
     */
    protected abstract void doStart();
    
    /**
     * Stop the container.
     */
    protected abstract void doStop();

    
    /**
     * Write the {@link #getEntity() resource entity} to the distributed cache.
     */
    protected abstract void writeToDistributedCache();
    
    /**
     * Write the {@link #getEntity() resource entity} to the persistence store.
     */
    protected abstract void writeToPersistenceStore();
    
    /**
     * Get a service by name from the {@link #getRegistry() registry}.
     * @param name the name of the service to get
     * @return the looked-up service
     */
    @SuppressWarnings("unchecked")
    protected <S extends Service> S getService(String name) {
        return (S)registry.lookup(name);
    }

    /**
     * Get a service by type from the {@link #getRegistry() registry}.
     * @param clazz the class of the service to get
     * @return the looked-up service
     */
    protected <S extends Service> S getService(Class<S> clazz) {
        return registry.lookup(clazz);
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof IResourceManagementContainer<?>) {
            IResourceManagementContainer<?> other = (IResourceManagementContainer<?>)obj;
            return getEntity().equals(other.getEntity());
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return getEntity().hashCode();
    }
    
    
}
