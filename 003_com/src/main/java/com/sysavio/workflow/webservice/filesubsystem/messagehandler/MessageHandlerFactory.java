package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import java.util.Map;

/**
 * Factory for creating handler objects for different message UID's. The factory is
 * configured using {@link MessageConfiguration} objects which are read from an
 * XML configuration file.
 * <p>
 * Message handlers are picked depending on the message UID that is being sent. Whether
 * a message is processed synchronously is also taken from its configuration.
 */
public class MessageHandlerFactory {
  /*
   * Singleton instance of the manager. Returned for all subsequest getInstance calls.
   */
  private static MessageHandlerFactory instance = null;
  
  /*
   * The configuration map for all message handler classes.
   */
  private Map<String, MessageConfiguration> configurationMap = null;
  
  /**
   * Get the singleton instance of the message handler factory. If the factory has not
   * yet been created, it is created. Otherwise the current instance is returned.
   * 
   * @return the singleton instance of the factory.
   * @throws MessageHandlerConfigurationException if failed to create the factory if
   * this is the first call to get the factory instance.
   */
  public static synchronized MessageHandlerFactory getInstance()
  throws MessageHandlerConfigurationException {
    if(instance == null) {
      instance = new MessageHandlerFactory();
    }
    return instance;
  }
  
  /*
   * Hidden constructor that initializes the configuration map.
   */
  private MessageHandlerFactory() throws MessageHandlerConfigurationException {
    configurationMap = MessageHandlerConfigReader.readConfiguration();
  }
  
  /**
   * Get the message handler corresponding to a message with the given message UID.
   * 
   * @param messageUID the UID of the message that is being handled.
   * @return the message handler that was configured to handle the message.
   * @throws MessageHandlerConfigurationException if no handler can be found.
   */
  public MessageHandler getMessageHandler(String messageUID)
  throws MessageHandlerConfigurationException {
    if(messageUID != null) {
      messageUID = messageUID.trim();
    }
    
    MessageConfiguration config = configurationMap.get(messageUID);
    String className = (config != null ? config.getHandlerClassName() : null);
    if(className != null) {
      return loadMessageHandler(className);
    }
    String msg = "The Message UID: " + messageUID + " does not have a Message Handler " +
        "configured for it.";
    throw new MessageHandlerConfigurationException(msg);
    
  }
  
  /**
   * Determine if what the sync mode of processing is configured for to handle the given
   * message uid. If the message has no configuration specified, an exception is thrown.
   * 
   * @param messageUID the UID of the message that is being handled.
   * @return true if the message is processed synchronously (responds with ACK or NACK),
   * false if the message is processed asynchronously (responds with a later notification
   * when the request has completed).
   * @throws MessageHandlerConfigurationException if no handler can be found to read the
   * synchronous/asynchronous state from.
   */
  public boolean isMessageSynchronous(String messageUID)
  throws MessageHandlerConfigurationException {
    if(messageUID != null) {
      messageUID = messageUID.trim();
    }
    MessageConfiguration config = configurationMap.get(messageUID);
    if(config == null) {
      String msg = "The Message UID: " + messageUID + " is not configured and " +
          "cannot be handled.";
      throw new MessageHandlerConfigurationException(msg);
    }
    return config.isSynchronous();
  }
  
  /**
   * Load the message handler from the given class name. Class should be a fully qualified
   * class name for the {@link MessageHandler} class. Will throw an exception if failed to
   * load the class.
   */
  private MessageHandler loadMessageHandler(String className) throws MessageHandlerConfigurationException {
    Object handlerObject = null;
    
    try {
      Class handlerType = Class.forName(className);
      handlerObject = handlerType.newInstance();
    } catch(Exception ex) {
      String msg = "Failed to create instance of Message Handler class: " +
          className;
      throw new MessageHandlerConfigurationException(msg, ex);
    }
    
    if(!(handlerObject instanceof MessageHandler)) {
      String msg = "The configured Message Handler class: " + className +
          " does not implement: " + MessageHandler.class.getName();
      throw new MessageHandlerConfigurationException(msg);
    }
    return (MessageHandler)handlerObject;
  }
 
}
