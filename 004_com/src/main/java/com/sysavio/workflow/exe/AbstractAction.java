/*
 * Base action that runs the subclass's start(context) on a one-thread executor and blocks the
 * calling thread until it ends, so abort() from another thread can cancel and interrupt it. The
 * volatile aborted flag and future are shared between execute and abort. If abort runs before the
 * future is assigned, the flag check just after submission cancels it instead. Failures from start
 * reach the caller as ActionException.
 */
package com.sysavio.workflow.exe;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jbpm.graph.exe.ExecutionContext;

public abstract class AbstractAction implements IExecutable {
  private volatile boolean aborted;
  private volatile Future<Void> future;

  @Override
  public final void abort() {
    aborted = true;
    final Future<Void> current = future;
    if (current != null) {
      current.cancel(true);
    }
  }

  public void cleanup() {
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.jbpm.graph.def.ActionHandler#execute(org.jbpm.graph.exe.ExecutionContext
   * )
   */
  @Override
  public final void execute(final ExecutionContext context) throws Exception {
    final CustomToken token = (CustomToken) context.getToken();

    // Refuses to start when the token is already in error or has been asked to move there.
    if (token.getStatus() == ProcessStatus.ERROR
        || token.getRequestedStatus() == ProcessStatus.ERROR) {
      throw new ActionException(token + ", invalid status");
    }

    final ExecutorService service = Executors.newFixedThreadPool(1);

    future = service.submit(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        start(context);
        return null;
      }
    });

    try {
      if (aborted) {
        future.cancel(true);
      }
      future.get();
    } catch (CancellationException e) {
      // A cancellation not requested through abort() is swallowed, so execute returns normally.
      if (aborted) {
        throw new ActionException(token + ", execution was aborted", e);
      }
    } catch (ExecutionException e) {
      // An ActionException thrown by start is rethrown unwrapped, while any other failure is
      // wrapped in a new one.
      if (e.getCause() instanceof ActionException) {
        throw (ActionException) e.getCause();
      }

      throw new ActionException(token + ", an error occured during execution",
          e);
    } finally {
      service.shutdownNow();
    }
  }

  protected abstract void start(ExecutionContext context);
}
