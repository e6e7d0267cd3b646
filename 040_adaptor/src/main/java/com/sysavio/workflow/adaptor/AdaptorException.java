package com.sysavio.workflow.adaptor;

/**
 * Thrown when an adaptor cannot transmit a message or cannot be set up.
 */
public class AdaptorException extends Exception {

    private static final long serialVersionUID = -4463186307718937261L;

    public AdaptorException(final String message) {
        super(message);
    }

    public AdaptorException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public AdaptorException(final Throwable cause) {
        super(cause);
    }
}
