package com.sysavio.neptune.usermgmt.service;

/**
 * Thrown when a user cannot be synchronized with the external user directory.
 */
public class UserSynchronizationException extends Exception {

    private static final long serialVersionUID = 5140983316574213906L;

    public UserSynchronizationException(String message) {
        super(message);
    }

    public UserSynchronizationException(String message, Throwable cause) {
        super(message, cause);
    }
}
