/*
 * Workflow log event that carries a jBPM ProcessLog along with the object that raised it. Both are
 * fixed at construction.
 */
package com.sysavio.workflow.log.events;

import org.jbpm.logging.log.ProcessLog;

public class ProcessLogEvent extends WorkflowLogEvent
{
  private ProcessLog log;
  
  public ProcessLogEvent( Object source, ProcessLog log )
  {
    super( source );
    this.log = log;
  }
  
  public ProcessLog getLog()
  {
    return log;
  }


}
