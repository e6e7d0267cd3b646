package com.sysavio.workflow.messageprocessor.templateselector;

/**
 * Describes problems encountered during class load. 
 */
public class TemplateSelectorClassLoadException extends
        TemplateSelectionException {

    /**
     * A fixed serial version keeps serialized instances readable while the fields stay compatible.
     */
    private static final long serialVersionUID = -4192409537289137861L;

    /**
     * Constructs a new <code>TemplateSelectorClassLoadException</code> exception with 
     * <code>null</code> as its detail message.
     */
    public TemplateSelectorClassLoadException() {
        super();
    }


    /**
     * Constructs a new <code>TemplateSelectorClassLoadException</code> exception with the 
     * specified detail message.  The cause is not initialized, and may 
     * subsequently be initialized by a call to {@link #initCause}.
     * 
     * param message The detail message saved for later retrieval by the 
     *                {@link #getMessage} method.
     */
    public TemplateSelectorClassLoadException(String message) {
        super(message);
    }


    /**
     * Constructs a new <code>TemplateSelectorClassLoadException</code> exception with the 
     * specified detail message and cause.
     */
    public TemplateSelectorClassLoadException(String message, Throwable cause) {
        // Because this extends TemplateSelectionException, callers that catch the broader type
        // also receive load failures.
        super(message, cause);
    }


    /**
     * Constructs a new <code>TemplateSelectorClassLoadException</code> exception with the 
     * specified cause.
     */
    public TemplateSelectorClassLoadException(Throwable cause) {
        super(cause);
    }

}
