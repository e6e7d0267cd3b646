package com.sysavio.workflow.webservice.common.process;

/**
 * Checked exception that ProcessExecutor throws when a command is invalid, cannot be started
 * or does not complete within its timeout.
 */
public class ProcessExecutionException extends Exception {

    private static final long serialVersionUID = -7462107935108713517L;

    public ProcessExecutionException(String message) {
        super(message);
    }

    public ProcessExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
