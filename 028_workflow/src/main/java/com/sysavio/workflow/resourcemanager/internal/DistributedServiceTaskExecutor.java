package com.sysavio.workflow.resourcemanager.internal;

import com.ericsson.cms.neptune.cluster.service.IDistributedSchedulerService;
import com.sysavio.workflow.resourcemanager.DataOperationException;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Distributed task executor. Used to run tasks on resource management service. A task is 
 * executed using the distributed scheduler service.
 */
public class DistributedServiceTaskExecutor extends ResourceManagementService 
    implements IDistributedServiceTaskExecutor 
{
    private static Logger logger= org.apache.log4j.Logger.getLogger(DistributedServiceTaskExecutor.class);

    /**
     * Registry name of the scheduler service. getDistributedUIScheduler looks it up again on every
     * task run.
     */
    private static final String RESOURCE_MANAGEMENT_DISTRIBUTED_FACTORY = "WFS:ResourceManagementUIScheduler";

    /**
     * Runs the given task.
     * @param <R> Expected result type.
     * @param callable Callable task.
     * @param failureMessage Failure message.
     * @return Task result.
     */
    @Override
    public <R> R runTask(final Callable<R> callable, final String failureMessage) {
        // handleOperationError throws on every path. Interruption and cancellation become
        // RuntimeException. A failure inside the task is unwrapped from ExecutionException and
        // rethrown as is if unchecked; otherwise it is wrapped.
        try {
            return runDistributedTask(callable);
        } catch (Exception error) {
            handleOperationError(failureMessage, error);

            return null; // Will never be returned.
        }
    }

    /**
     * Runs the given task.
     * @param <R> Expected result type.
     * @param callable Callable task.
     * @param failureMessage Failure message.
     * @param permittedErrors Permitted errors.
     * @return Task result.
     * @throws Exception If the task has failed.
     */
    @Override
    public <R> R runTask(final Callable<R> callable, 
            final String failureMessage, final Class<? extends Exception>... permittedErrors) throws Exception {
        // An error that is an instance of one of the permitted classes is rethrown as that type.
        // Any other error becomes unchecked, as in the single-argument form.
        try {
            return runDistributedTask(callable);
        } catch (Exception error) {
            handleOperationError(failureMessage, error, permittedErrors);

            return null; // Will never be returned.
        }
    }

    /**
     * Runs the given task. If an exception is thrown wraps it with a 
     * DataOperationException.
     * @param <R> Expected result type.
     * @param callable Callable task.
     * @param failureMessage Failure message.
     * @return Task result.
     * @throws DataOperationException
     */
    @Override
    public <R> R runDataOperationTask(final Callable<R> callable, 
            final String failureMessage) throws DataOperationException {
        // Interruption and cancellation become DataOperationException. A DataOperationException
        // thrown by the task passes through unchanged. Other checked causes are wrapped in
        // RuntimeException, not DataOperationException.
        try {
            return runDistributedTask(callable);
        } catch (Exception error) {
            handleDataOperationError(failureMessage, error);

            return null; // Will never be returned.
        }
    }

    /**
     * Runs the given task. If an exception is thrown wraps it with a 
     * DataOperationException.
     * @param <R> Expected result type.
     * @param callable Callable task.
     * @param failureMessage Failure message.
     * @param permittedErrors Permitted errors.
     * @return Task result.
     * @throws Exception If the task has failed.
     */
    @Override
    public <R> R runDataOperationTask(final Callable<R> callable, final String failureMessage, 
            final Class<? extends Exception>... permittedErrors) throws Exception {
        try {
            return runDistributedTask(callable);
        } catch (Exception error) {
            handleDataOperationError(failureMessage, error, permittedErrors);

            return null; // Will never be returned.
        }
    }
    
    /**
     * Runs the given task.
     * @param <R> Expected result type.
     * @param callable Callable task.
     * @param failureMessage Failure message.
     * @return Task result.
     */
    @Override
    public <R> Collection<R> runMultiTask(final Callable<R> callable, final String failureMessage) {
        // Failures are handled exactly as in runTask. Only the scheduling call differs.
        try {
            return runDistributedMultiTask(callable);
        } catch (Exception error) {
            handleOperationError(failureMessage, error);

            return null; // Will never be returned.
        }
    }

    /**
     * Runs the given task.
     * @param <R> Expected result type.
     * @param callable Callable task.
     * @param failureMessage Failure message.
     * @param permittedErrors Permitted errors.
     * @return Task result.
     * @throws Exception If the task has failed.
     */
    @Override
    public <R> Collection<R> runMultiTask(final Callable<R> callable, 
            final String failureMessage, final Class<? extends Exception>... permittedErrors) throws Exception {
        try {
            return runDistributedMultiTask(callable);
        } catch (Exception error) {
            handleOperationError(failureMessage, error, permittedErrors);

            return null; // Will never be returned.
        }
    }

    /**
     * Runs the given task. If an exception is thrown wraps it with a 
     * DataOperationException.
     * @param <R> Expected result type.
     * @param callable Callable task.
     * @param failureMessage Failure message.
     * @return Task result.
     * @throws DataOperationException
     */
    @Override
    public <R> Collection<R> runDataOperationMultiTask(final Callable<R> callable, 
            final String failureMessage) throws DataOperationException {
        try {
            return runDistributedMultiTask(callable);
        } catch (Exception error) {
            handleDataOperationError(failureMessage, error);

            return null; // Will never be returned.
        }
    }

    /**
     * Runs the given task. If an exception is thrown wraps it with a 
     * DataOperationException.
     * @param <R> Expected result type.
     * @param callable Callable task.
     * @param failureMessage Failure message.
     * @param permittedErrors Permitted errors.
     * @return Task result.
     * @throws Exception If the task has failed.
     */
    @Override
    public <R> Collection<R> runDataOperationMultiTask(final Callable<R> callable, final String failureMessage, 
            final Class<? extends Exception>... permittedErrors) throws Exception {
        try {
            return runDistributedMultiTask(callable);
        } catch (Exception error) {
            handleDataOperationError(failureMessage, error, permittedErrors);

            return null; // Will never be returned.
        }
    }

    /**
     * Called to wrap a particular error with a RuntimeException. If the
     * error is an instanceof RuntimeException it is simply cast and returned.
     * @param failureMessage Failure message to include.
     * @param error Error to wrap.
     * @return RuntimeException.
     */
    @Override
    public RuntimeException wrapError(final String failureMessage, final Throwable error) {
        // A RuntimeException is returned unchanged, so its message is not prefixed twice. A
        // checked error with failure message "Load failed" and message "timeout" becomes "Load
        // failed, error: timeout".
        if (error instanceof RuntimeException) {
            return RuntimeException.class.cast(error);
        } else {
            final String msg = failureMessage + ", error: " + error.getLocalizedMessage();
            return new RuntimeException(msg, error);
        }
    }

    
    /**
     * Runs the given task on the distributed scheduler.
     * @param <R> Expected result type.
     * @param callable Callable task.
     * @return Task result.
     * @throws Exception If the task has failed.
     */
    @SuppressWarnings("unchecked")
    private <R> R runDistributedTask(final Callable<R> callable) throws Exception {
        // The cast is unchecked. A result of the wrong type only fails where the caller uses it.
        return (R) runTask(callable);    
    }

    /**
     * Runs the given task on the distributed scheduler. Collects results
     * from all nodes.
     * @param <R> Expected result type.
     * @param callable Callable task.
     * @return Task result.
     * @throws Exception If the task has failed.
     */
    @SuppressWarnings("unchecked")
    private <R> Collection<R> runDistributedMultiTask(final Callable<R> callable) throws Exception { 
        // Elapsed time covers the lookup, the scheduling and the blocking wait. It is logged only
        // on success, because an exception from get skips the debug line.
        long deltaStart = System.currentTimeMillis();
        final IDistributedSchedulerService<R> scheduler = (IDistributedSchedulerService<R>) getDistributedUIScheduler();
        final Future<Collection<R>> future = scheduler.scheduleMulti(callable);
        // Blocks with no timeout until the scheduler's future completes. A task failure arrives as
        // ExecutionException and is unwrapped in handleError.
        Collection<R> r = future.get();
        logger.debug("Time taken to runTask from distributed scheduler - time:"+(System.currentTimeMillis() - deltaStart) + " task:"+callable.getClass().getName());
        return r;
    }


    /**
     * Runs a task on cluster scheduler service.
     * @param <R> Task result.
     * @param callable Task to execute.
     * @return Task result or null.
     * @throws Exception When failed to execute task.
     */
    @SuppressWarnings("unchecked")
    private <R> Object runTask(final Callable<R> callable) throws Exception {
        long deltaStart = System.currentTimeMillis();
        final IDistributedSchedulerService<R> scheduler = (IDistributedSchedulerService<R>) getDistributedUIScheduler();
        final Future<R> future = scheduler.schedule(callable);
        R r = future.get();
        logger.debug("Time taken to runTask from distributed scheduler - time:"+(System.currentTimeMillis() - deltaStart) + " task:"+callable.getClass().getName());
        return r;
    }

    /**
     * Called to handle error thrown executing a particular method.
     * This allows standard method error handling.
     * @param message Error message.
     * @param error Error thrown.
     */
    private void handleOperationError(final String message, final Throwable error) {
        // With no permitted errors and dataOperation false, handleError only throws unchecked
        // exceptions. The Exception branch is there to satisfy its throws clause.
        try {
            handleError(message, error, false, null);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw wrapError(message, e);
        }
    }

    /**
     * Called to handle error thrown executing a particular method.
     * This allows standard method error handling.
     * @param message Error message.
     * @param error Error thrown.
     * @param permittedErrors Permitted exceptions.
     * @throws Exception When error is not permitted.
     */
    private void handleOperationError(
            final String message, final Throwable error, final Class<? extends Exception>[] permittedErrors) 
                    throws Exception {

        handleError(message, error, false, permittedErrors);
    }

    /**
     * Called to handle error thrown executing a particular method where it 
     * is desired for the error to be wrapped in a DataOperationException. 
     * This allows standard method error handling.
     * @param message Error message.
     * @param error Error thrown.
     * @throws DataOperationException
     */
    private void handleDataOperationError(final String message, final Throwable error) 
            throws DataOperationException {

        // Here handleError can only throw RuntimeException or DataOperationException. Both pass
        // through unchanged.
        try {
            handleError(message, error, true, null);
        } catch (RuntimeException e) {
            throw e;
        } catch (DataOperationException e) {
            throw e;
        } catch (Exception e) {
            throw wrapError(message, e);
        }

    }

    /**
     * Called to handle error thrown executing a particular method where it 
     * is desired for the error to be wrapped in a DataOperationException. 
     * This allows standard method error handling.
     * @param message Error message.
     * @param error Error thrown.
     * @param permittedErrors Permitted exceptions.
     * @throws Exception
     */
    private void handleDataOperationError(
            final String message, final Throwable error, final Class<? extends Exception>[] permittedErrors) 
                    throws Exception {

        handleError(message, error, true, permittedErrors);
    }

    /**
     * Called to handle error.
     * @param failureMessage Failure message.
     * @param e Error.
     * @param dataOperation If the error should be wrapped in a DataOperationException.
     * @param permittedErrors Permitted exceptions.
     * @throws Exception
     */
    private void handleError(final String failureMessage, final Throwable e, boolean dataOperation, 
            final Class<? extends Exception>[] permittedErrors) throws Exception {

        Throwable error = e;
        // These checks run before the permitted list. Interruption and cancellation are never
        // rethrown as a permitted type, even if listed.
        if (error instanceof InterruptedException) {
            Thread.currentThread().interrupt();
            final String message = failureMessage + ", operation was interrupted.";
            if (dataOperation) {
                throw new DataOperationException(message, error);
            } else {
                throw new RuntimeException(message, error);
            }
        }else if(error instanceof CancellationException) {
            final String message = failureMessage + ", operation was cancelled.";
            if (dataOperation) {
                throw new DataOperationException(message, error);
            } else {
                throw new RuntimeException(message, error);
            }
        }else if (error instanceof ExecutionException) {
            // Only one level is unwrapped. The permitted list and the checks below see the task's
            // own exception, not the ExecutionException.
            error = error.getCause();
        }

        /* Check for any permitted exceptions: */
        if (permittedErrors != null) {
            for (Class<? extends Exception> errorClass : permittedErrors) {
                if(errorClass.isInstance(error)) {
                    throw errorClass.cast(error);
                }
            }
        }

        // DataOperationException passes through unwrapped only for data operations. Otherwise it
        // is wrapped in a RuntimeException with the failure message.
        if (error instanceof RuntimeException) {
            throw RuntimeException.class.cast(error);
        } else if (dataOperation && error instanceof DataOperationException) {
            throw DataOperationException.class.cast(error);
        } else {
            throw wrapError(failureMessage, error);
        }
    }

    /**
     * Looks up and returns Resource Management distributed UI scheduler service.
     * @return Distributed UI scheduler service.
     */
    private IDistributedSchedulerService<?> getDistributedUIScheduler() {
        // This cast is checked, so a service registered under this name with another type fails
        // here with ClassCastException. A missing service yields null.
        return (IDistributedSchedulerService<?>) getService(RESOURCE_MANAGEMENT_DISTRIBUTED_FACTORY);
    }

}
