package com.sysavio.workflow.adaptor.registration;

import com.sysavio.workflow.adaptor.AdaptorException;
import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorService;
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
 * Default implementation of API to register/unregister adaptor messages and message handlers.
 */
public class AdaptorRegistration implements IAdaptorRegistration {

	private static final Logger LOGGER = Logger.getLogger(AdaptorRegistration.class);

	private IAdaptorRegistry adaptorRegistry = null;

	private IMessageRegistry messageRegistry = null;

	public AdaptorRegistration() {
		// Both registries come from the IAdaptorService in the default ServiceRegistry, which must
		// already be registered when this is constructed.
		ServiceRegistry serviceRegistry = ServiceRegistry.getDefault();
		adaptorRegistry = serviceRegistry.lookup(IAdaptorService.class)
				.getRegistry();
		messageRegistry = serviceRegistry.lookup(IAdaptorService.class)
				.getMessageRegistry();
	}

	/**
	 * Registers adaptor and it's messages. 
	 */
	@Override
	public void registerAdaptor(ResourceTypeDescriptor resourceTypeDescriptor)
			throws AdaptorException {

		String systemId = resourceTypeDescriptor.getSystemId();
		// The new adaptor is built and initialised before any lock is taken, so in-flight calls on
		// the current proxy are not blocked during that work.
		IAdaptor currentAdaptor = this.adaptorRegistry.getDeviceAdaptor(systemId);
		IAdaptor adaptor = this.getAdaptor(resourceTypeDescriptor);
		Set<IMessageUID> messages = getMessages(resourceTypeDescriptor);
		// An existing proxy is kept in the registry and only its wrapped adaptor is swapped, so
		// callers already holding the proxy pick up the new adaptor.
		if(currentAdaptor instanceof IDynamicProxyAdaptor){
			IDynamicProxyAdaptor proxy = IDynamicProxyAdaptor.class.cast(currentAdaptor);
			proxy.getAdaptorLock().writeLock().lock();
			try{
				// Messages are registered under the write lock, so no request runs through the
				// proxy while the message set changes.
				this.messageRegistry.registerMessages(systemId, messages);

				// A resource type with no adaptor still has its messages registered, but its
				// adaptor is removed.
				if(adaptor == null){
					this.adaptorRegistry.unregisterDeviceAdaptor(systemId);
				} else {
					// update takes the same write lock again. This works only because the lock is
					// reentrant for the thread holding it.
					proxy.update(adaptor);
				}
				
			} finally{
				proxy.getAdaptorLock().writeLock().unlock();
			}
		} else {
			// This proxy is not visible to other threads until registerDeviceAdaptor publishes it.
			// If adaptor is null, the proxy is discarded.
			IDynamicProxyAdaptor proxy = new DynamicProxyAdaptor(adaptor);
			proxy.getAdaptorLock().writeLock().lock();
			try{
				this.messageRegistry.registerMessages(systemId, messages);

				if(adaptor == null){
					this.adaptorRegistry.unregisterDeviceAdaptor(systemId);
				} else {
					this.adaptorRegistry.registerDeviceAdaptor(systemId, proxy);
				}				
			} finally{
				proxy.getAdaptorLock().writeLock().unlock();
			}
		}
	}
	
	/**
	 * Unregisters resource type messages and adaptor.
	 * 
	 */
	@Override
	public void unregisterAdaptor(ResourceTypeDescriptor resourceTypeDescriptor) {

		String systemId = resourceTypeDescriptor.getSystemId();
		this.unregisterAdaptor(systemId);
	}
	
	/**
	 * Unregisters deviceSystemId messages and adaptor.
	 * 
	 */
	@Override
	public void unregisterAdaptor(String deviceSystemId) {

		// Only proxy adaptors are locked. Any other IAdaptor is removed without waiting on
		// callers.
		IAdaptor adaptor = this.adaptorRegistry.getDeviceAdaptor(deviceSystemId);
		IDynamicProxyAdaptor proxy = null;
		if(adaptor instanceof IDynamicProxyAdaptor){
			proxy = (IDynamicProxyAdaptor)adaptor;
		}
		if(proxy != null){
			// The write lock waits for in-flight transmit and canDeliver calls on the proxy to
			// return before removal.
			proxy.getAdaptorLock().writeLock().lock();
		}
		try{
			this.adaptorRegistry.unregisterDeviceAdaptor(deviceSystemId);
			this.messageRegistry.unregisterMessages(deviceSystemId);
		} finally {
			if(proxy != null){
				proxy.getAdaptorLock().writeLock().unlock();
			}

		}
		
	}	
	
	/**
	 * @param resourceTypeDescriptor
	 *            to get messages
	 * @return messages
	 */
	private Set<IMessageUID> getMessages(ResourceTypeDescriptor resourceTypeDescriptor) {
		Set<IMessageUID> messages = new HashSet<IMessageUID>();
		for (MessageDescriptor message : resourceTypeDescriptor.getMessages().values()) {
			// These UIDs carry the message name. The configurations in createDefaultAdaptor are
			// keyed by UID alone.
			messages.add(new MessageUIDImpl(message.getUID(), message.getName()));
		}
		return messages;
	}

