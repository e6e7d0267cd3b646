/*
 * Keeps at most one adaptor per device system ID in a map guarded by a read-write lock. Requests
 * are routed by resolving a device ID through the message registry, or else by asking each
 * registered adaptor whether it can deliver. Replaced or removed adaptors are destroyed after the
 * write lock is released, and destroy failures are only logged.
 */
package com.sysavio.workflow.adaptor.registry;

import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.messageidentifier.WPCLMessageIdentifier;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.registry.IMessageRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * Bean responsible for holding collection of known adapters.
 *
 * <p>Only one adaptor per device is allowed, any information that must be sent to a device must be through a unique
 * adaptor instance.
 *
 */
public class AdaptorRegistryImpl implements IAdaptorRegistry {

    private static final Logger logger = Logger.getLogger(AdaptorRegistryImpl.class);

	/**
	 * HashMap is not thread-safe, so every read and write goes through the lock below.
	 */
	private final Map<String, IAdaptor> deviceRegistry = new HashMap<>();

    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    @Override
    public IAdaptor getDeviceAdaptor(final String deviceId) {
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
	public IAdaptor getAdaptor(final IAdaptorRequest request) {
	    // First check if a deviceId can be obtained
	    String deviceId = tryGetDeviceId(request);
	    // When a device ID is found, its entry is returned even if it is null, and no scan of the
	    // other adaptors follows.
	    if (deviceId != null) {
	        return getDeviceAdaptor(deviceId);
	    }

	    // No device found, so now need to search adaptors and ask if any one can understand request and deliver it
	    // We make a copy of the adaptor registry and use that for processing
	    Map<String, IAdaptor> copy = null;
	    lock.readLock().lock();
        try {
            // canDeliver runs on a snapshot, outside the lock; adaptors registered during the scan
            // are not seen.
            copy = new HashMap<>(deviceRegistry);
        } finally {
            lock.readLock().unlock();
        }
	    // HashMap order is unspecified, so when several adaptors can deliver, which one is
	    // returned is not fixed.
	    for (String key : copy.keySet()) {
	        IAdaptor adaptor = copy.get(key);
	        try {
	            if (!adaptor.canDeliver(request)) {
	                continue;
	            }
	            return adaptor;
	        } catch (Exception e) {
                // An adaptor whose canDeliver throws is treated as unable to deliver, and the scan
                // goes on.
                logger.error("Failed to determine if adaptor[" + key + "] can deliver message.", e);
	        }
	    }

        throw new RuntimeException("No adaptor registered to process request.");
	}

    @Override
    public void registerDeviceAdaptor(final String deviceSystemId, final IAdaptor adaptor) {
        IAdaptor oldAdaptor = null;
        lock.writeLock().lock();
        try {
            oldAdaptor = deviceRegistry.put(deviceSystemId, adaptor);
        } finally {
            lock.writeLock().unlock();
        }
        // Registering the same instance again, for example proxy P over P, destroys nothing, while
        // registering Q over P destroys P.
        if (oldAdaptor != adaptor) {
            destroyAdaptor(deviceSystemId, oldAdaptor);
        }
    }

    @Override
    public void unregisterDeviceAdaptor(final String deviceSystemId) {
        IAdaptor adaptor = null;
        lock.writeLock().lock();
        try {
            adaptor = deviceRegistry.remove(deviceSystemId);
        } finally {
            lock.writeLock().unlock();
        }
        // Removing an unknown ID gives null, which destroyAdaptor ignores.
        destroyAdaptor(deviceSystemId, adaptor);
    }

	/**
	 * Exceptions from destroy are logged and swallowed, so callers always complete the change to
	 * the map.
	 */
	private void destroyAdaptor(final String key, final IAdaptor adaptor) {
	    try {
	        if (adaptor != null) {
	            adaptor.destroy();
	        }
	    } catch (Exception e) {
            logger.error("Failure destroying adaptor[" + key + "]", e);
	    }
	}

	/**
	 * @see com.sysavio.workflow.core.service.Service#getServiceName()
	 */
	@Override
	public String getServiceName() {
		return "Adaptor Registry";
	}

	/**
	 * @see com.sysavio.workflow.core.service.Service#start()
	 */
	@Override
	public void start() {
		// Nothing to do
	}

	/**
	 * @see com.sysavio.workflow.core.service.Service#stop()
	 */
	@Override
	public void stop() {
        Map<String, IAdaptor> copy = null;
        lock.writeLock().lock();
        try {
            // The map is copied and cleared in one write-locked step; the destroy calls then run
            // without holding the lock.
            copy = new HashMap<>(deviceRegistry);
            deviceRegistry.clear();
        } finally {
            lock.writeLock().unlock();
        }
        for (String key : copy.keySet()) {
            destroyAdaptor(key, copy.get(key));
        }
	}

	/**
	 * Any failure, whether in identifying the message or in the registry lookup, gives null, which
	 * sends getAdaptor to the capability scan.
	 */
	private String tryGetDeviceId(final IAdaptorRequest request) {
	    String systemId = null;
	    try {
	        WPCLMessageIdentifier identifier = new WPCLMessageIdentifier();
	        IMessageUID uid = identifier.identify(request.getMessage());
	        if (uid != null) {
	            ServiceRegistry registry = ServiceRegistry.getDefault();
	            IMessageRegistry messageRegistry = registry.lookup(IMessageRegistry.class);
	            systemId = messageRegistry.getMessageDeviceID(uid.getUID());
	        }
        } catch (Exception ignore) { }
	    return systemId;
	}
}
