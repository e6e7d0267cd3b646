package com.sysavio.workflow.log;

import com.sysavio.workflow.dao.DataAccessInterface;
import com.sysavio.workflow.log.entities.ProcessStatusPerResourceLog;

import org.jbpm.logging.log.ProcessLog;

/**
 * Persistence for per-resource process status logs. store returns the stored entry typed as a jBPM
 * ProcessLog.
 */
public interface IProcessStatusPerResourceLogDAO extends DataAccessInterface<ProcessStatusPerResourceLog, Long> {
  /**
   * Stores a new instance of a ProcessLog object into persistent storage.
   * 
   * @param processLog
   * @return A newly created ProcessLog
   */
  public ProcessLog store(ProcessStatusPerResourceLog processLog);
}
