/*
 * Handles a token reaching an end node. A token whose requested status is cancelled has its active
 * children cancelled, its sub process cancelled through that process's root token and, when
 * flagged, its parent token undone. Any other root token of a sub process signals its parent token
 * that the sub process has ended. Each callable here runs in the current thread through localCall,
 * which logs and swallows failures, so each later step still runs.
 */
package com.sysavio.workflow.exe.token;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.driver.internal.callable.CancelToken;
import com.sysavio.workflow.driver.internal.callable.SignalSuperProcessToken;
import com.sysavio.workflow.driver.internal.callable.TokenCallable;
import com.sysavio.workflow.driver.internal.callable.UndoSuperProcessToken;
import com.sysavio.workflow.driver.monitor.IProcessCounter;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Action handler triggered when the processing execution reach an end.
 * 
 */
public class End extends AbstractTokenHandler {

  private static final long serialVersionUID = 2322699262929474682L;

  private static final Logger LOGGER = Logger.getLogger(End.class);
  
  public void execute(ExecutionContext context) throws Exception {
    CustomToken token = CustomToken.class.cast(context.getToken());
    // Cancellation takes precedence: stop is never run for a cancelled token.
    if (token.getRequestedStatus() == ProcessStatus.CANCELLED) {
      cancel(token);
      return;
    }
    
    stop(token);
  }

  private void stop(CustomToken token) {
    // Only the root token speaks for the whole process, so non-root tokens end without notifying
    // anyone.
    if (!token.isRoot()) {
      return;
    }

    CustomToken superProcessToken = token.getProcessInstance().getSuperProcessToken();
    // A top-level process has no parent to signal.
    if (superProcessToken == null) {
      LOGGER.debug("No running parent token found for token " + token +", It might has been completed ");
      return;
    }
    WorkflowProcess subProcess = token.getProcessInstance();
    subProcess.setSuperProcessToken(superProcessToken);
    // Links the parent token back to this sub process before the signal is sent.
    superProcessToken.setSubProcessInstance(subProcess);
    try {
      localCall(new SignalSuperProcessToken(superProcessToken, subProcess));
    } catch (Exception e) {
      LOGGER.debug(token + " could not notify parent " + superProcessToken + " at first time, try it again.", e);
      try {
        localCall(new SignalSuperProcessToken(superProcessToken, subProcess));
      } catch (Exception e1) {
        LOGGER.warn(token + " could not notify parent " + superProcessToken, e1);
      }
    }
  }
  
  private void cancel(CustomToken token) {
    // Each active child is cancelled and counted on its own, and a failure is logged so the
    // remaining children are still cancelled.
    for (CustomToken child : token.getActiveChildTokens()) {
      try {
        cancelImmediate(child);
      } catch (Exception e) {
        LOGGER.warn(token + ", execution failed", e);
      }
    }

    // A sub process started from this token is cancelled through its root token.
    WorkflowProcess child = token.getSubProcessInstance();
    if (child != null) {
      localCall(new CancelToken(child.getRootToken()));
    }
    
    if (mustUndoSuperProcessToken(token)) {
      localCall(new UndoSuperProcessToken(token.getProcessInstance().getSuperProcessToken()));
    }
  }
  
  /**
   * Runs the callable synchronously instead of scheduling it, and logs any exception instead of
   * throwing it.
   */
  private void localCall(TokenCallable token) {
    try {
      token.call();
    } catch (Exception e) {
      LOGGER.warn(token + ", execution failed", e);
    }
  }
  
  /**
   * True only for a root token of a sub process whose context holds the transient variable _undo_.
   */
  private boolean mustUndoSuperProcessToken(CustomToken token) {
    WorkflowProcess process = token.getProcessInstance();
    return token.isRoot() && process.getSuperProcessToken() != null &&
        process.getContextInstance().hasTransientVariable("_undo_");
  }
  
  private void cancelImmediate(CustomToken token) {
    // If token.cancel throws, counter.cancelled is not reached and nothing is counted.
    IProcessCounter counter = (IProcessCounter) getService().getStatistics().getCumulativeStatistics();
    token.cancel();
    counter.cancelled(token);
  }
  
}
