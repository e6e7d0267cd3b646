package com.sysavio.workflow.adaptor;

/**
 * The Class AdaptorRuntimeException.
 */
public class AdaptorRuntimeException extends RuntimeException {

    /**
     * Fixed serial version keeps serialized instances compatible; change it only when the
     * serialized form changes on purpose.
     */
    private static final long serialVersionUID = 3828243723585036203L;

    /**
     * Instantiates a new adaptor runtime exception.
     */
    public AdaptorRuntimeException() {
    }

    /**
     * Instantiates a new adaptor runtime exception.
     * 
     * @param message the message
     */
    public AdaptorRuntimeException(final String message) {
        // Unchecked, so constructors such as the adaptor request's can throw it without a throws
        // clause.
        super(message);
    }

    /**
     * Instantiates a new adaptor runtime exception.
     * 
     * @param message the message
     * @param cause the cause
     */
    public AdaptorRuntimeException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Instantiates a new adaptor runtime exception.
     * 
     * @param cause the cause
     */
    public AdaptorRuntimeException(final Throwable cause) {
        super(cause);
    }

}
