/*
 * Checked exception for an invalid task instance; each constructor hands its message and cause
 * straight to Exception.
 */
package com.sysavio.workflow.web.entities;

public class InvalidTaskInstanceException extends Exception {

    private static final long serialVersionUID = -1632899928493216539L;

    public InvalidTaskInstanceException() {
        super();
    }

    public InvalidTaskInstanceException(String message) {
        super(message);
    }

    public InvalidTaskInstanceException(Throwable cause) {
        super(cause);
    }

    public InvalidTaskInstanceException(String message, Throwable cause) {
        super(message, cause);
    }
}
