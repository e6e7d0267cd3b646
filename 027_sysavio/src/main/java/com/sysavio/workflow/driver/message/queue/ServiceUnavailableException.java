package com.sysavio.workflow.driver.message.queue;

/**
 * Exception throws if a service used in driver is unavailable
 * 
 */
public class ServiceUnavailableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it passes through methods that do not declare it.
     */
    public ServiceUnavailableException(String message, Exception e){
        super(message, e);
    }

}
