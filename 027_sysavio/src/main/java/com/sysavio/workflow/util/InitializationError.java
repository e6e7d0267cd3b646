package com.sysavio.workflow.util;

/**
 * Thrown when the workflow application cannot be initialized at start, so that the start stops
 * instead of running without what failed.
 */
public class InitializationError extends Error {

    private static final long serialVersionUID = 2209841187705368462L;

    public InitializationError(String message, Throwable cause) {
        super(message, cause);
    }
}
