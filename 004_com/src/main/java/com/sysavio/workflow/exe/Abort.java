/*
 * Action handler that always fails the step it is attached to, throwing an ActionException that
 * names the process instance and the configured failure reason.
 */
package com.sysavio.workflow.exe;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class Abort implements ActionHandler {
  private static final long serialVersionUID = 2691598208478936881L;
  /**
   * Stays null until the setter runs, in which case the message ends in "null".
   */
  private String failureReason;

  @Override
  public void execute(ExecutionContext executionContext) throws Exception {
    throw new ActionException(executionContext.getProcessInstance()
        + ", forcing execution to fail: " + failureReason);
  }

  public String getFailureReason() {
    return failureReason;
  }

  public void setFailureReason(String failureReason) {
    this.failureReason = failureReason;
  }
}
