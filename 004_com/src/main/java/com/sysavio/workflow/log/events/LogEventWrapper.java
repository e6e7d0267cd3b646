/*
 * Pairs another workflow event with the time it was queued, so a consumer gets both the original
 * event and its queuing moment. The wrapper is itself a workflow event and holds nothing else.
 */
package com.sysavio.workflow.log.events;

import com.sysavio.workflow.core.event.WorkflowEvent;

import java.util.Date;

public class LogEventWrapper extends WorkflowEvent
{

  private Date queuedDate;
  private WorkflowEvent event;
  
  public LogEventWrapper( Date queuedDate, WorkflowEvent event )
  {
    this.queuedDate = queuedDate;
    this.event = event;
  }
  
  public Date getQueuedDate()
  {
    return queuedDate;
  }

  public WorkflowEvent getEvent()
  {
    return event;
  }
  
}
