package com.sysavio.workflow.resourcemanager;

/**
 * This exception is thrown when the ResourceManagement Service is not
 * in a ready state to process the incoming request.
 *
 */
public class ResourceManagementNotReadyException extends
		ResourceManagementException {

    private static final long serialVersionUID = 5072861663107993937L;

    /**
     * Default constructor
     */
    public ResourceManagementNotReadyException() {
    }

    /**
     * Constructor taking a message
     * @param message   The exception message
     */
    public ResourceManagementNotReadyException(final String message) {
        // Messages from this exception also get the error-code prefix from the base class's
        // getMessage.
        super( message );
    }
    
    
    /**
     * Constructor taking a Throwable
     * @param cause The cause Throwable
     */
    public ResourceManagementNotReadyException(final Throwable cause) {
        // With only a cause, the message becomes cause.toString(), plus any error-code prefix.
        super(cause);
    }
    
    /**
     * Constructor taking a message and a Throwable
     * @param message   The exception message
     * @param cause     The cause Throwable
     */
    public ResourceManagementNotReadyException(final String message, final  Throwable cause) {
        super(message, cause);
    }
}
