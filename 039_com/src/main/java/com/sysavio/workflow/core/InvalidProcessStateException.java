/*
 * An IllegalStateException subtype, so unchecked, that callers can catch apart from other state
 * errors; each constructor passes its message and cause straight to the superclass.
 */
package com.sysavio.workflow.core;

public class InvalidProcessStateException extends IllegalStateException {

    private static final long serialVersionUID = 7336308366333809082L;

    public InvalidProcessStateException() {
    }

    public InvalidProcessStateException(String message) {
        super(message);
    }

    public InvalidProcessStateException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidProcessStateException(Throwable cause) {
        super(cause);
    }

}
