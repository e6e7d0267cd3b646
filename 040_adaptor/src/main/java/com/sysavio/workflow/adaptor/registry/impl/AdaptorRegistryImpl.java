/*
 * Keeps a map from device system id to adaptor and picks an adaptor for each request. getAdaptor
 * first asks the message registry for a device id tied to the request's WPCL message UID and uses
 * that device's adaptor. Failing that, it asks every registered adaptor's canDeliver in turn.
 * Registration, removal and stop change the map under the write lock, then destroy any replaced or
 * removed adaptor after the lock is released.
 */
package com.sysavio.workflow.adaptor.registry.impl;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.messageidentifier.WPCLMessageIdentifier;
import com.sysavio.workflow.adaptor.registry.IAdaptorRegistry;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.registry.IMessageRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class AdaptorRegistryImpl implements IAdaptorRegistry {

	private IMessageRegistry messageRegistry;
	
	private static final Logger LOGGER = new TitleWoContextLogger( Logger.getLogger( AdaptorRegistryImpl.class ) );

	/**
	 * Guarded by lock: lookups take the read lock, while put, remove and clear take the write
	 * lock.
	 */
	private final Map<String,IAdaptor> deviceRegistry = new HashMap<String,IAdaptor>();

	private final ReadWriteLock lock = new ReentrantReadWriteLock();

	public AdaptorRegistryImpl(IMessageRegistry messageRegistry) {
		this.messageRegistry = messageRegistry;
	}

	/**
	 * Returns null for an unknown device id.
	 */
	@Override
	public IAdaptor getDeviceAdaptor(String deviceId) {
		IAdaptor adaptor = null;
		
		lock.readLock().lock();
		try {
			adaptor = deviceRegistry.get(deviceId);
		} finally {
			lock.readLock().unlock();
		}
		
		return adaptor;
	}

	@Override
	public IAdaptor getAdaptor(IAdaptorRequest request) {

		// A device id found here ends the search, even when that device has no adaptor registered,
		// in which case null is returned.
		String deviceId = tryGetDeviceId(request);
		
		if ( deviceId != null ) {
			return getDeviceAdaptor(deviceId);
		}
		
		Map<String,IAdaptor> copy = null;

		lock.readLock().lock();
		try {
			// The snapshot is taken under the read lock, so each canDeliver call runs without
			// holding it; adaptors registered during the scan are not seen.
			copy = new HashMap<String,IAdaptor>( deviceRegistry );
		} finally {
			lock.readLock().unlock();
		}

		// HashMap order is unspecified, so when several adaptors can deliver, which one is
		// returned is not fixed; an adaptor whose canDeliver throws is logged and skipped.
		for ( String key : copy.keySet() ) {

			IAdaptor adaptor = copy.get( key );

			try {
				if ( !adaptor.canDeliver( request ) ) {
					continue;
				} else
					return adaptor;
			} catch ( Exception e ) {
				LOGGER.error( "Failed to determine if adaptor[" + key + "] can deliver message.", e );
			}
		}
		
		throw new RuntimeException("No adaptor registered to process request.");
	}

	
	@Override
	public void registerDeviceAdaptor(String deviceSystemId, IAdaptor adaptor) {
		IAdaptor oldAdaptor = null;
		
		lock.writeLock().lock();
		try {
			oldAdaptor = deviceRegistry.put( deviceSystemId, adaptor );
		} finally {
			lock.writeLock().unlock();
		}
		
		// Registering the same instance again keeps it alive; a replaced adaptor is destroyed, and
		// a first registration passes null, which destroyAdaptor ignores.
		if (oldAdaptor != adaptor) {
			destroyAdaptor( deviceSystemId, oldAdaptor );
		}
	}


	@Override
	public void unregisterDeviceAdaptor(String deviceSystemId) {
		IAdaptor adaptor = null;
		
		lock.writeLock().lock();
		try {
			adaptor = deviceRegistry.remove( deviceSystemId );
		} finally {
			lock.writeLock().unlock();
		}
		
		// An unknown id gives null here, so nothing is destroyed.
		destroyAdaptor( deviceSystemId, adaptor );
	}

	
	private void destroyAdaptor( String key, IAdaptor adaptor ) {
		try {
			if ( adaptor != null ) {
				adaptor.destroy();
			}
		} catch ( Exception e ) {
			LOGGER.error( "Failure destroying adaptor[" + key + "]", e );
		}
	}
	
	
	@Override
	public String getServiceName() {
		return "Adaptor Registry";
	}

	@Override
	public void start() {
		// Nothing to do: adaptors are registered as their resource types load.
	}

	@Override
	public void stop() {
		Map<String,IAdaptor> copy = null;
		
		lock.writeLock().lock();
		try {
			// Copy and clear happen together under the write lock; the destroy calls then run on
			// the copy outside the lock.
			copy = new HashMap<String,IAdaptor>( deviceRegistry );
			deviceRegistry.clear();
		} finally {
			lock.writeLock().unlock();
		}
		
		for ( String key : copy.keySet() ) {
			destroyAdaptor( key, copy.get(key) );	
		}
	}

	private String tryGetDeviceId( IAdaptorRequest request ) {
		
		String systemId = null;
		
		// Only the WPCL identifier is tried; any exception, or a UID the identifier cannot
		// produce, leaves the result null, so getAdaptor falls back to scanning.
		try {
					
			// Assume that in any case WPCL messages.
			// We can add other supported types here, when needed.  
			WPCLMessageIdentifier identifier = new WPCLMessageIdentifier();
			IMessageUID uid = identifier.identify( request.getMessage() );
			
			if ( uid != null ) {
				systemId = messageRegistry.getMessageDeviceID( uid.getUID() );
			}
		} catch ( Exception e ) {
		}
		
		return systemId;
	}		
	
}
