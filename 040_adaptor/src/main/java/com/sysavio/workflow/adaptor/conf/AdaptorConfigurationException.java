package com.sysavio.workflow.adaptor.conf;

/**
 * The Class AdaptorConfigurationException.
 */
public class AdaptorConfigurationException extends RuntimeException {

    /**
     * Fixed serial version keeps serialized instances compatible; change it only with a deliberate
     * change of form.
     */
    private static final long serialVersionUID = 3736143232456869709L;

    /**
     * Instantiates a new adaptor configuration exception.
     */
    public AdaptorConfigurationException() {
    }

    /**
     * Instantiates a new adaptor configuration exception.
     *
     * @param message the message
     */
    public AdaptorConfigurationException(final String message) {
        // Unchecked, so unlike the AdaptorException declared on init it can propagate without a
        // throws clause.
        super(message);
    }

    /**
     * Instantiates a new adaptor configuration exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public AdaptorConfigurationException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Instantiates a new adaptor configuration exception.
     *
     * @param cause the cause
     */
    public AdaptorConfigurationException(final Throwable cause) {
        super(cause);
    }

}
