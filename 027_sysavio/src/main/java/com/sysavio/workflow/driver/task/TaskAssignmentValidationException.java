package com.sysavio.workflow.driver.task;

/**
 * Thrown by a task assignment validator that refuses an assignment.
 */
public class TaskAssignmentValidationException extends Exception {

    private static final long serialVersionUID = 5102671932204553187L;

    public TaskAssignmentValidationException(String message) {
        super(message);
    }

    public TaskAssignmentValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
