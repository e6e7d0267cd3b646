package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

/**
 * Holds all the configured information that can be used for processing and
 * handling the message. This includes the name of the Java class (that
 * implements MessageHandler) that processes the message, and the synchronous
 * flag, which tells this application that the return messages are configured to
 * being sent to the sender of the message.
 */
public class MessageConfiguration {

    /** the unique id (UID) of the message being configured. */
    private String uid;
    /** the name of the Java class that implements MessageHandler. */
    private String handlerClassName;
    /**
     * indicates whether the sender of the message is expecting the response to be
     * delivered back (written to the messaging system).
     */
    private boolean isSynchronous = true;

    /**
     * Default constructor.
     */
    public MessageConfiguration() {
    }

    /**
     * Instantiates a new message configuration.
     * 
     * @param messageUID
     *            the unique identifier of the message
     */
    public MessageConfiguration(String messageUID) {
        this(messageUID, true);
    }

    /**
     * Instantiates a new message configuration.
     * 
     * @param messageUID
     *            the unique identifier of the message.
     * @param synchronous
     *            whether the result of a message handler should be returned to the
     *            sender.
     */
    public MessageConfiguration(String messageUID, boolean synchronous) {
        this.uid = messageUID;
        this.isSynchronous = synchronous;
    }

    /**
     * Gets the name of the Java class that implements the MessageHandler interface.
     * 
     * @return the Java class name - such a fully qualified class name.
     */
    public String getHandlerClassName() {
        return handlerClassName;
    }

    /**
     * Sets the name of the Java class that implements the MessageHandler
     * interface.
     * 
     * @param handlerClassName
     *            the handlerClassName to set
     */
    public void setHandlerClassName(String handlerClassName) {
        this.handlerClassName = handlerClassName;
    }

    /**
     * Checks if the sender of the message will be expecting a response to initiated
     * it.
     * 
     * @return true, if is the sender is expecting a response via the messaging
     *         infrastructure.
     */
    public boolean isSynchronous() {
        return isSynchronous;
    }

    /**
     * Sets the flag indicating whether or not the sender of the message will be
     * expecting a response to initiated it.
     * 
     * @param isSynchronous
     *            the specified synchronous flag to set (true or false).
     */
    public void setSynchronous(boolean isSynchronous) {
        this.isSynchronous = isSynchronous;
    }

    /**
     * Gets the unique idenitifer of the message being configured.
     * 
     * @return the unique identifier of the message.
     */
    public String getUid() {
        return uid;
    }

    /**
     * Sets the unique idenitifer of the message being configured.
     * 
     * @param uid
     *            the unique identifier of the message.
     */
    public void setUid(String uid) {
        this.uid = uid;
    }
}
