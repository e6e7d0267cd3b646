package com.sysavio.workflow.webservice.common.exception;

/**
 * Unchecked exception that CommonProcessService throws when a command completed but did not
 * write the output file that its arguments name.
 */
public class FileNotGenerateException extends OperationRunTimeException {

    private static final long serialVersionUID = -1318262472046912361L;

    public FileNotGenerateException(String message) {
        super(message);
    }

    public FileNotGenerateException(String message, Throwable cause) {
        super(message, cause);
    }
}
