package com.sysavio.workflow.resourcemanager.util;

/**
 * The StrategyClassLoadException class is thrown by the StrategyClassLoader when a strategy class fails to load.
 */
public class StrategyClassLoadException extends Exception {

    /**
     * The serial version UID of this class
     */
    private static final long serialVersionUID = 6510169876889424539L;

    /**
     * Initializes a new instance of the StrategyClassLoadException.
     */
    public StrategyClassLoadException() {
        super();
    }

    /**
     * Initializes a new instance of the StrategyClassLoadException class. 
     * @param message - A String that describes the error. 
     */
    public StrategyClassLoadException(String message) {
        // Used for a loaded class of the wrong type, where there is no underlying exception.
        super(message);
    }

    /**
     * Initializes a new instance of the StrategyClassLoadException class. 
     * @param message - A String that describes the error. 
     * @param cause - The cause (which is saved for later retrieval by the getCause() method). (A null 
     * value is permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public StrategyClassLoadException(String message, Throwable cause) {
        // Used by StrategyClassLoader to keep the reflection failure available through getCause().
        super(message, cause);
    }

    /**
     * Initializes a new instance of the StrategyClassLoadException class. 
     * @param cause - The cause (which is saved for later retrieval by the getCause() method). (A null 
     * value is permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public StrategyClassLoadException(Throwable cause) {
        // The message is left to the Throwable(Throwable) constructor, which derives it from the
        // cause.
        super(cause);
    }
}
