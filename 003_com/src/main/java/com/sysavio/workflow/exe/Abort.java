package com.sysavio.workflow.exe;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Action to throw an {@link ActionException} in order to cause the process to
 * end abruptly.
 * 
 */
public class Abort implements ActionHandler {
  private static final long serialVersionUID = 2691598208478936881L;

  private String failureReason;

  @Override
  public void execute(ExecutionContext context) throws Exception {
    // Always throws, so this node never completes normally. The process instance's string form
    // leads the message, and an unset failureReason appears as "null".
    throw new ActionException(context.getProcessInstance() + ", forcing execution to fail: " + failureReason);
  }

  /**
   * Return the reason for the failure.
   * 
   * @return
   */
  public String getFailureReason() {
    return failureReason;
  }

  /**
   * Set the reason for the failure.
   * 
   * @param failureReason
   */
  public void setFailureReason(String failureReason) {
    this.failureReason = failureReason;
  }
}
