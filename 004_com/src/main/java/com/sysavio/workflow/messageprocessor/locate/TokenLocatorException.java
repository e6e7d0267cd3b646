package com.sysavio.workflow.messageprocessor.locate;

/**
 * Generic exception thrown when token not found.  
 */
public class TokenLocatorException extends Exception {


    /**
     * A fixed serial version keeps serialized instances readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 5711725749651130012L;
    
    /**
     * Constructs a new <code>TokenLocatorException</code> exception with 
     * <code>null</code> as its detail message.
     */
    public TokenLocatorException() {
        super();
    }


    /**
     * Constructs a new <code>TokenLocatorException</code> exception with the 
     * specified detail message.  The cause is not initialized, and may 
     * subsequently be initialized by a call to {@link #initCause}.
     * 
     * param message The detail message saved for later retrieval by the 
     *                {@link #getMessage} method.
     */
    public TokenLocatorException(String message) {
        super(message);
    }


    /**
     * Constructs a new <code>TokenLocatorException</code> exception with the 
     * specified detail message and cause.
     */
    public TokenLocatorException(String message, Throwable cause) {
        // CompositeKeyMatcher uses this form to wrap parse failures, so the original error stays
        // reachable through getCause.
        super(message, cause);
    }


    /**
     * Constructs a new <code>TokenLocatorException</code> exception with the 
     * specified cause.
     */
    public TokenLocatorException(Throwable cause) {
        super(cause);
    }
}
