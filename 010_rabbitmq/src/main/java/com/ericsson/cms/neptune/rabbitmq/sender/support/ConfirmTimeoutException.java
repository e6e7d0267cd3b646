package com.ericsson.cms.neptune.rabbitmq.sender.support;

/**
 * Thrown when the broker neither acknowledges nor refuses a published message within the wait for
 * confirm.
 */
public class ConfirmTimeoutException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfirmTimeoutException(String message) {
        super(message);
    }

    public ConfirmTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
