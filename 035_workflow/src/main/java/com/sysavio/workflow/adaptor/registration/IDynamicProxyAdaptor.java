package com.sysavio.workflow.adaptor.registration;

import com.sysavio.workflow.adaptor.IAdaptor;

import java.util.concurrent.locks.ReadWriteLock;

/**
 * Extends IAdaptor so we can provide additional proxy related methods
 *
 */
public interface IDynamicProxyAdaptor extends IAdaptor {

	
	/**
	 * Updates the internal IAdaptor instance and destroys the old one. Locks
	 * using the write lock.
	 * 
	 * @param adaptor
	 */
	public void update(IAdaptor adaptor);
	
	/**
	 * @return the currently wrapped IAdaptor
	 */
	public IAdaptor getAdaptor();
	
	/**
	 *
	 * @return reference to the DynamicProxyAdaptor's Adaptor lock 
	 */
	public ReadWriteLock getAdaptorLock();
}
