/*
 * Declares a service contract for storing and loading workflow processes and custom tokens by
 * serializable id, with a batch lookup and a create call that returns the new id.
 */
package com.sysavio.workflow.core;

import com.sysavio.workflow.core.service.Service;

import java.io.Serializable;
import java.util.List;

public interface IPersistenceService extends Service {
    void save(CustomToken customToken);

    void save(WorkflowProcess workflowProcess);

    void persist(WorkflowProcess workflowProcess);

    CustomToken getToken(Serializable id);

    WorkflowProcess get(Serializable id);

    List<WorkflowProcess> getAll(List<Serializable> ids);

    Serializable create(WorkflowProcess workflowProcess);
}
