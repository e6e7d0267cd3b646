package com.sysavio.workflow.log;

import com.sysavio.workflow.dao.DataAccessInterface;
import com.sysavio.workflow.log.entities.WorkflowNodeLog;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

public interface IWorkflowNodeLogDAO extends DataAccessInterface<WorkflowNodeLog, Long> {
	/**
	 * Returns the latest log for this token and node, or null when none exists. The manager turns
	 * null into -1.
	 */
	WorkflowNodeLog findCurrentByTokenAndNode(Token jbpmToken, Node jbpmNode);
	
  /**
   * Stores a new instance of a WorkflowNodeLog object into persistent storage.
   * 
   * @param nodeLog
   * @return A newly created WorkflowNodeLog
   */
  public WorkflowNodeLog store(WorkflowNodeLog nodeLog);
}
