package com.sysavio.workflow.message.util;

/**
 * Thrown when a workflow message cannot be converted to or from its WPCL XML form.
 */
public class MarshalException extends Exception {

    private static final long serialVersionUID = -8790526611262617093L;

    public MarshalException(final String message) {
        super(message);
    }

    public MarshalException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public MarshalException(final Throwable cause) {
        super(cause);
    }
}
