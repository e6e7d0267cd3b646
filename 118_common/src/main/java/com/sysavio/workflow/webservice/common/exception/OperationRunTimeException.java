/*
 * Unchecked exception that CommonProcessService throws when a command fails to launch, times out,
 * exits nonzero or cannot be read. Each constructor passes its message and cause straight to
 * RuntimeException.
 */
package com.sysavio.workflow.webservice.common.exception;

public class OperationRunTimeException extends RuntimeException {

    private static final long serialVersionUID = 3927791163615393544L;

    public OperationRunTimeException() {
        super();
    }

    public OperationRunTimeException(String message) {
        super(message);
    }

    public OperationRunTimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public OperationRunTimeException(Throwable cause) {
        super(cause);
    }
}
