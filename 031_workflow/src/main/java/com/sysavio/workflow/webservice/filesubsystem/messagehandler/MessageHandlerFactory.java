package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import java.util.Map;

/**
 * Factory used to create message handler instances based on the UID of the
 * message that is being processed.
 */
public class MessageHandlerFactory {

    /** the instance of the factory. */
    private static MessageHandlerFactory instance = null;

    /** the map of configurations corresponding to messages. */
    private Map<String, MessageConfiguration> configurationMap = null;

    /**
     * Gets the single instance of MessageHandlerFactory.
     * 
     * @return single instance of MessageHandlerFactory
     * @throws MessageHandlerConfigurationException
     *             the message handler configuration exception
     */
    public static synchronized MessageHandlerFactory getInstance() throws MessageHandlerConfigurationException {
        if (instance == null) {
            instance = new MessageHandlerFactory();
        }
        return instance;
    }

    /**
     * Instantiates a new message handler factory.
     * 
     * @throws MessageHandlerConfigurationException
     *             the message handler configuration exception.
     */
    private MessageHandlerFactory() throws MessageHandlerConfigurationException {
        this.configurationMap = MessageHandlerConfigReader.readConfiguration();
    }

    /**
     * Gets the configured message handler to use to process the message with the
     * specified UID. This method uses the factory pattern to create an instance of
     * the configured MessageHandler using the UID of the message to locate the
     * correct configuration.
     * 
     * @param messageUID
     *            the UID of the message that is to be processed.
     * @return the configured message handler.
     * @throws MessageHandlerConfigurationException
     *             thrown if the message is not configured, or if the configured
     *             handler cannot be loaded.
     */
    public MessageHandler getMessageHandler(String messageUID) throws MessageHandlerConfigurationException {
        if (messageUID != null) {
            messageUID = messageUID.trim();
        }
        MessageConfiguration config = configurationMap.get(messageUID);

        String className = (config != null) ? config.getHandlerClassName() : null;

        if (className == null) {
            String msg = "The Message UID: " + messageUID + " does not have a Message Handler configured for it.";
            throw new MessageHandlerConfigurationException(msg);
        }
        return loadMessageHandler(className);
    }

    /**
     * Checks if the configuration for the message mapped to the supplied UID
     * indicates that the sender of the message is expecting a response to initiated
     * it.
     * 
     * @param messageUID
     *            the UID of the message being processed.
     * @return true, if is the sender is expecting a response via the messaging
     *         infrastructure.
     * @throws MessageHandlerConfigurationException
     *             thrown if the UID of the message is not configured.
     */
    public boolean isMessageSynchronous(String messageUID) throws MessageHandlerConfigurationException {
        if (messageUID != null) {
            messageUID = messageUID.trim();
        }
        MessageConfiguration config = configurationMap.get(messageUID);

        if (config == null) {
            String msg = "The Message UID: " + messageUID + " is not configured and cannot be handled.";
            throw new MessageHandlerConfigurationException(msg);
        }
        return config.isSynchronous();
    }

    /**
     * Loads the message handler configured for the received message. The handler is
     * create through reflection. The configured message handler class (specified by
     * className) needs to exist and implement the {@link MessageHandler} interface.
     * 
     * @param className
     *            the fully qualified class name of the handler to load and return.
     * @return the message handler instance loaded for processing the received
     *         message.
     * @throws MessageHandlerConfigurationException
     *             the message handler configuration exception.
     */
    private MessageHandler loadMessageHandler(String className) throws MessageHandlerConfigurationException {
        Object handlerClass = null;
        try {
            Class refClass = Class.forName(className);
            handlerClass = refClass.newInstance();
        } catch (Exception ex) {
            String msg = "Failed to create instance of Message Handler class: " + className;
            throw new MessageHandlerConfigurationException(msg, ex);
        }

        // check to make sure the handler is configured correctly:
        if (!(handlerClass instanceof MessageHandler)) {
            String msg = "The configured Message Handler class: " + className + " does not implement: "
                    + MessageHandler.class.getName();
            throw new MessageHandlerConfigurationException(msg);
        }
        return (MessageHandler) handlerClass;
    }

}