	/**
	 * Gets adaptor from resource type
	 * 
	 * @param resourceTypeDescriptor
	 *            resource type
	 * @return adaptor, or null if the resource type declares none
	 * @throws AdaptorException
	 *             thrown if adaptor creation fails
	 */
	private IAdaptor getAdaptor(ResourceTypeDescriptor resourceTypeDescriptor)
			throws AdaptorException {
		IAdaptor adaptor;
		// A null adaptor descriptor yields null, which registerAdaptor treats as removal of the
		// adaptor.
		if (resourceTypeDescriptor.getAdaptor() == null) {
			return null;
		}
		AdaptorDescriptor descriptor = resourceTypeDescriptor.getAdaptor();
		adaptor = null;
		if (descriptor.isDefault()) {
			adaptor = createDefaultAdaptor(resourceTypeDescriptor);
		} else {
			adaptor = createCustomAdaptor(resourceTypeDescriptor);
		}
		return adaptor;
	}

	/**
	 * Creates default adaptor which reuses standard adaptor library to process
	 * messages. Plugin developer should only declare supported messages and
	 * provide corresponding handlers, the rest will be provided by default
	 * adaptor
	 * 
	 * @param descriptor
	 *            resource type descriptor
	 * @return created adaptor
	 * @throws AdaptorException
	 *             thrown if error happens
	 */
	private IAdaptor createDefaultAdaptor(ResourceTypeDescriptor descriptor)
			throws AdaptorException {
		DefaultAdaptor adaptor;
		adaptor = new DefaultAdaptor(descriptor.getSystemId());
		// init runs before the message identifier and configurations are added.
		adaptor.init(new AdaptorConfigurationImpl(descriptor.getAdaptor().getProperties()));

		String identifierClassName = descriptor.getAdaptor()
				.getMessageIdentifierClass();
		// The identifier is optional: a null or empty class name skips it.
		if (identifierClassName != null && identifierClassName.length() > 0) {
			LOGGER.debug("Creating default adaptor message identifier: "
					+ identifierClassName + " for resource type plugin["
					+ descriptor + "]");
			IMessageIdentifier messageIdentifier = createInstance(descriptor,
					"message identifier", identifierClassName);
			adaptor.addMessageIDClass(messageIdentifier);
		}
		// add message configurations
		Map<String, MessageDescriptor> messages = descriptor.getMessages();
		ClassLoader classLoader = descriptor.getClassLoader();
		for (String key : messages.keySet()) {
			MessageDescriptor messageDesciptor = messages.get(key);
			IMessageUID uid = new MessageUIDImpl(messageDesciptor.getUID());
			// Every message configuration uses the resource type's retry interval and count, unless
			// its adaptor.xml sets its own, and is loaded through the plugin class loader.
			PluginConfigurationLoader loader = new PluginConfigurationLoader(
					descriptor.getRetryInterval(),
					descriptor.getRetryCount());
			IMessageProcessorConfiguration conf = loader.getConfiguration(
					classLoader, uid);
			LOGGER.debug("Adding configuration for UID " + uid);
			adaptor.addConfiguration(uid, conf);
		}
		return adaptor;
	}
	
	/**
	 * Creates custom adaptor
	 * 
	 * @param descriptor
	 *            resource type descriptor
	 * @return created adaptor
	 * @throws AdaptorException
	 *             thrown if error happens
	 */
	private IAdaptor createCustomAdaptor(ResourceTypeDescriptor descriptor)
			throws AdaptorException {
		String className = descriptor.getAdaptor().getAdaptorClass();
		LOGGER.debug("Creating custom adaptor: " + className
				+ " for resource type plugin[" + descriptor + "]");
		IAdaptor adaptor = createInstance(descriptor, "adaptor", className);
		adaptor.init(new AdaptorConfigurationImpl(descriptor.getAdaptor().getProperties()));
		return adaptor;
	}

	/**
	 * Creates an instance of the given class using the plugin class loader.
	 * @param descriptor resource type descriptor
	 * @param classType kind of class, used in error messages
	 * @param className name of the class to instantiate
	 * @return created instance
	 * @throws AdaptorException thrown if the class cannot be found or instantiated
	 */
	@SuppressWarnings("unchecked")
	private <T> T createInstance(ResourceTypeDescriptor descriptor,
			String classType, String className) throws AdaptorException {
		try {		
			ClassLoader classLoader = descriptor.getClassLoader();				
			// Loading through the plugin's class loader lets plugin classes resolve. The cast is
			// unchecked, so an instance of the wrong type fails with ClassCastException at the
			// caller's assignment, not as AdaptorException.
			Class<? extends T> clazz = (Class<? extends T>) classLoader.loadClass(className);
			// Needs an accessible no-arg constructor. Any failure, including one thrown by the
			// constructor, is wrapped as AdaptorException.
			return clazz.newInstance();
		} catch (ClassNotFoundException e) {
			throw new AdaptorException("Failed to find " + classType
					+ " class " + className + " for resource type plugin[" + descriptor + "]", e);
		} catch (Exception e) {
			throw new AdaptorException("Error instantiating " + classType
					+ " class " + className + " for resource type plugin["
					+ descriptor + "]", e);
		}
	}
}
