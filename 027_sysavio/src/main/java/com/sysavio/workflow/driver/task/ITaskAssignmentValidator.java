package com.sysavio.workflow.driver.task;

import com.sysavio.workflow.core.CustomToken;

import java.util.Collection;

/**
 * A check, contributed by a plugin to the "taskAssignmentValidator" extension point of the UI
 * plugin, that a user may be given or may give the tasks of the tokens.
 */
public interface ITaskAssignmentValidator {

    /**
     * @throws TaskAssignmentValidationException when the user may not be assigned the tasks
     */
    void validateTaskAssignee(String userName, Collection<CustomToken> tokens) throws TaskAssignmentValidationException;

    /**
     * @throws TaskAssignmentValidationException when the user may not assign the tasks
     */
    void validateTaskAssigner(String userName, Collection<CustomToken> tokens) throws TaskAssignmentValidationException;
}
