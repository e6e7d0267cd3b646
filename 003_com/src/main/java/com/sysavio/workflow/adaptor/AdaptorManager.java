/*
 * Keeps one shared AdaptorManager that builds the default adaptor, fills it and a registry of
 * plugin adaptors from plugin descriptors, and picks an adaptor for each request. initialize must
 * run first: it sets the default adaptor before loadPlugins, because plugin loading adds message
 * configurations and identifiers straight to that default adaptor. Plugins marked default only
 * extend the default adaptor. Every other plugin adaptor is loaded through its plugin's class
 * loader and registered under its class name. getAdaptor(request) asks the registered adaptors in
 * turn and falls back to the default one.
 */
package com.sysavio.workflow.adaptor;

import com.sysavio.workflow.adaptor.conf.AdaptorConfigurationImpl;
import com.sysavio.workflow.adaptor.conf.ConfigurationLoaderFactory;
import com.sysavio.workflow.adaptor.conf.IAdaptorConfiguration;
import com.sysavio.workflow.adaptor.conf.IConfigurationLoader;
import com.sysavio.workflow.adaptor.conf.IMessageProcessorConfiguration;
import com.sysavio.workflow.adaptor.conf.PluginConfigurationLoader;
import com.sysavio.workflow.adaptor.messageidentifier.IMessageIdentifier;
import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.pluginmanager.WatchPointPluginManager;
import com.sysavio.workflow.pluginmanager.entities.AdaptorDescriptor;
import com.sysavio.workflow.pluginmanager.entities.MessageDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AdaptorManager implements IColleague {

	/**
	 * Holds the plugin adaptors keyed by class name, plus the default adaptor, which is kept apart
	 * from that map.
	 */
	IAdaptorRegistry adaptorRegistry = new AdaptorRegistryImpl();	
	IConfigurationLoader configurationLoader;
	private static AdaptorManager instance;
	private final static Logger logger = Logger.getLogger(AdaptorManager.class);
	private AdaptorManager ()
	{
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance; the constructor is
	 * private, so this is the only way to get one.
	 */
	public static synchronized AdaptorManager getInstance()
	{
		if (instance == null)
		{
			instance = new AdaptorManager();
		}
		return instance;
	}
	
	public void initialize() throws AdaptorException
	{
		//create loader
		configurationLoader = ConfigurationLoaderFactory.newInstance().createStrategy();
		
		IAdaptorConfiguration conf = new AdaptorConfigurationImpl();
		// The default adaptor starts with an empty configuration; its per-message settings arrive
		// later from loadPlugins through addConfiguration.
		AbstractDefaultAdaptor adaptor = new DefaultAdaptor();			
		adaptor.init(conf);
		adaptorRegistry.setDefaultAdaptor(adaptor);
		
		// Must follow setDefaultAdaptor, since loadPlugins calls getDefaultAdaptor and would
		// otherwise get null.
		loadPlugins();

		logger.info("Adaptor Manager Initialized successfully.");
	}
	
	public void destroy() {
		DefaultMediator.getInstance().unregister(this);
		logger.info("Adaptor Manager destroyed.");
	}
	
	public String getColleagueName() {
		return getClass().getName();
	}

	public ColleaguePriority getColleaguePriority() {
		return ColleaguePriority.NORMAL;
	}

	public void receive(WorkflowEvent event) {
	}
	
	public IAdaptor getAdaptor(String className) {
		return adaptorRegistry.getAdaptor(className);
	}
	
	/**
	 * 
	 * @param request
	 * @return An appropriate adaptor to process the request or the default adaptor if none is found.
	 */
	public IAdaptor getAdaptor(IAdaptorRequest request)
	{
		// The first adaptor whose canDeliver returns true is used, so the registry's iteration
		// order decides between several matching adaptors.
		for (IAdaptor adaptor : getRegisteredAdaptors()) {
			
			try
			{
				if(adaptor.canDeliver(request))
					return adaptor;
			}
			catch (Exception e) {
				// An adaptor whose canDeliver throws is logged and skipped, and the search goes on
				// with the next one.
				logger.error(e);
			}			
		}
		
		logger.debug("Returning default adaptor");
		return getDefaultAdaptor();
	}
	
	private void registerAdaptor(String className, ClassLoader classLoader, Map<String, String> map) throws AdaptorException {
		logger.debug("Registering adaptor:" + className);
		try {
			// The plugin's own class loader is used, so the class need only be visible to that
			// plugin; newInstance needs an accessible no-argument constructor.
			Class <?>idClass = classLoader.loadClass(className);
			// Registering under an existing class name replaces that adaptor. init runs before
			// registration with the plugin's properties.
			IAdaptor newAdaptor = (IAdaptor) idClass.newInstance();
			newAdaptor.init(new AdaptorConfigurationImpl(map));
			adaptorRegistry.registerAdaptor(className, newAdaptor);
		} catch (ClassNotFoundException e) {
			throw new AdaptorException("Adaptor class " + className + " not found.", e);
		} catch (InstantiationException e) {
			throw new AdaptorException("Error instantiating an object of adaptor class " + className , e);
		} catch (IllegalAccessException e) {
			throw new AdaptorException("Error instantiating an object of adaptor " + className , e);
		}
	}
	
	public Iterable<IAdaptor> getRegisteredAdaptors() {
		return adaptorRegistry.getRegisteredAdaptors();
	}

	public AbstractDefaultAdaptor getDefaultAdaptor() {
		
		return adaptorRegistry.getDefaultAdaptor();
	}
	
	private void addConfigurationToDefaultAdaptor(IMessageUID uid, IMessageProcessorConfiguration conf)
	{
		logger.debug("Adding config for uid:" + uid);
		// Configurations are stored by uid in the default adaptor, which looks them up again when
		// it transmits a message with that uid.
		getDefaultAdaptor().addConfiguration(uid, conf);
		
	}
	
	
	/**
	 * Loop through each plugin and get configuration and register adaptors with the adaptor manager.
	 */
	private void loadPlugins()
	{
		logger.debug("loading plugins...");
		//get all ResourceTypes
		List<ResourceTypeDescriptor> descriptors = ServiceRegistry.getDefault().lookup(WatchPointPluginManager.class).getResourceTypeDescriptors();												
		PluginConfigurationLoader confLoader = new PluginConfigurationLoader();
		logger.debug("descriptor count:" + descriptors.size());
		//loop through ResourceTypes
		for (ResourceTypeDescriptor descriptor : descriptors) {		
			logger.debug("Descriptor : " + descriptor.getName()) ;
			AdaptorDescriptor adaptorDesc = descriptor.getAdaptor();
			
			//skip resource types without an adaptor
			if (adaptorDesc == null) continue;
						
			if (adaptorDesc.isDefault())
			{
				// A null or empty identifier class name means the plugin adds no identifier.
				if(adaptorDesc.getMessageIdentifierClass() != null && !adaptorDesc.getMessageIdentifierClass().equals(""))
				{
					//create verifier and add to default adaptor
					try {
						logger.debug("Adding message identifier class " + adaptorDesc.getMessageIdentifierClass());
						// Failures here and in registerAdaptor are logged and the loop goes on, so
						// one broken plugin does not stop the others from loading.
						addMessageIdentifierClass(adaptorDesc.getMessageIdentifierClass(), descriptor.getClassLoader());
					} catch (AdaptorException e) {
						logger.error("Error adding message identifier class " + adaptorDesc.getMessageIdentifierClass(), e);
					}
				}
				
				//each message should be added for configuration purposes to the default adaptor
				Map<String,MessageDescriptor> messages = descriptor.getMessages();
				for (String key : messages.keySet())
				{
					MessageDescriptor messageDesciptor = messages.get(key);
					
					IMessageUID uid = new MessageUIDImpl(messageDesciptor.getUID());
					
					// The configuration is loaded with the plugin's class loader rather than this
					// class's own.
					IMessageProcessorConfiguration conf = confLoader.getConfiguration(descriptor.getClassLoader(), uid);			
					logger.debug("Adding configuration for UID " + uid);
					addConfigurationToDefaultAdaptor(uid, conf);				
				}
			}
			else
			{						
				
				try {
					// Non-default plugins become separate adaptors, each configured from the
					// descriptor's property map.
					registerAdaptor(adaptorDesc.getAdaptorClass(), descriptor.getClassLoader(), adaptorDesc.getProperties());
				} catch (AdaptorException e) {
					logger.error("Error registering adaptor class " + adaptorDesc.getAdaptorClass(), e);
				}
			}
		}				
	}
	
	private void addMessageIdentifierClass(String className, ClassLoader classLoader) throws AdaptorException
	{
		try {
			Class <?>idClass = classLoader.loadClass(className);
			// addMessageIDClass ignores a class name already present and puts new identifiers at
			// the front. For example, after the constructor's WPCL identifier and then plugin
			// identifiers A and B, uid lookup tries B, then A, then WPCL.
			getDefaultAdaptor().addMessageIDClass((IMessageIdentifier) idClass.newInstance());					
		} catch (ClassNotFoundException e) {
			throw new AdaptorException("Message identifier class " + className + " not found.", e);
		} catch (InstantiationException e) {
			throw new AdaptorException("Error instantiating an object of message identifier class " + className , e);
		} catch (IllegalAccessException e) {
			throw new AdaptorException("Error instantiating an object of message identifier class " + className , e);
		}				
	}
}
