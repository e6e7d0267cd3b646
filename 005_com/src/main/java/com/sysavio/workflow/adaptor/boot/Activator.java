package com.sysavio.workflow.adaptor.boot;

import com.sysavio.workflow.adaptor.AdaptorException;
import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.conf.AdaptorConfigurationImpl;
import com.sysavio.workflow.adaptor.conf.IMessageProcessorConfiguration;
import com.sysavio.workflow.adaptor.conf.PluginConfigurationLoader;
import com.sysavio.workflow.adaptor.internal.DefaultAdaptor;
import com.sysavio.workflow.adaptor.messageidentifier.IMessageIdentifier;
import com.sysavio.workflow.adaptor.registry.AdaptorRegistryImpl;
import com.sysavio.workflow.adaptor.registry.IAdaptorRegistry;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.queue.Queue;
import com.sysavio.workflow.core.queue.monitor.IQueueMonitor;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.queue.OffloadQueueProvider;
import com.sysavio.workflow.message.registry.IMessageRegistry;
import com.sysavio.workflow.message.registry.MessageRegistry;
import com.sysavio.workflow.pluginmanager.PluginManagement;
import com.sysavio.workflow.pluginmanager.WatchPointPluginManager;
import com.sysavio.workflow.pluginmanager.entities.AdaptorDescriptor;
import com.sysavio.workflow.pluginmanager.entities.MessageDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;
import com.sysavio.workflow.util.ApplicationProperties;

import java.lang.management.ManagementFactory;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.log4j.Logger;
import org.java.plugin.PluginManager;

/**
 * Activator invoked reflectively by Platform. It sets up the offloaded message queue, its JMX
 * monitor and the adaptor framework.
 */
public class Activator
{
	/**
	 * start registers and stop unregisters under this name, so the two must match.
	 */
	private static final String MQ_MBEAN_NAME = "com.sysavio.watchpoint:type=Queue,name=mq";
	private static final Logger logger = Logger.getLogger(Activator.class);

	public void start()
	{
		final ServiceRegistry registry = ServiceRegistry.getDefault();

		/* Setup the Queue Offloading Service */

		// Create queue offload services
		String dir = getOffloadQueueDir();
		// Offloaded queue data is kept under the configured install directory.
		OffloadQueueProvider<WorkflowMessage> provider = new OffloadQueueProvider<WorkflowMessage>(dir);
		Queue<WorkflowMessage> queue = provider.createQueue();
		// The queue must also be a Service, an IColleague and an IQueueMonitor; the casts here and
		// below throw ClassCastException otherwise.
		Service service = (Service) queue;
		registry.register(service.getServiceName(), service);

		// Register the queue with the mediator
		DefaultMediator.getInstance().register(IColleague.class.cast(queue));

		// Register the queue with the JMX server.
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		try
		{
			StandardMBean mbean = new StandardMBean((IQueueMonitor) queue, IQueueMonitor.class);
			// Registration fails if the name is already taken; that is only logged, and startup
			// continues without monitoring.
			server.registerMBean(mbean, new ObjectName(MQ_MBEAN_NAME));
		}
		catch (Exception e)
		{
			logger.warn("Message offload queue monitoring will not be available", e);
		}

		// Immediately load the adaptor framework
		loadAdaptors();
	}

	public void stop()
	{
		removeService(PluginManagement.class);
		removeService(IMessageRegistry.class);
		removeService(IAdaptorRegistry.class);

		// Unregister the queue from the JMX server.
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		try
		{
			server.unregisterMBean(new ObjectName(MQ_MBEAN_NAME));
		}
		catch (Exception e)
		{
			logger.warn("Message offload queue MBean unregistration failed");
		}

		ServiceRegistry registry = ServiceRegistry.getDefault();
		// The queue is found only if its getServiceName returned this same string when it was
		// registered in start.
		Service service = registry.lookup("com.sysavio.workflow.mq");

		if (service != null)
		{
			// Unregister the queue with the mediator
			DefaultMediator.getInstance().unregister(IColleague.class.cast(service));

			// The queue is removed from the mediator before it is stopped and unregistered.
			service.stop();
			registry.unregister(service);
		}
	}

