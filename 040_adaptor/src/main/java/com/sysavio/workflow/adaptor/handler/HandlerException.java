package com.sysavio.workflow.adaptor.handler;

import com.sysavio.workflow.adaptor.AdaptorException;

/**
 * Thrown when a handler cannot transform a message before or after it is dispatched.
 */
public class HandlerException extends AdaptorException {

    private static final long serialVersionUID = -2758004925347105121L;

    public HandlerException(final String message) {
        super(message);
    }

    public HandlerException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public HandlerException(final Throwable cause) {
        super(cause);
    }
}
