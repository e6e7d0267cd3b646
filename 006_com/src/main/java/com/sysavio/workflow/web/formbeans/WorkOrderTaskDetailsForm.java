/*
 * Holds what the details view shows for one task of a work order: task name and times, node id,
 * resource group, message log keys, iteration counters, and the message log rows together with
 * their table layout. The constructor resolves the table layout at once, so getTable is usable
 * straight after construction. The message keys start as NONE and the iteration counters start at
 * -1 until the caller's setters replace them.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.web.table.Table;
import com.sysavio.workflow.web.table.TableConfig;
import com.sysavio.workflow.web.util.TableConfigHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class WorkOrderTaskDetailsForm extends PaginationAndSortingForm {

	private static final long serialVersionUID = 1L;

	/**
	 * Default for both message keys, meaning no messages are selected.
	 */
	public static final String NONE = "-1"; //$NON-NLS-1$
	/**
	 * Table id looked up in the shared table configuration file.
	 */
	private static final String TABLE_ID = "WorkflowMessageLogTable"; //$NON-NLS-1$

	/**
	 * Starts as an empty list, so the getter returns null only if null is passed to the setter.
	 */
	private Collection<WorkflowMessageLogForm> workflowMessageLogs = new ArrayList<WorkflowMessageLogForm>();
	private Table table = null;

	private String taskName;
	private String taskStartTime;
	private String taskEndTime;
	private long workOrderNo;
	private long nodeId;
	private String historyTaskMessagesKey = NONE;
	private String currentTaskMessagesKey = NONE;
	private String resourceGroupName;
	/**
	 * -1 marks both iteration counters as not set.
	 */
	private int iteration = -1;
	private int totalIterations = -1;

	public WorkOrderTaskDetailsForm() {
		// setTable is protected and called from this constructor, so an override in a subclass
		// runs before that subclass's own fields are initialised.
		this.setTable( TABLE_ID, TableConfigHelper.getTableConfigFile() );
	}

	public Table getTable() {
		return this.table;
	}

	protected void setTable(String tableId, File configFile) {
		// The layout comes from the TableConfig singleton, keyed by table id and configuration
		// file.
		this.table = TableConfig.getInstance().getTable( tableId, configFile );
	}

	public Collection<WorkflowMessageLogForm> getWorkflowMessageLogs() {
		return this.workflowMessageLogs;
	}

	public void setWorkflowMessageLogs(
			Collection<WorkflowMessageLogForm> workflowMessageLogs) {
		this.workflowMessageLogs = workflowMessageLogs;
	}

	public String getTaskEndTime() {
		return this.taskEndTime;
	}

	public void setTaskEndTime(String taskEndTime) {
		this.taskEndTime = taskEndTime;
	}

	public String getTaskName() {
		return this.taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getTaskStartTime() {
		return this.taskStartTime;
	}

	public void setTaskStartTime(String taskStartTime) {
		this.taskStartTime = taskStartTime;
	}

	public long getNodeId() {
		return this.nodeId;
	}

	public void setNodeId(long nodeId) {
		this.nodeId = nodeId;
	}

	public long getWorkOrderNo() {
		return this.workOrderNo;
	}

	public void setWorkOrderNo(long workOrderNo) {
		this.workOrderNo = workOrderNo;
	}

	public String getHistoryTaskMessagesKey() {
		return this.historyTaskMessagesKey;
	}

	public void setHistoryTaskMessagesKey(String messageLogsKey) {
		this.historyTaskMessagesKey = messageLogsKey;
	}

	public String getResourceGroupName() {
		return this.resourceGroupName;
	}

	public void setResourceGroupName(String resourceGroupName) {
		this.resourceGroupName = resourceGroupName;
	}

	public String getCurrentTaskMessagesKey() {
		return this.currentTaskMessagesKey;
	}

	public void setCurrentTaskMessagesKey(String currentTaskMessagesKey) {
		this.currentTaskMessagesKey = currentTaskMessagesKey;
	}

	public int getIteration() {
		return this.iteration;
	}

	public void setIteration(int iteration) {
		this.iteration = iteration;
	}

	public int getTotalIterations() {
		return this.totalIterations;
	}

	public void setTotalIterations(int totalIteartions) {
		this.totalIterations = totalIteartions;
	}

}
