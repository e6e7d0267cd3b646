/*
 * Backs a page showing one task of a work order. It holds the task name, start and end times as
 * strings, node and work order numbers, message-log keys, iteration counters, and the message log
 * entries with the table layout that lists them. Paging and sorting state come from the
 * superclass.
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

	private static final String TABLE_ID = "WorkflowMessageLogTable";

	/**
	 * Starts as an empty list so the getter returns a usable collection until a setter replaces
	 * it.
	 */
	private Collection<WorkflowMessageLogForm> workflowMessageLogs = new ArrayList<WorkflowMessageLogForm>();

	private Table table;

    private String taskName;
	private String taskStartTime;
	private String taskEndTime;
	private long workOrderNo;
	private long nodeId;
	/**
	 * These two keys and the two iteration counters start at -1 until set, whereas workOrderNo and
	 * nodeId start at 0.
	 */
	private long historyTaskMessagesKey = -1;
	private long currentTaskMessagesKey = -1;
	private String resourceGroupName;
	private int iteration = -1;
	private int totalIterations = -1;

	public WorkOrderTaskDetailsForm() {
		// Cleared first, then overwritten by whatever TableConfig returns for the message log
		// table id.
		table = null;
		setTable(TABLE_ID, TableConfigHelper.getTableConfigFile());
	}

	public Table getTable() {
		return this.table;
	}

	/**
	 * Protected so a subclass can load a different table id or config file.
	 */
	protected void setTable(final String tableId, final File configFile) {
		this.table = TableConfig.getInstance().getTable(tableId, configFile);
	}

	public Collection<WorkflowMessageLogForm> getWorkflowMessageLogs() {
		return workflowMessageLogs;
	}

	public void setWorkflowMessageLogs(
			final Collection<WorkflowMessageLogForm> workflowMessageLogs) {
		this.workflowMessageLogs = workflowMessageLogs;
	}

	public String getTaskEndTime() {
		return taskEndTime;
	}
	public void setTaskEndTime(final String taskEndTime) {
		this.taskEndTime = taskEndTime;
	}

	public String getTaskName() {
		return taskName;
	}
	public void setTaskName(final String name) {
		this.taskName = name;
	}

	public String getTaskStartTime() {
		return taskStartTime;
	}
	public void setTaskStartTime(final String taskStartTime) {
		this.taskStartTime = taskStartTime;
	}

	public long getNodeId() {
		return nodeId;
	}
	public void setNodeId(final long nodeId) {
		this.nodeId = nodeId;
	}

	public long getWorkOrderNo() {
		return workOrderNo;
	}
	public void setWorkOrderNo(final long workOrderNo) {
		this.workOrderNo = workOrderNo;
	}

	public long getHistoryTaskMessagesKey() {
		return historyTaskMessagesKey;
	}

	public void setHistoryTaskMessagesKey(final long messageLogsKey) {
		this.historyTaskMessagesKey = messageLogsKey;
	}

	public String getResourceGroupName() {
		return resourceGroupName;
	}

	public void setResourceGroupName(final String resourceGroupName) {
		this.resourceGroupName = resourceGroupName;
	}

	public long getCurrentTaskMessagesKey() {
		return currentTaskMessagesKey;
	}

	public void setCurrentTaskMessagesKey(final long currentTaskMessagesKey) {
		this.currentTaskMessagesKey = currentTaskMessagesKey;
	}

    public int getIteration() {
		return iteration;
	}

	/**
	 * Together with totalIterations, this stays -1 unless the caller sets it.
	 */
	public void setIteration(final int iteration) {
		this.iteration = iteration;
	}

	public int getTotalIterations() {
		return totalIterations;
	}

	public void setTotalIterations(final int totalIteartions) {
		this.totalIterations = totalIteartions;
	}
}
