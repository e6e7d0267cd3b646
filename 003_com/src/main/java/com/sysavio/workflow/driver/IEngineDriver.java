package com.sysavio.workflow.driver;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.driver.service.ICacheService;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.driver.service.ITimerService;
import com.sysavio.workflow.driver.service.ITokenSearchService;

import java.io.Serializable;

/**
 * Main driver interface of the workflow engine.
 * <p>
 * This is the main interface that maintains workflow
 * processes.
 *
 * @see IProcessManagerService
 * @see IProcessSearchService
 */
public interface IEngineDriver
    extends
        IEngineDriverLifecycle,
        Service
{
    /**
     * Returns the template loader.
     *
     * @return The loader
     */
    ITemplateLoaderService getTemplateLoaderService();

    /**
     * Returns the process with the given ID, from the cache if present,
     * otherwise from the database.
     *
     * @param id Workflow ID
     * @return The process, if one exists
     */
    WorkflowProcess get(Serializable id);

    /**
     * Returns the token with the given ID, from a cached process if present,
     * otherwise from the database.
     *
     * @param id Token ID
     * @return The token, if one exists
     */
    CustomToken getToken(Serializable id);

    /**
     * An instance of {@link IProcessManagerService processManagerService} must be
     * returned.
     *
     * @return The process manager instance
     */
    IProcessManagerService getProcessManagerService();

    /**
     * Saves a workflow process.
     *
     * @param process The process
     * @return Persisted process
     */
    WorkflowProcess save(WorkflowProcess process);

    /**
     * Process query interface. See {@link IProcessSearchService} for more.
     *
     * @return The implementation of the interface
     */
    IProcessSearchService getSearchService();

    /**
     * Token query interface. See {@link ITokenSearchService} for more.
     *
     * @return The implementation of the interface
     */
    ITokenSearchService getTokenSearchService();

    /**
     * Returns cache
     * @return cache object
     */
    ICacheService<WorkflowProcess> getCache();

    /**
     * Strategy for time estimates and percent complete. EngineDriver returns the shared
     * DefaultProgressTrackingStrategy, the same one its event handling updates.
     */
    IProgressTrackingStrategy getProgressTrackingStrategy();
    /**
     * Timer service whose timers for a token are deleted when the driver handles PAUSED, CANCELLED
     * or FAILED for that token.
     */
    ITimerService getTimerService();
}
