package com.sysavio.workflow.driver.service;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.Service;

import java.io.Serializable;

/**
 * Database persistence manager interface.
 *
 */
public interface IPersistenceService extends Service
{
    /**
     * Finds a persistent instance with the given identifier.
     *
     * @param id the id of the entity to lookup
     * @return the entity
     */
    WorkflowProcess get(Serializable id);

    /**
     * Stores the specified entity in the persistance store.
     *
     * @param process to persist
     * @return the identifier of persisted process
     */
    Serializable create(WorkflowProcess process);

    /**
     * Performs the `saveOrUpdate` operation on the specified entity to store
     * the entity in the persistance store.
     *
     * @param process to save
     */
    void save(WorkflowProcess process);

    /**
     * Finds a persistent token instance with the given identifier.
     *
     * @param id the id of the entity to lookup
     * @return the token
     */
    CustomToken getToken(Serializable id);

    /**
     * Saves the specified token.
     *
     * @param token to save
     */
    void save(CustomToken token);
}
