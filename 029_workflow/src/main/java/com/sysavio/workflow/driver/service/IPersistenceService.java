/*
 * Contract for storing and loading workflow processes and their tokens. It offers single and batch
 * saves, creation that returns the new process's identifier, and lookups by one identifier or by a
 * list of them.
 */
package com.sysavio.workflow.driver.service;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.Service;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public interface IPersistenceService extends Service
{

    void persist(WorkflowProcess process);

    void batchSave(Collection<WorkflowProcess> process);
    
    void save(WorkflowProcess process);
    
    WorkflowProcess get(Serializable oid);

    /**
     * Returns the identifier under which the new process was stored.
     */
    Serializable create(WorkflowProcess process);
    
    List<WorkflowProcess> getAll(List<Serializable> oids);

    /**
     * Saves the token
     * 
     * @param token
     *            CustomToken object to save
     */
    public void save(CustomToken token);

    /**
     * The token is found by its process's identifier rather than by an identifier of its own.
     */
    CustomToken getToken(Serializable processId);
}
