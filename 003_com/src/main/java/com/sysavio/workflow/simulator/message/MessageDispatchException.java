package com.sysavio.workflow.simulator.message;

/**
 * Thrown when a message request cannot be built, sent or its response read.
 */
public class MessageDispatchException extends Exception {

    private static final long serialVersionUID = 1L;

    public MessageDispatchException(String message, Throwable cause) {
        super(message, cause);
    }
}
