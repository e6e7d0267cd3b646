package com.sysavio.workflow.message;

import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.pluginmanager.WatchPointPluginManager;
import com.sysavio.workflow.pluginmanager.entities.MessageDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Stores a list of messages sent or received in the WSV system.
 * It is used to maintain information by it's UID, so that the 
 * UID is meaningful when being output.
 * 
 * It is designed to be thread safe because messages can come in/be called 
 * from different places.
 */
public class MessageRegistry implements IMessageRegistry , IColleague {

	/**
	 * Keyed by UID. Adding the same UID again replaces its name, so the last write wins.
	 */
	private Map<String, String> messages = new HashMap<String, String>();
	
	private static MessageRegistry instance;
	private static final Lock lock = new ReentrantLock(); //guards the singleton creation and message additions
	private static final Logger logger = Logger.getLogger(MessageRegistry.class);

	private MessageRegistry() {
		//prevents instantiation
	}
	
	/**
	 * Taking the lock on every call means the lazy creation yields a single instance across
	 * threads.
	 */
	public static MessageRegistry getInstance() {
		lock.lock();
		try {
			if (instance == null) {
				instance = new MessageRegistry();
			}
		} finally {
			lock.unlock();
		}

		return instance;
	}
	
	
	/**
	 * Loads every message of every resource type descriptor from the plugin manager. A UID that
	 * appears in several descriptors keeps the name added last.
	 */
	public void initialize() {
		List<ResourceTypeDescriptor> descriptors = WatchPointPluginManager.getInstance().getResourceTypeDescriptors();
		
		for (ResourceTypeDescriptor descriptor : descriptors) {
			Map<String, MessageDescriptor> messages = descriptor.getMessages();
			Iterator iterator = messages.keySet().iterator();
			while (iterator.hasNext() ) {
				String key = iterator.next().toString();
				MessageDescriptor messageDesciptor = messages.get(key);
				this.addMessage(messageDesciptor.getUID(), messageDesciptor.getName()) ;
			}
		}
		
		logger.info("Message Registry Initialized successfully.");
	}

	public void destroy() {
		//nothing to destroy on a message registry.
		logger.info("Message Registry destroyed.");
	}
	

	@Override
	public void addMessage(String uid, String name) {
		lock.lock();
		try {
			logger.debug("Adding message with uid " + uid + " and name " + name);
			messages.put(uid, name);
		} finally {
			lock.unlock();
		}
	}


	@Override
	public IMessageUID getMessageUID(String uid) {
		// Returns null for an unknown UID. Otherwise each call builds a new MessageUIDImpl, so
		// compare results by UID, not by identity.
		lock.lock();
		try {
			String name = messages.get(uid);
			if (name == null) {
				return null;
			}
			return new MessageUIDImpl(uid, name);
		} finally {
			lock.unlock();
		}
	}


	//IColleague methods
	@Override
	public String getColleagueName() {
		return this.getClass().getName();
	}

	@Override
	public ColleaguePriority getColleaguePriority() {
		return ColleaguePriority.NORMAL;
	}

	
	/**
	 * Events delivered to this colleague are ignored.
	 */
	@Override
	public void receive(WorkflowEvent event) {
	}

}