	private String getOffloadQueueDir()
	{
		String dir = null;

		try
		{
			// The temporary message queue should go in a folder relative to the install directory
			dir = ApplicationProperties.getInstance().getProperty("install.dir");
		}
		catch (Exception e)
		{
			// Any failure reading install.dir aborts this activator's startup.
			throw new RuntimeException("Application install directory is not configured");
		}

		return dir;
	}

	private void addService(Service service)
	{
		// Registered before being started, so the service is already visible in the registry while
		// its start runs.
		ServiceRegistry.getDefault().register(service.getServiceName(), service);
		service.start();
	}

	private void removeService(Class<? extends Service> clazz)
	{
		ServiceRegistry registry = ServiceRegistry.getDefault();
		Service service = (Service) registry.lookup(clazz);
		
		// A service absent from the registry is skipped.
		if (service != null)
		{
			service.stop();
			registry.unregister(service);
		}
	}

	// this code is intertwined with the PluginManager and therefore cannot be executed there
	private void loadAdaptors()
	{
		// lookup the watchpoint plugin registry, initialize the PluginManager
		Service service = ServiceRegistry.getDefault().lookup("WatchPointPlugin");
		// Needs the service named WatchPointPlugin to be registered already; the framework's
		// manager is resolved from it.
		PluginManager pm = PluginManager.lookup(service);
		addService(new WatchPointPluginManager(pm));
		
		// create the adaptor registry
		IAdaptorRegistry registry = new AdaptorRegistryImpl();
		addService(registry);
		
		// create the message registry
		IMessageRegistry messages = MessageRegistry.getInstance();
		addService(messages);
				
		// initialize the default adaptor
		// Create a default adaptor and register it.
		DefaultAdaptor adaptor = new DefaultAdaptor();
		adaptor.init(new AdaptorConfigurationImpl());
		// The default adaptor must be set before descriptors are read, because descriptors marked
		// default update it in place.
		registry.setDefaultAdaptor(adaptor); 
		
		// load plugins and configure adaptors
		logger.debug("loading plugins...");
		PluginManagement pluginmanager = (PluginManagement)ServiceRegistry.getDefault().lookup(PluginManagement.class);
		for (ResourceTypeDescriptor rt : pluginmanager.getResourceTypeDescriptors())
		{
			logger.debug("Descriptor : "+rt.getName());
			
			// add messages to the message registry
            for (String key : rt.getMessages().keySet())
            {
            	// Messages from every resource type go into the message registry, whether or not
            	// the type has an adaptor.
            	MessageDescriptor messageDesciptor = rt.getMessages().get(key);
            	messages.addMessage(messageDesciptor.getUID(), messageDesciptor.getName());
            }
			
            // setup adaptors and set the message identifier classes
			AdaptorDescriptor descriptor = rt.getAdaptor();
			if (descriptor != null)
			{
				// Resource types without an adaptor descriptor contribute only messages.
				loadAdaptor(descriptor, rt, registry);
			}
		}
	}

	/**
	 * Load an adaptor
	 * 
	 * @param descriptor
	 * @param rt
	 * @param registry
	 */
	private void loadAdaptor(AdaptorDescriptor descriptor, ResourceTypeDescriptor rt, IAdaptorRegistry registry)
	{
		String className = descriptor.getAdaptorClass();
		
		// update the default adaptor
		if (descriptor.isDefault())
		{
			// A default descriptor creates no adaptor. Its identifier and configurations are added
			// to the one shared DefaultAdaptor set in loadAdaptors.
			updateDefaultAdaptor(descriptor, rt, (DefaultAdaptor)registry.getDefaultAdaptor());
		}
		else
		{
			// create the adaptor instance and register it
			try
			{
				// The resource type's own class loader is used to find the adaptor class.
				IAdaptor adaptorInstance = getAdaptor(className, rt.getClassLoader(), descriptor.getProperties());
				// Registered under its class name. A failure is logged, and the remaining resource
				// types still load.
				registry.registerAdaptor(className, adaptorInstance);
			}
			catch (AdaptorException e)
			{
				logger.error("Error registering adaptor class "+className, e);
			}
		}
	}
	
