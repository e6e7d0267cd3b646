package com.sysavio.workflow.driver.task;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.service.Service;

import java.util.Collection;

/**
 * Service that runs every task assignment validator on an assignment of tasks.
 */
public interface ITaskAssignmentValidationService extends Service {

    void validateTaskAssignee(String userName, Collection<CustomToken> tokens) throws TaskAssignmentValidationException;

    void validateTaskAssigner(String userName, Collection<CustomToken> tokens) throws TaskAssignmentValidationException;
}
