package com.sysavio.workflow.exe;

import org.jbpm.graph.def.ActionHandler;

/**
 * Action handler whose running execution can be stopped from another thread.
 */
public interface IExecutable extends ActionHandler {
  /**
   * Aborts the running execution of this action.
   */
  void abort();

}
