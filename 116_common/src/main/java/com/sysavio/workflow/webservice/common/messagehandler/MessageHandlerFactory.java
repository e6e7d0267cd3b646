package com.sysavio.workflow.webservice.common.messagehandler;

import com.sysavio.workflow.webservice.common.exception.MessageHandlerConfigurationException;

import java.util.Map;

/**
    Class that represents a singleton Message Handler Factory
    class that is responsible for managing the configuration
    of messages and their message handlers for the service.
*/
public class MessageHandlerFactory {
	/**
	 *  Static member that holds a single instance of the class for singleton implementation.
	 */
	private static MessageHandlerFactory instance = null;
	/**
	 *  Stores the lists of all the message handler configurations, read in from the XML configuration file for the service.
	 */
	private Map<String, MessageConfiguration> configurationMap = null;
	
	/**
	 *     Private constructor that the static method will call to instantiate a single instance of the class.
	 *     @param configNameSpace {@link String} represents the XML namespace of the configuration document to request specific element information from a configuration document.
	 *     @param configDir {@link String} value indicating the directory relative to the classpath to look for the configuration and schema files.
	 *     @throws MessageHandlerConfigurationException if there is a problem reading or parsing the configuration file.
	 */
	private MessageHandlerFactory(String configNameSpace, String configDir) 
			throws MessageHandlerConfigurationException {
		// Get the message/message-handler pairings.
		configurationMap = 
				MessageHandlerConfigReader.readConfiguration(configNameSpace, configDir);
	} // end MessageHandlerFactory

	
	/**************************************************************************
	 *     Synchronized static method to return the instance of the MessageHandlerFactory singleton object.
	 *     @param configNameSpace {@link String} represents the XML namespace of the configuration document to request specific element information from a configuration document.
	 *     @param configDir {@link String} value indicating the directory relative to the classpath to look for the configuration and schema files.
	 *     @return {@link MessageHandlerFactory} instance used by the server.
	 *     @throws MessageHandlerConfigurationException if there is a problem reading or parsing the configuration file.
	 */
	synchronized public static MessageHandlerFactory getInstance(String configNameSpace, String configDir)
			throws MessageHandlerConfigurationException {
		// create one instance of the message handler factory, it should be this for the life of the server
		if ( instance == null ) {
			// If readConfiguration throws, instance stays null and the next call tries again. Once
			// an instance exists, the arguments of later calls are ignored.
			instance = new MessageHandlerFactory(configNameSpace, configDir);	
		}
		return instance;
	}
	
	/********************************************************************
	 *    Method that supplies an instantiated Message Handler object
	 *    for the given message UID.  The configured class must implement
	 *    the {@link MessageHandler} interface.  This method throws a
	 *    MessageHandlerConfigurationException if no handler is configured
	 *    for the message, if the class cannot be instantiated or if it
	 *    does not implement the interface.
     *    @param messageUID {@link String} representing the message UID/URI to be handled.
     *    @return {@link MessageHandler} instance that will handle the Workflow message.
     *    @throws MessageHandlerConfigurationException if the message has no handler configured or the handler cannot be loaded.
	 */
	public MessageHandler getMessageHandler(String messageUID) 
			throws MessageHandlerConfigurationException {
		// Trim the message type
		if ( messageUID != null ) messageUID = messageUID.trim();
		// get the handler name for this message
		MessageConfiguration config = configurationMap.get(messageUID);
		// A configured entry from the reader always has a non-null class name, though it may be
		// empty. An empty name passes this check and then fails in loadMessageHandler.
		String className = (config != null)? config.getHandlerClassName() : null;
		// if no class name, throw an exception
		if ( className == null ) {
			String msg = "The Message UID: " + 
			             messageUID + 
			             " does not have a Message Handler configured for it.";
			throw new MessageHandlerConfigurationException(msg);
		}
		
		// load the message class
		return loadMessageHandler(className);
	}
	
