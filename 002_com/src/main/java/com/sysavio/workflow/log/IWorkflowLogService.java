/*
 * Declares the workflow log operations: downloading log files for one or many process ids, listing
 * work order ids by title, saving logs to a directory, and finding node and message logs.
 */
package com.sysavio.workflow.log;

import com.sysavio.workflow.core.WorkOrder;
import com.sysavio.workflow.log.entities.MessageLog;

import java.util.List;

import org.jbpm.graph.log.NodeLog;

public interface IWorkflowLogService {
    public boolean downloadLogFiles(Long processId);

    public boolean downloadLogFiles(List<Long> processIds);

    public List<Long> getWorkorderIds(Long titleId);

    public boolean saveLogs(List<Long> workorderIds, String destDir);

    public List<NodeLog> findNodeLogs(WorkOrder process);

    public List<MessageLog> findMessageLogs(long tokenId);
}
