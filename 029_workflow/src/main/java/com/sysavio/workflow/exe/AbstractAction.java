package com.sysavio.workflow.exe;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.DatatypeConverter;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.core.graph.exe.IExecutable;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.thread.ISchedulerService;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Executes an action in a thread of its own, and ensures that the execution
 * function yields to other threads but in case of cancellation, informs
 * jBPM in the correct way.
 *
 */
public abstract class AbstractAction implements IExecutable {

    private static final long serialVersionUID = 1L;

    private volatile boolean aborted;

    private volatile Future<Void> future;

    private static final Logger LOGGER = Logger.getLogger(AbstractAction.class);

    public final void abort() {
        // aborted is set before cancel so the waiting execute() sees it when the
        // CancellationException arrives.
        aborted = true;
        final Future<Void> current = future;
        if (current != null) {
            current.cancel(true);
        }
    }

    /**
     * Hook for subclasses; it does nothing here.
     */
    public void cleanup() {
    }

    /**
     * Wrap concrete implementation to ensure cooperation with other threads
     * and intercept cancellation.
     */
    @Override
    public final void execute(final ExecutionContext context) throws Exception {
        CustomToken token = (CustomToken)context.getToken();
        // A token already in ERROR, or asked to go there, fails before any work is scheduled:
        // resumeAfterFail gives RESOURCE_FAILED, otherwise TIMEOUT.
        if (token.getStatus() == ProcessStatus.ERROR || token.getRequestedStatus() == ProcessStatus.ERROR) {
            if (token.isResumeAfterFail()) {
                throw new ActionException(ErrorCategory.RESOURCE_FAILED.name());
            } else {
                throw new ActionException(ErrorCategory.TIMEOUT.name());
            }
        }
        // The work runs on the "message-thread" scheduler while this thread blocks in get() until
        // it ends.
        ISchedulerService<Void> scheduler = (ISchedulerService<Void>)ServiceRegistry.getDefault().lookup("message-thread");
        future = scheduler.schedule(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                AbstractAction.this.start(context);
                return null;
            }
        });
        try {
            if (aborted) {
                future.cancel(true);
            }
            future.get();
        } catch (CancellationException e) {
            // cancellation (thread interrupted when waiting is converted into
            // a CancellationException as Future is used for synchronization)
            // is ignored in case we are not aborting.
            // This could happen in case of interrupt if no abort was requested:
            // - taken into account if cancellation was requested but did not occur
            // - some methods do not exit the callable even when interrupted
            if (aborted)
                throw new ActionException(ErrorCategory.TIMEOUT.name(), e);
        } catch (ExecutionException e) {
            // An ActionException from start() is rethrown as is to keep its category; any other
            // cause is wrapped.
            if (e.getCause() instanceof ActionException)
                throw (ActionException)e.getCause();

            throw new ActionException(e.getCause());
        }
    }

     /**
     * Converts the value to the proper datatype according to the task variable definition.
     * @param context
     * @param variable
     * @param variableName
     * @param value value for the variable
     */
    protected void setContextVariable(ExecutionContext context, TaskVariable variable,
            String variableName, Object value) {
        try {
            // null skips datatype conversion and is stored as is.
            if (value == null) {
                context.setVariable(variableName, value);
            } else {
                DatatypeConverter converter = new DatatypeConverter();
                context.setVariable(variableName, converter.convert(value, variable.getDatatype()));
            }
        } catch (Exception e) {
            // Conversion errors are logged and swallowed, leaving the variable unchanged.
            LOGGER.error(context.getToken() + ", failed to convert variable "
                    + variableName + "," + value, e);
        }
    }

    /**
     * Runs on the scheduler thread, not on the caller's.
     */
    protected abstract void start(ExecutionContext context);

}
