/*
 * Declares the contract for a serializable wrapper around one entity of type T, with registry
 * injection, lifecycle steps, state checks, entity get/set and update, a key, a resource type ID
 * and separate read and write locks.
 */
package com.sysavio.workflow.resourcemanager.internal.container;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.entities.ResourceEntity;

import java.io.Serializable;
import java.util.concurrent.locks.Lock;

/**
 * This class represents the memory / serialization-optimized version of the Resource Management Objects.
 */
public interface IResourceManagementContainer<T extends ResourceEntity> 
		extends Serializable {

	public void setRegistry(ServiceRegistry registry);

	public void initialize();
	public void start();
	public void stop();
	public void destroy();

	public boolean isStarted();
	public boolean isStopped();
	public boolean isRunning();
	
	public T getEntity();
	public void setEntity(T entity);
	public boolean updateEntity();
	/**
	 * Both overloads report their outcome as a boolean; this one adds a persist flag.
	 */
	public boolean updateEntity(boolean persist);

	public Serializable getKey();
	public Long getResourceTypeId();

	/**
	 * Plain Lock objects, so callers must acquire and release them themselves.
	 */
	public Lock getReadLock();
	public Lock getWriteLock();
}
