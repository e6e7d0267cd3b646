package com.sysavio.workflow.driver.service;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.driver.DriverException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Future;

import org.jbpm.graph.def.ProcessDefinition;

/**
 * A high-level service to create and control process execution.
 *
 */
public interface IProcessManagerService extends Service
{
    /**
     * Creates and returns new process (token) instance for the given process
     * definition. The returned process needs to be started explicitly.
     *
     * see {@link #start(CustomToken)}.
     *
     * @throws DriverException if the process could not be created
     * @return newly instantiated process token.
     */
    CustomToken create(ProcessDefinition def, Map<String, Object> args) throws DriverException;

    /**
     * Creates and returns new process (token) instance for the given process
     * definition with the given priority. The returned process needs to be started explicitly.
     *
     * see {@link #start(CustomToken)}.
     *
     * @throws DriverException if the process could not be created
     * @return newly instantiated process token.
     */
    CustomToken create(ProcessDefinition def, ProcessPriority priority, Map<String, Object> args) throws DriverException;

    /**
     * Starts a new process.
     *
     * @param token the token to start
     * @return a future task identifying the start
     * @throws DriverException if failed to start the process
     */
    Future<CustomToken> start(CustomToken token) throws DriverException;

    /**
     * Pauses specified process.
     *
     * @return executor future pointer for the pause
     */
    Future<CustomToken> pause(CustomToken token);

    /**
     * Pauses a collection of process.
     *
     * @return executor future pointers for the pauses
     */
    Collection<Future<CustomToken>> pause(Collection<CustomToken> tokens);

    /**
     * Resumes process execution.
     *
     * @param token to be resumed
     * @return pointer to the resume task
     * @throws DriverException if failed to resume the process
     */
    Future<CustomToken> resume(CustomToken token) throws DriverException;

    /**
     * Restarts the process with the given id.
     *
     * @param id of the process
     * @return executor future pointer for the restart
     */
    Future<CustomToken> restart(Serializable id) throws DriverException;

    /**
     * Dequeues the specified process.
     *
     * @return executor future pointer for the dequeue
     */
    Future<CustomToken> dequeue(CustomToken token);

    /**
     * Cancels specified process.
     *
     * @param token to be cancelled
     * @return executor future pointer for the cancellation
     */
    Future<CustomToken> cancel(CustomToken token);

    /**
     * Cancels a collection of process.
     *
     * @return executor future pointers for the cancellations
     */
    Collection<Future<CustomToken>> cancel(Collection<CustomToken> tokens);

    /**
     * Removes the specified process.
     *
     * @param process instance
     * @return a future task identifying the deletion
     */
    Future<CustomToken> delete(final WorkflowProcess process) throws DriverException;

    /**
     * Pauses process execution as a whole.
     */
    Future<Void> pause() throws DriverException;

    /**
     * Resumes process execution as a whole.
     */
    Future<Void> resume() throws DriverException;

    /**
     * Set priority for the process.
     *
     * @param process
     * @param priority
     */
    void setPriority(WorkflowProcess process, ProcessPriority priority);
}
