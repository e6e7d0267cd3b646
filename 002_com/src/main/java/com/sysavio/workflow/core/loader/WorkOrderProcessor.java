/*
 * Loads work orders by submitting one SearchTask per id to a shared thread pool, then blocks the
 * caller by polling the futures and tells every listener the search is done. Each task calls back
 * through IWorkOrderBuilder, so notifyProgress hands each built work order to the listeners from a
 * pool thread, and buildTaskDetail turns that order's downloaded node and message logs into a task
 * list. Subclasses supply a title's ids. The server, root directory and mode given at construction
 * are passed to the log service factory.
 */
package com.sysavio.workflow.core.loader;

import com.sysavio.workflow.core.CMSServer;
import com.sysavio.workflow.core.IWorkOrderUpdateListener;
import com.sysavio.workflow.core.NodeDefinition;
import com.sysavio.workflow.core.ProcessDefinition;
import com.sysavio.workflow.core.SearchMode;
import com.sysavio.workflow.core.TaskDetail;
import com.sysavio.workflow.core.TaskStatus;
import com.sysavio.workflow.core.WorkOrder;
import com.sysavio.workflow.core.loader.task.IWorkOrderBuilder;
import com.sysavio.workflow.core.loader.task.SearchTask;
import com.sysavio.workflow.log.IWorkflowLogService;
import com.sysavio.workflow.log.WorkflowLogServiceFactory;
import com.sysavio.workflow.log.entities.MessageLog;
import com.sysavio.workflow.resourcemanager.entities.CustomizedNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;
import org.jbpm.graph.log.NodeLog;

public abstract class WorkOrderProcessor implements IWorkOrderBuilder, IWorkOrderLoader {

    private final static Logger logger = Logger.getLogger(WorkOrderProcessor.class);

    /**
     * The pool is static, so all processors share its ten threads, and each thread is named
     * "workflow-service".
     */
    private static ExecutorService searchThreads = Executors.newFixedThreadPool(10, new ThreadFactory() {

        @Override
        public Thread newThread(Runnable r) {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setName("workflow-service");
            return t;
        }
    });

    private CMSServer server;

    private String rootDir;

    private SearchMode mode;

    protected List<IWorkOrderUpdateListener> listeners;

    public WorkOrderProcessor(CMSServer server, String rootDir, SearchMode mode,
            List<IWorkOrderUpdateListener> listeners) {
        this.server = server;
        this.rootDir = rootDir;
        this.mode = mode;
        this.listeners = listeners;
    }

    protected Future<WorkOrder> search(SearchTask task) {
        return searchThreads.submit(task);
    }

    /**
     * If listing the title's ids fails, listeners still receive searchDone through an empty task
     * list.
     */
    @Override
    public void loadByTitle(String titleId) {
        try {
            List<String> workorderIds = getAllWorkorderIds(titleId);
            loadByWorkorderIds(workorderIds, titleId);
        } catch (Exception e) {
            logger.error("Failed to load workorders for title " + titleId, e);
            notifySearchDone(Collections.<Future<WorkOrder>> emptyList());
        }
    }

    @Override
    public void loadByWorkorderId(String workorderId) {
        loadByWorkorderIds(Arrays.asList(workorderId), null);
    }

    @Override
    public void loadByWorkorderIds(List<String> ids) {
        loadByWorkorderIds(ids, null);
    }

    /**
     * Ids are trimmed, and the caller blocks until every submitted task ends. The finally block
     * reports the tasks submitted so far: with five ids where the third is null, trim throws, and
     * the first two futures are still awaited before searchDone fires.
     */
    protected void loadByWorkorderIds(List<String> ids, String titleId) {
        List<Future<WorkOrder>> tasks = new ArrayList<Future<WorkOrder>>();
        try {
            logger.info("Prepare to load " + ids.size() + " workorders: " + ids);
            for (String id : ids)
                tasks.add(search(new SearchTask(this, id.trim(), titleId)));
        } catch (final Exception e) {
            e.printStackTrace();
            return;
        } finally {
            notifySearchDone(tasks);
        }
    }

    protected abstract List<String> getAllWorkorderIds(String titleId);

    public CMSServer getServer() {
        return server;
    }

    public String getRootDir() {
        return rootDir;
    }

    public SearchMode getMode() {
        return mode;
    }

    public List<IWorkOrderUpdateListener> getListeners() {
        return listeners;
    }

