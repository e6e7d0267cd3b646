/*
 * Adapts the process persistence service to the IWorkOrderLoader interface and turns lookup
 * failures into absent results. When the service throws, get returns null and getAll returns an
 * empty list, and the exception is logged only at debug level. idExists passes the call through
 * without catching anything. start and stop do nothing.
 */
package com.sysavio.workflow.driver.internal;

import com.sysavio.workflow.core.WorkflowProcess;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class WorkOrderLoader implements IWorkOrderLoader {
    /**
     * The logger is created for ProcessPersistenceService, so these debug messages appear under
     * that class's logger category.
     */
    private static final Logger LOGGER = Logger.getLogger(
			ProcessPersistenceService.class);
    private ProcessPersistenceService processPersistenceService;

    public WorkOrderLoader(ProcessPersistenceService processPersistenceService) {
        this.processPersistenceService = processPersistenceService;
    }

    @Override
    public WorkflowProcess get(Serializable id) {
        WorkflowProcess wo = null;
        try {
            wo = processPersistenceService.get(id);
        }
        catch (Exception e){
            LOGGER.debug("Cannot fetch WorkflowProcess object from database and cache: ", e);
        }
        return wo;
    }

    @Override
    public List<WorkflowProcess> getAll(List<Serializable> ids) {
        List<WorkflowProcess> processes = null;
        try {
            processes = processPersistenceService.getAll(ids);
        }
        catch (Exception e){
            LOGGER.debug("Cannot fetch WorkflowProcess object from database and cache: ", e);
        }
        // A null result from the service is also mapped to an empty list, so callers never receive
        // null from getAll.
        return processes == null ? Collections.<WorkflowProcess>emptyList() : processes;
    }

    @Override
    public boolean idExists(Serializable id) {
        // The id is cast to Long, so any other Serializable type throws ClassCastException here.
        return processPersistenceService.idExists((Long) id);
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public String getServiceName() {
        return "WorkOrderLoaderService";
    }
}
