/*
 * Builds one work order on a pool thread: the builder constructs it, fills in its variables and
 * definition, then builds its task details. The task then sets the title id, passes the result to
 * notifyProgress and returns it. A work order without a definition becomes null, and null is still
 * reported.
 */
package com.sysavio.workflow.core.loader.task;

import com.sysavio.workflow.core.WorkOrder;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class SearchTask implements Callable<WorkOrder> {

    private final static Logger logger = Logger.getLogger(SearchTask.class);

    protected IWorkOrderBuilder workorderBuilder;
    protected String workorderId;
    protected String titleId;

    public SearchTask(IWorkOrderBuilder processor, String workorderId, String titleId) {
        this.workorderBuilder = processor;
        this.workorderId = workorderId;
        this.titleId = titleId;
    }

    /**
     * Leaves titleId null, so the result gets no title.
     */
    public SearchTask(IWorkOrderBuilder processor, String workorderId) {
        this.workorderBuilder = processor;
        this.workorderId = workorderId;
    }

    @Override
    public WorkOrder call() throws Exception {

        logger.info("loading workorder " + workorderId);
        WorkOrder workorder = searchWorkorderById();

        // A non-empty title id must be numeric; otherwise Long.valueOf throws, the future fails
        // and notifyProgress is skipped.
        if (workorder != null && titleId != null && !titleId.isEmpty()) {
            workorder.setTitleId(Long.valueOf(titleId));
        }
        workorderBuilder.notifyProgress(workorder);
        return workorder;
    }

    protected WorkOrder searchWorkorderById() {
        WorkOrder workorder = workorderBuilder.constructWorkorder(workorderId);
        if (workorder != null) {
            workorderBuilder.setVariableList(workorder);
            workorderBuilder.setWorkflowDefinition(workorder);
            if (workorder.getDefinition() != null)
                workorderBuilder.buildTaskDetail(workorder);
            else
                workorder = null;
        }
        return workorder;
    }

}