    /**
     * Polls every 500 ms until all futures are done, and a failed or cancelled task counts as
     * done; an empty list skips the wait. An interrupt ends the wait with the interrupt flag
     * restored, and searchDone reaches each listener in every case.
     */
    public void notifySearchDone(List<Future<WorkOrder>> tasks) {
        while (!tasks.isEmpty()) {
            boolean done = true;
            for (Future<WorkOrder> task : tasks) {
                if (!task.isDone()) {
                    done = false;
                    break;
                }
            }

            if (done) {
                break;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
        }
        for (IWorkOrderUpdateListener listener : getListeners())
            listener.searchDone();
    }

    /**
     * Runs on pool threads, so listeners may receive work orders concurrently; the work order is
     * null when the search found nothing usable.
     */
    @Override
    public void notifyProgress(WorkOrder workorder) {
        for (IWorkOrderUpdateListener listener : getListeners())
            listener.receiveWorkorder(workorder, getServer().getName());

    }

    @Override
    public void buildTaskDetail(WorkOrder workorder) {
        IWorkflowLogService logService = WorkflowLogServiceFactory.getLogService(getRootDir(), this.getServer(),
                this.getMode());
        logService.downloadLogFiles(Long.valueOf(workorder.getProcessInstanceId()));
        List<NodeLog> nodeLogs = logService.findNodeLogs(workorder);
        List<MessageLog> msgLogs = logService.findMessageLogs(workorder.getProcessInstanceId());
        ArrayList<TaskDetail> tasks = new ArrayList<TaskDetail>();
        ProcessDefinition def = workorder.getDefinition();
        List<Long> nodeIds = new ArrayList<Long>();
        // Messages for a node join its task only when their log id lies between the previous
        // task's node log id and the current one, both ends included. Example: node logs 10 on
        // node 5 and 20 on node 7 give ranges 0 to 10 and 10 to 20, so a node 7 message with id 15
        // joins the second task.
        Long lastNodeLogId = 0L;
        logger.debug("size: " + nodeLogs.size());
        for (int i = 0; i < nodeLogs.size(); i++) {
            CustomizedNode cNode = (CustomizedNode) nodeLogs.get(i).getNode();
            // Node names hold numeric node ids; a name that is not a number throws
            // NumberFormatException.
            Long nodeId = Long.valueOf(cNode.getName());
            NodeDefinition curNode = def.getNodeList().get(nodeId);
            // Sub-nodes in super-states get no task and do not move the bound of the message
            // range.
            if (!curNode.isSubNodeInSuperState()) {
                TaskDetail task = new TaskDetail();
                task.setNodeId(nodeId);
                if (cNode.getNodeName() != null)
                    task.setTaskName(cNode.getNodeName());
                else
                    task.setTaskName(def.getNodeName(nodeId));
                task.addNodeLog(nodeLogs.get(i));
                // The status stays COMPLETED unless an attached message has type "nack", ignoring
                // letter case.
                TaskStatus status = TaskStatus.COMPLETED;
                Long curNodeLogId = nodeLogs.get(i).getId();
                logger.debug("creating task " + task.getTaskName() + ", nodeId: " + nodeId + ", logId: " + curNodeLogId);
                for (MessageLog log : msgLogs) {
                    Long msgLogId = log.getLog().getId();
                    Long messageNodeId = Long.valueOf(log.getLog().getNode().getName());
                    if (messageNodeId.equals(nodeId)) {
                        if (msgLogId >= lastNodeLogId && msgLogId <= curNodeLogId) {
                            task.addMessageLog(log);
                            logger.debug("  -->messageLogId: " + msgLogId + ", nodeLogId: " + curNodeLogId
                                    + ", lastNodeId: " + lastNodeLogId);
                            if (log.getLog().getMessageType().equalsIgnoreCase("nack"))
                                status = TaskStatus.FAILED;

                        }
                    }
                }
                task.setStatus(status);
                nodeIds.add(nodeId);
                lastNodeLogId = curNodeLogId;
                tasks.add(task);
            }
        }

        // Messages on nodes without a task go into one extra FAILED task, which holds the node id
        // of the last such message. The loop stops after adding the first message whose node has
        // no name in the definition; the task is kept only if an earlier message was named.
        TaskDetail task = new TaskDetail();
        boolean hasFailedTask = false;
        for (MessageLog log : msgLogs) {
            Long messageNodeId = Long.valueOf(log.getLog().getNode().getName());
            if (nodeIds.contains(messageNodeId)) {
                continue;
            }
            task.addMessageLog(log);
            task.setNodeId(messageNodeId);
            String taskName = def.getNodeName(messageNodeId);
            if (taskName == null || taskName.isEmpty())
                break;
            task.setTaskName(taskName);
            task.addNodeLog(null);
            hasFailedTask = true;
        }
        if (hasFailedTask) {
            task.setStatus(TaskStatus.FAILED);
            tasks.add(task);
        }
        workorder.setTasks_(tasks);
    }

}
