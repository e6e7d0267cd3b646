package com.sysavio.workflow.message.util;

/**
 * Thrown when a document or message does not conform to the WPCL schema.
 */
public class WPCLValidationException extends Exception {

    private static final long serialVersionUID = 4195770385215034661L;

    public WPCLValidationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
