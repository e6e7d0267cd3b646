/*
 * Wraps a jBPM ProcessLog in a workflow event so listeners can read the log entry and ask whether
 * its process has tracing switched on.
 */
package com.sysavio.workflow.driver.event;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.LogLevel;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.WorkflowEvent;

import org.jbpm.logging.log.ProcessLog;

public class ProcessLogEvent extends WorkflowEvent {
    
  private static final long serialVersionUID = 2738328206329854251L;
  private ProcessLog log;
  
  public ProcessLogEvent(Object source, ProcessLog log) {
    super(source);
    this.log = log;
  }

  public ProcessLog getLog() {
    return log;
  }

  public boolean isTrace(){
  	// The log's token must be a CustomToken; any other token type makes the cast throw a
  	// ClassCastException.
  	CustomToken token = CustomToken.class.cast(log.getToken());
  	WorkflowProcess process = token.getProcessInstance();
  	// Any log level that compares greater than OFF counts as tracing, and OFF itself gives false.
  	return process.getLogLevel().compareTo(LogLevel.OFF) > 0;
  }
}
