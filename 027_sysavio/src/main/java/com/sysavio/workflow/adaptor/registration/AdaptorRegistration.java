/*
 * Builds adaptors from resource type plugin descriptors and publishes them in the adaptor
 * registry, along with the message UIDs each device handles in the message registry.
 * registerAdaptor first builds the adaptor and the message set, then takes the write lock of the
 * device's dynamic proxy and does its registry changes while holding it. An existing proxy is
 * updated in place; otherwise a new proxy wraps the adaptor. unregisterAdaptor removes both
 * registry entries under the same proxy lock when a proxy is present. A default adaptor is
 * configured from descriptor properties and per-message configurations, and a custom one is loaded
 * by class name through the plugin's class loader.
 */
package com.sysavio.workflow.adaptor.registration;

import com.sysavio.workflow.adaptor.AdaptorException;
import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.conf.AdaptorConfigurationImpl;
import com.sysavio.workflow.adaptor.conf.IMessageProcessorConfiguration;
import com.sysavio.workflow.adaptor.conf.PluginConfigurationLoader;
import com.sysavio.workflow.adaptor.internal.DefaultAdaptor;
import com.sysavio.workflow.adaptor.messageidentifier.IMessageIdentifier;
import com.sysavio.workflow.adaptor.registry.IAdaptorRegistry;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.registry.IMessageRegistry;
import com.sysavio.workflow.pluginmanager.entities.AdaptorDescriptor;
import com.sysavio.workflow.pluginmanager.entities.MessageDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Registers adaptor into adaptor registry. The registration process is internally synchronized.
 *
 */
public class AdaptorRegistration implements IAdaptorRegistration {

	private Logger logger = Logger.getLogger(getClass().getName());

	private IAdaptorRegistry adaptorRegistry = null;
	private IMessageRegistry messageRegistry = null;

	/**
	 * Both registries are looked up once from the default ServiceRegistry, and every later call
	 * uses them without a null check.
	 */
	public AdaptorRegistration() {
		ServiceRegistry registry = ServiceRegistry.getDefault();
		adaptorRegistry = (IAdaptorRegistry) registry.lookup(IAdaptorRegistry.class);
		messageRegistry = (IMessageRegistry) registry.lookup(IMessageRegistry.class);
	}

	/**
	 * @see com.sysavio.workflow.adaptor.registration.IAdaptorRegistration#registerAdaptor(com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor)
	 */
	@Override
	public void registerAdaptor(
			final ResourceTypeDescriptor resourceTypeDescriptor) throws AdaptorException {
		// The system ID is the key in both the adaptor registry and the message registry.
		String systemId = resourceTypeDescriptor.getSystemId();
        IAdaptor currentAdaptor = adaptorRegistry.getDeviceAdaptor(systemId);
        // The adaptor and message set are built before any lock is taken, so an AdaptorException
        // from creation leaves both registries unchanged.
        IAdaptor adaptor = getAdaptor(resourceTypeDescriptor);
        Set<IMessageUID> messages = getMessages(resourceTypeDescriptor);

        if (currentAdaptor instanceof IDynamicProxyAdaptor) {
            // Update existing proxy
            IDynamicProxyAdaptor proxy = IDynamicProxyAdaptor.class.cast(currentAdaptor);
            // Message registration and the adaptor change happen together under the proxy's write
            // lock, so other holders of that lock see them as one step.
            proxy.getAdaptorLock().writeLock().lock();
            try {
                messageRegistry.registerMessages(systemId, messages);
                // A null adaptor means the descriptor has no adaptor section. The device entry is
                // removed, and the registry destroys the proxy, but the messages just registered
                // stay in the message registry.
                if (adaptor == null) {
                	adaptorRegistry.unregisterDeviceAdaptor(systemId);
                } else {
                	proxy.update(adaptor);
                }
            } finally {
                proxy.getAdaptorLock().writeLock().unlock();
            }
        } else {
            // New proxy
            IDynamicProxyAdaptor proxy = new DynamicProxyAdaptor(adaptor);
            // The lock is taken before the proxy is put in the registry, so the proxy is published
            // with its write lock held until the messages are registered.
            proxy.getAdaptorLock().writeLock().lock();
            try {
                messageRegistry.registerMessages(systemId, messages);
                // Here the current entry is absent or is not a proxy; unregistering removes and
                // destroys any such adaptor.
                if (adaptor == null) {
                	adaptorRegistry.unregisterDeviceAdaptor(systemId);
                } else {
                	// The registry destroys any non-proxy adaptor that this proxy replaces.
                	adaptorRegistry.registerDeviceAdaptor(systemId, proxy);
                }
            } finally {
                proxy.getAdaptorLock().writeLock().unlock();
            }
        }
	}

	@Override
	public void unregisterAdaptor(final ResourceTypeDescriptor resourceTypeDescriptor) {
		unregisterAdaptor(resourceTypeDescriptor.getSystemId());
	}

