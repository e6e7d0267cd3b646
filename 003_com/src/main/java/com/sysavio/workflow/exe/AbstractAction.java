/*
 * Runs a subclass's start step on its own worker thread so that the caller can wait for it and
 * another thread can stop it through abort. execute rejects tokens that are already in ERROR or
 * have ERROR requested, submits start to a one-thread pool, blocks on the result and turns worker
 * failures into ActionException. abort sets a shared volatile flag and cancels the stored future.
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

/**
 * Abstract class for workflow action handlers.
 * 
 */
public abstract class AbstractAction implements IExecutable {
  private volatile Future<Void> future;
  private volatile boolean aborted;

  public final void abort() {
    aborted = true;
    final Future<Void> current = future;
    if (current != null) {
      current.cancel(true);
    }
  }

  public void cleanup() {
    // do nothing
  }

  public final void execute(final ExecutionContext context) throws Exception {
    CustomToken token = (CustomToken) context.getToken();
    if (token.getStatus() == ProcessStatus.ERROR || token.getRequestedStatus() == ProcessStatus.ERROR) {
      throw new ActionException(token + ", invalid status");
    }
    ExecutorService pool = Executors.newFixedThreadPool(1);
    future = pool.submit(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        start(context);
        return null;
      }
    });
    try {
      // abort can run before the future field is assigned, which leaves nothing for it to cancel;
      // checking the flag again here catches that case.
      if (aborted) {
        future.cancel(true);
      }
      future.get();
    } catch (CancellationException e) {
      if (aborted) {
        throw new ActionException(token + ", execution was aborted", e);
      }
    } catch (ExecutionException e) {
      // An ActionException thrown by start is rethrown unchanged so that its message reaches the
      // caller; any other failure is wrapped.
      if (e.getCause() instanceof ActionException) {
        throw (ActionException) e.getCause();
      }
      throw new ActionException(token + ", an error occured during execution", e);
    } finally {
      pool.shutdownNow();
    }
  }

  protected abstract void start(ExecutionContext context);
}
