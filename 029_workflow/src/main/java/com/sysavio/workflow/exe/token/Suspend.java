/*
 * Suspends a token's work. Each active child token is suspended on the scheduler and counted as
 * paused. The handler waits for all of those tasks, then pauses a sub process started from the
 * token, through its root token, on the distributed scheduler. Child failures are logged and
 * skipped. An interruption stops the handler before the sub process is paused.
 */
package com.sysavio.workflow.exe.token;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.driver.internal.callable.ChildProcessPauseToken;
import com.sysavio.workflow.driver.monitor.IProcessCounter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Action handler triggered when the process gets suspended.
 * 
 */
public class Suspend extends AbstractTokenHandler {

  private static final long serialVersionUID = -1369290087636316974L;
  private static final Logger LOGGER = Logger.getLogger(Suspend.class);

  @Override
  public void execute(ExecutionContext context) throws Exception {
    CustomToken token = CustomToken.class.cast(context.getToken());

    // All pauses are scheduled first and awaited afterwards, so the children can be suspended
    // concurrently rather than one after another.
    Collection<Future<CustomToken>> futures = new ArrayList<>();
    for (CustomToken child : token.getActiveChildTokens()) {
      futures.add(pause(child));
    }
    for (Future<CustomToken> future : futures) {
      try {
        // Failure of one child is logged, and the loop goes on waiting for the others. An
        // interruption is logged and ends the handler with the interrupt flag restored.
        future.get();
      } catch (InterruptedException e) {
        LOGGER.warn(token + " interrupted while waiting", e);
        Thread.currentThread().interrupt();
        throw e;
      } catch (ExecutionException e) {
        LOGGER.warn(token + ", execution failed", e);
      }
    }
    
    // Reached only after every child task has finished or failed, so the sub process is paused
    // after the children.
    WorkflowProcess child = token.getSubProcessInstance();
    if (child != null) {
      call(new ChildProcessPauseToken(child.getRootToken()));
    }

  }

  private Future<CustomToken> pause(final CustomToken token) {
    return getScheduler().schedule(() -> {
      // The token is counted as paused only if suspend returns without throwing.
      token.suspend();
      IProcessCounter counter = (IProcessCounter) getService().getStatistics().getCumulativeStatistics();
      counter.paused(token);
      return token;
    });
  }

}
