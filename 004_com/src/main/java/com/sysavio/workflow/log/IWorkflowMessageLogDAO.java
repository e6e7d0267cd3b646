/*
 * Data-access contract for message log records, adding storage plus paged, sorted lookups and
 * matching counts keyed either by a jBPM node log ID or by a workflow node log ID.
 */
package com.sysavio.workflow.log;

import com.sysavio.workflow.dao.DataAccessInterface;
import com.sysavio.workflow.log.entities.WorkflowMessageLog;
import com.sysavio.workflow.util.SortingOrder;

import java.util.List;

public interface IWorkflowMessageLogDAO extends DataAccessInterface<WorkflowMessageLog, Long> {
	/**
   * Stores a new instance of a WorkflowMessageLog object into persistent
   * storage.
   * 
   * @param messageLog
   * @return A newly created WorkflowMessageLog
   */
  public WorkflowMessageLog store(WorkflowMessageLog messageLog);
	
	/**
	 * Paged lookup: numRecords limits the page size and startingRecordNum sets its offset, while
	 * sortColumn and sortOrder fix the ordering.
	 */
	public List<WorkflowMessageLog> findByJBPMNodeLogID(long jbpmNodeLogID, int numRecords, int startingRecordNum, String sortColumn, SortingOrder sortOrder);
	
	public int countByJBPMNodeLogID(long jbpmNodeLogID);
	
	public List<WorkflowMessageLog> findByWorkflowNodeLogID(long workflowNodeLogID, int numRecords, int startingRecordNum, String sortColumn, SortingOrder sortOrder);
	
	public int countByWorkflowNodeLogID(long workflowNodeLogID);
}
