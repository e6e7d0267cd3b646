/*
 * Form bean for one task of a work order, listing its workflow message log entries in a paginated,
 * sortable table. The constructor loads the table layout for a fixed table id. Callers fill in the
 * task's name, times, node, resource group and iteration values, plus keys for the history and
 * current message sets. The message keys hold NONE and the iteration fields hold -1 until they are
 * set.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.web.table.Table;
import com.sysavio.workflow.web.table.TableConfig;
import com.sysavio.workflow.web.util.TableConfigLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class WorkOrderTaskDetailsForm extends PaginationAndSortingForm {

    private static final long serialVersionUID = 1L;
    /**
     * "-1" is the default for both message key fields, so callers can compare against NONE to tell
     * that no key has been set.
     */
    public static final String NONE = "-1";

    private static final String TABLE_ID = "WorkflowMessageLogTable";

    /**
     * Starts empty, so the getter does not return null before the setter is called. The setter
     * stores whatever collection it is given, including null.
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
     * Both iteration fields start at -1, a value that stays until a caller sets them. Unlike
     * workOrderNo and nodeId, they do not default to 0.
     */
    private int iteration = -1;
    private int totalIterations = -1;

    public WorkOrderTaskDetailsForm(){

        table = TableConfigLoader.getConfigTable(TABLE_ID);
    }

    public Table getTable(){
         
        return table;
    }

    /**
     * Replaces the table loaded in the constructor with one read from the given config file under
     * the given id.
     */
    protected void setTable(String tableId, File configFile) {

        table = TableConfig.getInstance().getTable(tableId, configFile);
    }

    public Collection<WorkflowMessageLogForm> getWorkflowMessageLogs() {

        return workflowMessageLogs;
    }

    public void setWorkflowMessageLogs(Collection<WorkflowMessageLogForm> workflowMessageLogs) {

        this.workflowMessageLogs = workflowMessageLogs;
    }

    public String getTaskEndTime() {
        
        return taskEndTime;
    }

    public void setTaskEndTime(String taskEndTime) {

        this.taskEndTime = taskEndTime;
    }

    public String getTaskName() {

        return taskName;
    }

    public void setTaskName(String taskName) {

        this.taskName = taskName;
    }

    public String getTaskStartTime() {

        return taskStartTime;
    }

    public void setTaskStartTime(String taskStartTime) {

        this.taskStartTime = taskStartTime;
    }

    public long getNodeId() {

        return nodeId;
    }

    public void setNodeId(long nodeId) {

        this.nodeId = nodeId;
    }

    public long getWorkOrderNo() {

        return workOrderNo;
    }

    public void setWorkOrderNo(long workOrderNo) {

        this.workOrderNo = workOrderNo;
    }

    public String getHistoryTaskMessagesKey() {

        return historyTaskMessagesKey;
    }

    /**
     * Stores the value as given, with no check against NONE or for null.
     */
    public void setHistoryTaskMessagesKey(String messageLogsKey) {

        this.historyTaskMessagesKey = messageLogsKey;
    }

    public String getResourceGroupName() {

        return resourceGroupName;
    }

    public void setResourceGroupName(String resourceGroupName) {

        this.resourceGroupName = resourceGroupName;
    }

    public String getCurrentTaskMessagesKey() {

        return currentTaskMessagesKey;
    }

    public void setCurrentTaskMessagesKey(String currentTaskMessagesKey) {

        this.currentTaskMessagesKey = currentTaskMessagesKey;
    }

    public int getIteration() {

        return iteration;
    }

    public void setIteration(int iteration) {

        this.iteration = iteration;
    }

    public int getTotalIterations() {

        return totalIterations;
    }

    public void setTotalIterations(int totalIteartions) {

        this.totalIterations = totalIteartions;
    }
}
