package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

/**
 * Thrown when there is a problem reading in or parsing the Message Handler
 * Configuration (or schema).
 */
public class MessageHandlerConfigurationException extends Exception {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -2426886815530225477L;

    /**
     * Instantiates a new message handler configuration exception.
     */
    public MessageHandlerConfigurationException() {
    }

    /**
     * Instantiates a new message handler configuration exception.
     * 
     * @param message
     *            the message describing the exception.
     */
    public MessageHandlerConfigurationException(String message) {
        super(message);
    }

    /**
     * Instantiates a new message handler configuration exception.
     * 
     * @param message
     *            the message describing the exception.
     * @param cause
     *            the cause of the exception.
     */
    public MessageHandlerConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Instantiates a new message handler configuration exception.
     * 
     * @param cause
     *            the cause of the exception.
     */
    public MessageHandlerConfigurationException(Throwable cause) {
        super(cause);
    }

}
