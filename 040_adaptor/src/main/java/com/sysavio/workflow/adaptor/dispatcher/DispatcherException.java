package com.sysavio.workflow.adaptor.dispatcher;

import com.sysavio.workflow.adaptor.AdaptorException;

/**
 * Thrown when a dispatcher cannot send a message to its destination or read the reply.
 */
public class DispatcherException extends AdaptorException {

    private static final long serialVersionUID = 6220378415893614573L;

    public DispatcherException(final String message) {
        super(message);
    }

    public DispatcherException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public DispatcherException(final Throwable cause) {
        super(cause);
    }
}