	@Override
	public void unregisterAdaptor(final String deviceSystemId) {
        IAdaptor adaptor = adaptorRegistry.getDeviceAdaptor(deviceSystemId);
        IDynamicProxyAdaptor proxy = null;
        if (adaptor instanceof IDynamicProxyAdaptor) {
            proxy = (IDynamicProxyAdaptor) adaptor;
        }

        // An absent or non-proxy entry gets no lock, but both registry entries are still removed.
        if (proxy != null) {
            proxy.getAdaptorLock().writeLock().lock();
        }
        try {
        	adaptorRegistry.unregisterDeviceAdaptor(deviceSystemId);
            messageRegistry.unregisterMessages(deviceSystemId);
        } finally {
            if (proxy != null) {
                proxy.getAdaptorLock().writeLock().unlock();
            }
        }
	}

	private Set<IMessageUID> getMessages(final ResourceTypeDescriptor descriptor) {
		Set<IMessageUID> messages = new HashSet<>();
		// An empty message map gives an empty set, which is still passed to registerMessages.
		for (MessageDescriptor message : descriptor.getMessages().values()) {
			messages.add(new MessageUIDImpl(message.getUID(), message.getName()));
		}
		return messages;
	}

	/**
	 * The isDefault flag chooses between the built-in DefaultAdaptor and a plugin-supplied class.
	 */
	private IAdaptor getAdaptor(final ResourceTypeDescriptor resourceTypeDescriptor) throws AdaptorException {
		if (resourceTypeDescriptor.getAdaptor() == null) {
			return null;
		}
		AdaptorDescriptor descriptor = resourceTypeDescriptor.getAdaptor();
		IAdaptor adaptor = null;
		if (descriptor.isDefault()) {
			adaptor = createDefaultAdaptor(resourceTypeDescriptor);
		} else {
			adaptor = createCustomAdaptor(resourceTypeDescriptor);
		}
		return adaptor;
	}

	private IAdaptor createDefaultAdaptor(final ResourceTypeDescriptor descriptor) throws AdaptorException {
		DefaultAdaptor adaptor = new DefaultAdaptor(descriptor.getSystemId());
		adaptor.init(new AdaptorConfigurationImpl(descriptor.getAdaptor().getProperties()));

		String identifierClassName = descriptor.getAdaptor().getMessageIdentifierClass();
		// A null or empty identifier class name means the adaptor gets no extra message
		// identifier.
		if (identifierClassName != null && identifierClassName.length() > 0) {
			logger.debug("Creating default adaptor message identifier: " + identifierClassName + " for resource type plugin[" + descriptor + "]");
			IMessageIdentifier messageIdentifier = createInstance(descriptor, "message identifier", identifierClassName);
			adaptor.addMessageIDClass(messageIdentifier);
		}

		Map<String, MessageDescriptor> messages = descriptor.getMessages();
		ClassLoader classLoader = descriptor.getClassLoader();
		// Each message loads its own processor configuration from the plugin's class loader, keyed
		// by its UID.
		for (String key : messages.keySet()) {
			MessageDescriptor messageDesciptor = messages.get(key);
			// This UID is built from the UID alone, while getMessages also passes the message
			// name.
			IMessageUID uid = new MessageUIDImpl(messageDesciptor.getUID());
			PluginConfigurationLoader loader = new PluginConfigurationLoader();
			IMessageProcessorConfiguration conf = loader.getConfiguration(classLoader, uid);
    		logger.debug("Adding configuration for UID " + uid);
			adaptor.addConfiguration(uid, conf);
		}
		return adaptor;
	}

	private IAdaptor createCustomAdaptor(final ResourceTypeDescriptor descriptor) throws AdaptorException {
		String className = descriptor.getAdaptor().getAdaptorClass();
		logger.debug("Creating custom adaptor: " + className + " for resource type plugin[" + descriptor + "]");
		IAdaptor adaptor = createInstance(descriptor, "adaptor", className);
		adaptor.init(new AdaptorConfigurationImpl(descriptor.getAdaptor().getProperties()));
		return adaptor;
	}

	/**
	 * Loads the class through the descriptor's class loader and calls its no-argument constructor.
	 */
	private <T> T createInstance(final ResourceTypeDescriptor descriptor, final String classType, final String className) throws AdaptorException {
		try {
			ClassLoader classLoader = descriptor.getClassLoader();
			@SuppressWarnings("unchecked")
			Class<? extends T> clazz = (Class<? extends T>) classLoader.loadClass(className);
			return clazz.newInstance();
		} catch (ClassNotFoundException e) {
			throw new AdaptorException("Failed to find " + classType + " class " + className + " for resource type plugin[" + descriptor + "]", e);
		} catch (Exception e) {
			// Any other failure, such as a missing no-argument constructor or an exception thrown
			// by the constructor, is wrapped with the class type in the message.
			throw new AdaptorException("Error instantiating " + classType + " class " + className + " for resource type plugin[" + descriptor + "]", e);
		}
	}
}
