package com.sysavio.workflow.web.neptune.exception;

/**
 * Thrown when a request to the Neptune services fails.
 */
public class NeptuneException extends RuntimeException {

    private static final long serialVersionUID = -3325187623051925147L;

    public NeptuneException(String message) {
        super(message);
    }

    public NeptuneException(String message, Throwable cause) {
        super(message, cause);
    }
}
