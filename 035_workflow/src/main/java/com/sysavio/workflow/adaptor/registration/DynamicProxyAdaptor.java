package com.sysavio.workflow.adaptor.registration;

import com.sysavio.workflow.adaptor.AdaptorException;
import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.IAdaptorResponse;
import com.sysavio.workflow.adaptor.conf.IAdaptorConfiguration;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Dynamic Proxy Adaptor wrapper class to encapsulate the underlying Adaptor and provide Adaptor 
 * reloading functionality.
 */
public class DynamicProxyAdaptor implements IDynamicProxyAdaptor{

	private IAdaptor adaptor = null;
	/**
	 * Fair mode keeps a waiting update or destroy from being starved by a steady stream of
	 * transmit calls. Reentrancy lets registerAdaptor hold the write lock while calling update.
	 */
	private final ReadWriteLock lock = new ReentrantReadWriteLock(true);
	
	public DynamicProxyAdaptor(IAdaptor adaptor){
		this.adaptor = adaptor;
	}
	
    /**
     * Initializes the wrapped adaptor.
     * 
     * Note: We need to pay attention to the locking mechanism between this method and the transmit() method
     * as we might reload the actual IAdaptor on the fly.
     * 
     * @throws AdaptorException 
     */
	@Override
	public void init(IAdaptorConfiguration conf) throws AdaptorException {

		/*
		 * Use write lock to block any other threads in proxy
		 */ 
		this.lock.writeLock().lock();
		try{
			this.adaptor.init(conf);
		}finally{
			this.lock.writeLock().unlock();
		}
	}

    /**
     * Destroys adaptor. Invokes adaptor destroy method.
     */
	@Override
	public void destroy() {

		/*
		 * Use write lock to block any other threads in proxy
		 */ 
		this.lock.writeLock().lock();
		try{
			this.adaptor.destroy();
		}finally{
			this.lock.writeLock().unlock();
		}
	}

    /**
     * Invokes adaptor transmit method.
     * 
     * Note: We need to pay attention to the locking mechanism between this method and the init() method
     * as we might reload the actual IAdaptor on the fly.
     * 
     * @param adaptorRequest request to adaptor
     * @throws AdaptorException thrown if adapter processing failed
     * @return adaptor response object
     */
	@Override
	public IAdaptorResponse transmit(IAdaptorRequest adaptorRequest) throws AdaptorException {
		/*
		 * Use read lock only to be able to concurrent handle (for single writer/lock) transmit() calls.
		 */ 
		this.lock.readLock().lock();
		try{
			// The read lock is held for the whole transmit, so update and destroy wait until every
			// in-flight call returns.
			return this.adaptor.transmit(adaptorRequest);
		}finally{
			this.lock.readLock().unlock();
		}
	}

    /**
     * Method checks if adaptor can process given request
     *
     * @param adaptorRequest request to deliver
     * @return  true if you can deliver message to adaptor
     */
	@Override
	public boolean canDeliver(IAdaptorRequest adaptorRequest) {
		/*
		 * Use read lock only to be able to concurrent handle (for single writer/lock) canDeliver() calls.
		 */ 
		this.lock.readLock().lock();
		try{
			return this.adaptor.canDeliver(adaptorRequest);
		}finally{
			this.lock.readLock().unlock();
		}
	}

	@Override
	public void update(IAdaptor adaptor) {

		this.lock.writeLock().lock();
		try{
			// The old adaptor is destroyed under the write lock, so no call runs on it while it
			// shuts down. The new adaptor is stored as given; init is not called here.
			this.adaptor.destroy();
			this.adaptor = adaptor;
		}finally{
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public IAdaptor getAdaptor() {
	
		// Read without the lock, so the returned instance may be swapped and destroyed afterwards.
		return this.adaptor;
	}

	@Override
	public ReadWriteLock getAdaptorLock() {
	
		return this.lock;
	}

}
