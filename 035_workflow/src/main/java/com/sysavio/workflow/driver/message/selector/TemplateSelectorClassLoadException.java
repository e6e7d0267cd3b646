package com.sysavio.workflow.driver.message.selector;

import com.sysavio.workflow.messageprocessor.templateselector.TemplateSelectionException;

/**
 * Exception thrown when an error occurs while loading the client provided template selector implementation.
 */
public class TemplateSelectorClassLoadException extends TemplateSelectionException {
    /** The constant <code>serialVersionUID</code> is used for serializing/deserializing objects */
    private static final long serialVersionUID = -4192409537289137861L;

    /**
     * Instantiates a new template selector class load exception.
     */
    public TemplateSelectorClassLoadException() {
    }

    /**
     * Instantiates a new template selector class load exception.
     *
     * @param message the message
     */
    public TemplateSelectorClassLoadException(String message) {
        // Callers that catch TemplateSelectionException also catch this, because it is a subtype.
        super(message);
    }

    /**
     * Instantiates a new template selector class load exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public TemplateSelectorClassLoadException(String message, Throwable cause) {
       // The factory uses this form to wrap any loading or instantiation failure, keeping the
       // original exception as the cause.
       super(message, cause);
    }

    /**
     * Instantiates a new template selector class load exception.
     *
     * @param cause the cause
     */
    public TemplateSelectorClassLoadException(Throwable cause) {
        super(cause);
    }
}