	/******************************************************************
	 *   This method returns whether or not a particular message is to be
	 *   handled asynchronously or synchronously.  If the message is not
	 *   configured, an Exception is thrown.
	 *   @param messageUID {@link String} representing the message UID/URI to be passed to a message handler to be handled.
	 *   @return boolean value of true if the Workflow message is to be handled asynchronously otherwise false.
     *    @throws MessageHandlerConfigurationException if the message has not been configured.
	 */
	public boolean isMessageAsynchronous(String messageUID) throws MessageHandlerConfigurationException {
		// Trim the message type
		if ( messageUID != null ) {
			// Keys were trimmed when read, so the lookup trims too. For example, " a " and "a"
			// find the same entry. A null UID finds nothing and reaches the exception below.
			messageUID = messageUID.trim();
		}
		// get the message configuration for the type
		MessageConfiguration config = configurationMap.get(messageUID);
		// if no message configuration, throw a configuration exception that 
		// message is not configured.
		if ( config == null ) {
			String msg = "The Message UID: " + 
		             messageUID + 
		             " is not configured and cannot be handled.";
            throw new MessageHandlerConfigurationException(msg);
		}
		
		// Get the value of the is asychronous field
        return ! config.isSynchronous(); 	
	}
	
	/**************************************************************************
	 *   This method returns the response message UID for an asynchronous
	 *   Workflow message.  If an Exception is thrown, then the message
	 *   is not configured in the XML document for the service.
	 *   @param messageUID {@link String} representing the message UID/URI to get the corresponding response UID/URI.
	 *   @return {@link String} response URI/UID of the workflow message that corresponds to the message UID passed in.
     *   @throws MessageHandlerConfigurationException if the message has not been configured.
	 */
	public String getResponseUID(String messageUID) throws MessageHandlerConfigurationException {
		// Trim the message type
		if ( messageUID != null ) {
			messageUID = messageUID.trim();
		}		
		// get the message configuration for the type
		MessageConfiguration config = configurationMap.get(messageUID);		
		// if no message configuration, throw a configuration exception that 
		// message is not configured.
		if ( config == null ) {
			String msg = "The Message UID: " + 
		             messageUID + 
		             " is not configured and cannot be handled.";
            throw new MessageHandlerConfigurationException(msg);
		}
		// get the response UID
		return config.getResponseUID();
	}
	
	/****************************************************************************
	 *    Method that loads the class via the reflection API and return
	 *    the object reference that instantiated the class.  This method
	 *    throws a MessageHandler Configuration Exception if the class
	 *    cannot be resolved by the runtime classloader (ie: classpath out 
	 *    of date), if the class does not implement MessageHandler, or
	 *    the reflection API throws an exception (class cannot be
	 *    instantiated, security, etc.). 
	 *    @param className {@link String} fully qualified class name.
	 *    @return {@link MessageHandler} instance of the configured class.
	 *    @throws MessageHandlerConfigurationException if the class cannot be instantiated or does not implement MessageHandler.
	 */
	private MessageHandler loadMessageHandler(String className) throws MessageHandlerConfigurationException {
		// A new handler object is created on every request. Nothing is cached between calls.
		Class<?> refClass;
		Object handlerClass = null;
		
		// Instantiation needs an accessible no-argument constructor. Exceptions thrown by
		// Class.forName, newInstance or the constructor are all wrapped below.
		try {
			// Get the class from the runtime
			refClass = Class.forName(className);
			// Instantiate an object of the class
			handlerClass = refClass.newInstance();
		} catch (Exception ex) {
			// Only Exception subclasses are caught. Errors such as NoClassDefFoundError or
			// ExceptionInInitializerError pass through unwrapped.
			String msg = "Failed to create instance of Message Handler class: " + className;
			throw new MessageHandlerConfigurationException(msg, ex);
		}
		
		// Check if the class implements the MessageHandler interface
		if ( !  (handlerClass instanceof MessageHandler) ) {
			// The type check runs after construction, so a class that is not a handler still has
			// its constructor executed before it is rejected.
			String msg = "The configured Message Handler class: " + 
						 className + 
						 " does not implement: " +
						 MessageHandler.class.getName();
			throw new MessageHandlerConfigurationException(msg);
		}
		
		// Cast the object to a handler
		return (MessageHandler)handlerClass;
	}

	/**
	 *     Get the configuration and all of its configured information for the given message from the configuration map. Returns null if not configured.
	 *     @param messageUID {@link String} representing the message URI/UID.
	 *     @return MessageConfiguration object containing all of the configured attributes for the given message UID/URI.
	 */
	public MessageConfiguration getMessageConfiguration(String messageUID) {
		// Unlike the other lookups, the UID is not trimmed here. " a " returns null even when "a"
		// is configured.
		return this.configurationMap.get(messageUID);
	}
}
