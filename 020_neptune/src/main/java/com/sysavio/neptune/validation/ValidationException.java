package com.sysavio.neptune.validation;

/**
 * Thrown when the details of a user or a role are not valid.
 */
public class ValidationException extends Exception {

    private static final long serialVersionUID = -6061234583514862307L;

    public ValidationException() {
        super();
    }

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ValidationException(Throwable cause) {
        super(cause);
    }
}
