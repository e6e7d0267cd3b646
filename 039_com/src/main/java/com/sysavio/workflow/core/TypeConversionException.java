package com.sysavio.workflow.core;

/**
 * Thrown when a value cannot be converted to the Java type of a Datatype.
 */
public class TypeConversionException extends Exception {

    private static final long serialVersionUID = -4410432383622817530L;

    public TypeConversionException(String message) {
        super(message);
    }

    public TypeConversionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message followed by the messages of its causes, so that a user sees why the value was
     * rejected and not only which value.
     */
    public String getCombinedMessage() {
        StringBuilder combined = new StringBuilder(String.valueOf(getMessage()));
        for (Throwable cause = getCause(); cause != null && cause != cause.getCause(); cause = cause.getCause()) {
            if (cause.getMessage() != null) {
                combined.append(": ").append(cause.getMessage());
            }
        }
        return combined.toString();
    }
}
