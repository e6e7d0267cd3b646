package com.sysavio.workflow.adaptor.rest;

/**
 * Failure of an API processor while handling a REST extension call, such as a message that
 * could not be published.
 */
public class RestException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RestException(String message) {
        super(message);
    }

    public RestException(Throwable cause) {
        super(cause);
    }
}
