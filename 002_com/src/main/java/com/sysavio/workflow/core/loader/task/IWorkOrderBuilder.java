/*
 * Declares the operations for building a WorkOrder from an id and filling in its workflow
 * definition, variables and task details.
 */
package com.sysavio.workflow.core.loader.task;

import com.sysavio.workflow.core.WorkOrder;

public interface IWorkOrderBuilder {
    public void  setWorkflowDefinition(WorkOrder workorder);
    public WorkOrder constructWorkorder(String workorderId);
    public void setVariableList(WorkOrder workorder);
    public void buildTaskDetail(WorkOrder workorder);
    public void notifyProgress(WorkOrder workorder);
}
