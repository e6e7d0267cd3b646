package com.sysavio.workflow.adaptor.rest;

/**
 * The request of a REST extension call is malformed, such as a body that is not a JSON object;
 * the REST resource answers it with 400.
 */
public class BadRequestException extends RestException {

    private static final long serialVersionUID = 1L;

    public BadRequestException(String message) {
        super(message);
    }

    public BadRequestException(Throwable cause) {
        super(cause);
    }
}
