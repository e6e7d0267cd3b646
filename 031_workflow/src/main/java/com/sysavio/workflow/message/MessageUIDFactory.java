/*
 * Builds message UIDs by handing each uid string to an XML configuration loader strategy, which
 * the single instance creates when it is constructed. getInstance creates that instance lazily
 * under a static lock, so concurrent first calls share one factory.
 */
package com.sysavio.workflow.message;

import com.sysavio.workflow.adaptor.conf.ConfigurationLoaderFactory;
import com.sysavio.workflow.adaptor.conf.XMLConfigurationLoaderStrategy;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A factory to construct instances of IMessageUID. This is a singleton.
 * 
 * 
 */
public class MessageUIDFactory {
	/**
	 * A default strategy of any other type makes this cast, and so the constructor, throw
	 * ClassCastException.
	 */
	private XMLConfigurationLoaderStrategy strategy =  (XMLConfigurationLoaderStrategy)ConfigurationLoaderFactory.newInstance().createDefaultStrategy();
	private static MessageUIDFactory instance;
	private static final Lock lock = new ReentrantLock();
	
	private MessageUIDFactory() {
		
	}
	
	public static MessageUIDFactory getInstance() {
		lock.lock();
		try {
			if ( instance == null) {
				instance = new MessageUIDFactory();			
			}
		} finally {
			lock.unlock();
		}
		return instance;
	}
	
	public IMessageUID getMessageUID(String uid) {
		return strategy.getMessageUID(uid);
	}
	
}
