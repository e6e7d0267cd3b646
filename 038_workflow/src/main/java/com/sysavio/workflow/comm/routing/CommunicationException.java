package com.sysavio.workflow.comm.routing;

/**
 * Thrown when a message cannot be routed into the workflow engine or to an adaptor.
 */
public class CommunicationException extends Exception {

    private static final long serialVersionUID = 1693558421850272216L;

    public CommunicationException(final String message) {
        super(message);
    }

    public CommunicationException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public CommunicationException(final Throwable cause) {
        super(cause);
    }
}