	/**
	 * Update the adaptor, this can be either for multiple message identifiers or message types
	 * 
	 * @param descriptor
	 * @param rt
	 * @param adaptor
	 */
	private void updateDefaultAdaptor(AdaptorDescriptor descriptor, ResourceTypeDescriptor rt, DefaultAdaptor adaptor)
	{
		ClassLoader cl = rt.getClassLoader();
		
		// add message ID class to default adaptor
		String className = descriptor.getMessageIdentifierClass();
		// A null or empty identifier class adds nothing, but message configurations below are
		// still added.
		if ((className != null) && (className.length() > 0))
		{
			try
			{
				logger.debug("Adding message identifier class "+className);
				
					IMessageIdentifier id = getMessageIdentifier(className, cl);
					adaptor.addMessageIDClass(id);
			}
			catch (AdaptorException e)
			{
				logger.error("Error adding message identifier class "+className, e);
			}
		}
		
		// add adaptor configurations to the default adaptor for this resource type
        Map<String, MessageDescriptor> messages = rt.getMessages();
        for (String key : messages.keySet())
        {
        	// add the adaptor configuration for the current message UID
        	MessageDescriptor messageDesciptor = messages.get(key);
    		IMessageUID uid = new MessageUIDImpl(messageDesciptor.getUID());
        	// Each message UID gets its configuration through the resource type's class loader.
        	IMessageProcessorConfiguration conf = new PluginConfigurationLoader().getConfiguration(cl, uid);
        	logger.debug("Adding configuration for UID "+uid);
        	adaptor.addConfiguration(uid, conf);
        }
	}

	private IAdaptor getAdaptor(String className, ClassLoader classLoader, Map<String, String> properties)
		throws AdaptorException
	{
		try
		{
			logger.debug("Registering adaptor:"+className);

			// The class needs an accessible no-argument constructor. A class that is not an
			// IAdaptor throws an unwrapped ClassCastException, which aborts the whole adaptor
			// load.
			Class idClass = classLoader.loadClass(className);
			IAdaptor adaptor = (IAdaptor)idClass.newInstance();
			adaptor.init(new AdaptorConfigurationImpl(properties));
			
			return adaptor;
		}
		catch (ClassNotFoundException e)
		{
			// Wrap the ClassNotFoundException in an AdaptorException and re-throw
			throw new AdaptorException("Adaptor class " + className + " not found.", e);
		}
		catch (InstantiationException e)
		{
			// Wrap so it can be thrown.
			throw new AdaptorException("Error instantiating an object of adaptor class " + className, e);
		}
		catch (IllegalAccessException e)
		{
			// Wrap so it can be thrown.
			throw new AdaptorException("Error instantiating an object of adaptor " + className, e);
		}
	}
	
	private IMessageIdentifier getMessageIdentifier(String className, ClassLoader classLoader)
		throws AdaptorException
	{
		try
		{
			Class idClass = classLoader.loadClass(className);
			// A class that is not an IMessageIdentifier throws an unwrapped ClassCastException
			// rather than an AdaptorException.
			IMessageIdentifier id = (IMessageIdentifier)idClass.newInstance();
			
			return id;
		}
		catch (ClassNotFoundException e)
		{
			// Wrap the ClassNotFoundException in an AdaptorException and re-throw
			throw new AdaptorException("Message identifier class " + className + " not found.", e);
		}
		catch (InstantiationException e)
		{
			// Wrap so it can be thrown.
			throw new AdaptorException("Error instantiating an object of message identifier class " + className, e);
		}
		catch (IllegalAccessException e)
		{
			// Wrap so it can be thrown.
			throw new AdaptorException("Error instantiating an object of message identifier class " + className, e);
		}
	}
}
