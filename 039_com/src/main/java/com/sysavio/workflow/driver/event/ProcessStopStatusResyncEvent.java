package com.sysavio.workflow.driver.event;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.WorkflowEvent;

/**
 * This event represents a need to resync process status when process has receive a STOPPED status.
 * 
 */
public class ProcessStopStatusResyncEvent extends WorkflowEvent {
    
  private static final long serialVersionUID = -7585679449251488844L;
  private WorkflowProcess process;
  
  /**
   * No source is passed to the superclass; the affected process is reachable only through
   * getProcess().
   */
  public ProcessStopStatusResyncEvent(WorkflowProcess process) {
    this.process = process;
  }

  public WorkflowProcess getProcess() {
    return process;
  }
}
