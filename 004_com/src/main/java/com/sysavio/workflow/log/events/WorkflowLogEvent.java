/*
 * Common base for the log events. Both constructors only forward to WorkflowEvent and add no
 * state.
 */
package com.sysavio.workflow.log.events;

import com.sysavio.workflow.core.event.WorkflowEvent;

public class WorkflowLogEvent extends WorkflowEvent
{
  public WorkflowLogEvent()
  {
    super();
  }

  public WorkflowLogEvent( Object source )
  {
    super( source );
  }

}
