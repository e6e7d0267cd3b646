/*
 * Serves two Struts dispatch screens for a workflow process (a work order): a task list and a
 * per-task message details view. getWorkOrderTask loads the process by work order id or by a token
 * id. It builds display forms for the process's completed node history, its live tokens and each
 * live token's next node, and with the export flag it writes them all to Excel instead of
 * forwarding. getWorkOrderTaskDetails decodes the dash-joined task key made by key() back into
 * log, token and node ids, then pages through that task's messages and iteration counts. Each
 * lookup asks WorkflowLogService first and turns to WorkflowLogManager when that returns nothing
 * or zero.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.core.AbstractTaskNode;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.NodeGroup;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.ResourceGroupAware;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.NodeVisitor;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.search.SearchParameterBase;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProgressTrackingStrategy;
import com.sysavio.workflow.log.WorkflowLogManager;
import com.sysavio.workflow.log.WorkflowLogService;
import com.sysavio.workflow.log.entities.MessageLog;
import com.sysavio.workflow.log.entities.WorkflowMessageLog;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.util.SortingOrder;
import com.sysavio.workflow.message.util.XMLDocumentUtility;
import com.sysavio.workflow.web.formbeans.PaginationAndSortingForm;
import com.sysavio.workflow.web.formbeans.WorkOrderTaskDetailsForm;
import com.sysavio.workflow.web.formbeans.WorkOrderTaskForm;
import com.sysavio.workflow.web.formbeans.WorkflowMessageLogForm;
import com.sysavio.workflow.web.util.ExportUtility;
import com.sysavio.workflow.web.util.NextNodeVisitor;
import com.sysavio.workflow.web.util.PageSizeHandler;
import com.sysavio.workflow.web.util.TableConfigHelper;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.graph.node.EndState;
import org.jbpm.graph.node.ProcessState;
import org.jbpm.graph.node.StartState;
import org.w3c.dom.Document;

/**
 * Dispatch action: each public method takes the standard Struts arguments and returns a forward
 * from the mapping, or null after writing an export itself.
 */
public class WorkOrderTaskAction extends BaseDispatchAction {
    /**
     * Joins the three ids of a task key; the parsers split on its first and last occurrence.
     */
    private static final String SEPARATOR = "-";
    private static final String FORWARD = "workOrderTaskView";
    private static final String FORWARD_TO_TASK_DETAILS = "workOrderTaskDetails";
    private static final String FORWARD_TO_ERROR = "error";
    private static final String ERROR_WO_NOTFOUND = "error.workorder.notfound";
    private static final String ERROR_WO_NOTFOUND_NEW_TEMPLATE = "error.workorder.notfound.newTemplate";
    private final static Logger logger = Logger.getLogger(WorkOrderTaskAction.class);
    /**
     * Shown instead of the status name for RUNNING or BUSY tokens.
     */
    private static final String PROCESS_STATUS_ACTIVE_BUSY = "IN PROCESS";
    private static final String PROCESS_STATUS_PENDING = "PENDING";
    /**
     * Percent-complete values stored as a form's task status.
     */
    private static final String PERCENT_COMPLETE_0 = "0";
    private static final String PERCENT_COMPLETE_100 = "100";
    private static final String WORKFLOW_MESSAGE_RESOURCES_FILE_NAME = "WorkFlowMessageResources";

    /**
     * Call Back method for the WorkOrder Tasks Screen
     *
     * @param mapping  ActionMapping
     * @param actionForm  ActionForm
     * @param request  HttpServletRequest
     * @param response HttpServletResponse
     * @return ActionForward
     * @throws Exception if exception occurred
     */
    public ActionForward getWorkOrderTask(final ActionMapping mapping, final ActionForm actionForm,
            final HttpServletRequest request, final HttpServletResponse response) throws Exception {

        WorkOrderTaskForm form = (WorkOrderTaskForm) actionForm;
        PageSizeHandler pageSizeHandler = new PageSizeHandler("WorkOrderTasks_pageSize");
        updatePageSize(form, pageSizeHandler, request, response);

        // get the process for the workorder id
        WorkflowProcess process = null;
        IPersistenceService service = (IPersistenceService) ServiceRegistry.getDefault().lookup(
                IPersistenceService.class);
        // Stays -1 in the error message when the lookup fails before any id is known.
        long id = -1;
        long time = System.currentTimeMillis();
        try {
            // A non-empty work order number wins over the request key; when neither is set,
            // process stays null and the isActive call below throws, which the generic catch
            // reports as not found.
            if (form.getWorkOrderNo() != null && form.getWorkOrderNo().length() > 0) {
                id = Long.parseLong(form.getWorkOrderNo());
                process = service.get(id);
            } else if (form.getRequestKey() != null) {
                // The request key is a token id; the process is reached through that token, and
                // its id is written back so the page shows the work order number.
                final long tokenId = Long.parseLong(form.getRequestKey());
                process = service.getToken(tokenId).getProcessInstance();
                id = process.getId();
                form.setWorkOrderNo(String.valueOf(id));
            }
            // An inactive process is handled like a missing one: this bare exception lands in the
            // not-found branch.
            if (!process.isActive()) {
                throw new Exception();
            }

            logger.debug("ID " + id);
            form.setProcess(process);
            form.setPriorityList(Arrays.asList(ProcessPriority.values()));
            form.setPriority(process.getPriority().toString());
            if (process.getNote() != null) {
                form.setText(process.getNote().getText());
            }
        } catch (final ClassCastException e) {
            final ActionMessages actionMessages = new ActionMessages();
            final ActionMessage actionMessage = new ActionMessage(ERROR_WO_NOTFOUND_NEW_TEMPLATE, String.valueOf(id));
            actionMessages.add(ActionMessages.GLOBAL_MESSAGE, actionMessage);
            saveErrors(request, actionMessages);
            return mapping.findForward(FORWARD_TO_ERROR);
        } catch (final Exception e) {
            final ActionMessages actionMessages = new ActionMessages();
            final ActionMessage actionMessage = new ActionMessage(ERROR_WO_NOTFOUND, String.valueOf(id));
            actionMessages.add(ActionMessages.GLOBAL_MESSAGE, actionMessage);
            saveErrors(request, actionMessages);
            return mapping.findForward(FORWARD_TO_ERROR);
        }

        // get all the log records
        WorkflowLogService logService = (WorkflowLogService) ServiceRegistry.getDefault().lookup(WorkflowLogService.class);
        WorkflowLogManager fallbackLogService = (WorkflowLogManager) ServiceRegistry.getDefault().lookup(WorkflowLogManager.class);
        // The criteria give the paging for the history page; the total count below ignores them.
        SearchCriteria criteria = form.getSearchCriteria();

        List<NodeLog> logs = getNodeLogs(process, logService, fallbackLogService, criteria.getRecordsCount(),
                criteria.getStartingRecordNumber());
        // Must run after setProcess above, because it reads the process back from the form.
        calculateRunningTime(form, logs);

        // create forms out of the process logs
        List<WorkOrderTaskForm> forms = getWOTForms(process, logs);
        // Only the current page of history goes into "col"; the total set next drives the
        // pagination.
        request.setAttribute("col", forms);

        form.setTotalRecords(getNodeLogCount(process, logService, fallbackLogService));
        request.setAttribute("Search_Criteria", form);

        // current task
        Collection<WorkOrderTaskForm> currentTasks = getCurrentTasks(process);
        request.setAttribute("currTasks", currentTasks);

        time = System.currentTimeMillis() - time;
        logger.debug("The time to get process and logs: " + time);

        //for export
        if ("export".equals(request.getParameter("exportData"))) {

            List<WorkOrderTaskForm> allTasks = new ArrayList<WorkOrderTaskForm>();

            allTasks.addAll(currentTasks);
            allTasks.addAll(forms);

            ExportUtility exportUtility = new ExportUtility();

            exportUtility.exportDataToExcel(request, response, form, allTasks, TableConfigHelper.getTableConfigFile(),
                    WORKFLOW_MESSAGE_RESOURCES_FILE_NAME);

            return null;
        }
        return mapping.findForward(FORWARD);

    }

    /**
     * Total history records: the primary log count, or, when that is zero, the fallback's count
     * over all of the process's tokens.
     */
    private int getNodeLogCount(WorkflowProcess process, WorkflowLogService logService, WorkflowLogManager fallbackLogService) {

        int nodeLogCount = logService.getNodeLogCount(process);
        if (nodeLogCount == 0) {

            nodeLogCount = fallbackLogService.getHistoryTasksCount(process.findAllTokens());
        }
        return nodeLogCount;
    }

    /**
     * Fetches one page of history node logs from the primary log service and falls back to the
     * manager when that page is empty. The two services take paging in opposite orders:
     * findNodeLogs gets start then count, getHistoryTasks gets count then start.
     */
    private List<NodeLog> getNodeLogs(
            WorkflowProcess process,
            WorkflowLogService logService,
            WorkflowLogManager fallbackLogService,
            int recordsCount,
            int startingRecordNumber) {

        List<NodeLog> nodeLogs = logService.findNodeLogs(process, startingRecordNumber, recordsCount);
        if (nodeLogs.isEmpty()) {
            nodeLogs = fallbackLogService.getHistoryTasks(process.findAllTokens(), recordsCount, startingRecordNumber);
        }

        return nodeLogs;
    }

    /**
     * Lists live work: for each token, a form for its current node and possibly one for its
     * predicted next node.
     */
    private Collection<WorkOrderTaskForm> getCurrentTasks(WorkflowProcess process) {
        List<WorkOrderTaskForm> tasks = new ArrayList<WorkOrderTaskForm>();

        for (CustomToken token : process.findAllTokens()) {
            ProcessStatus status = token.getStatus();

            // we only want the active children, ignore finished nodes
            if (!token.isRoot() && (status == ProcessStatus.COMPLETED || status == ProcessStatus.CANCELLED)) {
                // Finished child tokens are skipped, but the root token is always kept, so even a
                // completed process shows its root's current node.
                continue;
            }

            // add the current node
            tasks.add(getCurrentTask(token));

            // add the next node for a single token which is not an active group
            if (!token.hasActiveChildren() && status != ProcessStatus.CANCELLED && status != ProcessStatus.COMPLETED) {
                // A next-node row is added only for an unfinished token with no active children;
                // those children get their own rows from this same loop.
                WorkOrderTaskForm taskForm = getNextTask(token);
                if (taskForm != null) {
                    tasks.add(taskForm);
                }
            }
        }

        return tasks;
    }

    /**
     * Builds the form for the node the token currently sits on.
     */
    private WorkOrderTaskForm getCurrentTask(CustomToken token) {
        Node node = token.getCurrentNode();

        // create the form to display all the attributes
        WorkOrderTaskForm currentTask = getWOTForm(node, token);

        logger.debug("Current Task: " + currentTask);
        return currentTask;
    }

    /**
     * Predicts the pending node after the token's current one, or null when there is none.
     */
    private WorkOrderTaskForm getNextTask(CustomToken token) {
        // A token whose node is an end state has no next node to show.
        if (token.getNode() instanceof EndState) {
            // ignore the end state node
            return null;
        }

        Node current = token.getCurrentNode();

        WorkflowTemplate template = token.getProcessInstance().getProcessDefinition();
        // The visitor is seeded with the current node and the template is walked depth-first;
        // whatever it reports as next is used, and null means no successor.
        NextNodeVisitor visitor = new NextNodeVisitor(current);
        template.depthFirstTraversal(visitor);
        Node next = visitor.getNext();
        if (next == null) {
            return null;
        }

        logger.debug("Next Node " + next.getName());

        // create the form to display all the attributes
        WorkOrderTaskForm nextTask = new WorkOrderTaskForm(next, getResourceGroupName(next));
        // A pending node has not started, so it shows 0 percent and PENDING, and it carries the
        // token's name as its branch.
        nextTask.setTaskStatus(PERCENT_COMPLETE_0);
        nextTask.setNodeOperationalStatus(PROCESS_STATUS_PENDING);
        nextTask.setBranchName(token.getName());
        return nextTask;
    }

    private WorkOrderTaskForm getWOTForm(Node node, CustomToken token) {
        // Builds a live token's current-node form: messages link, percent complete, start date and
        // operational status.
        WorkOrderTaskForm form = new WorkOrderTaskForm(node, token, getResourceGroupName(node));
        form.setTaskName(node.getName());

        // add the messages link
        form.setVisited(false);
        // Link rules come from isShowLink; a process state counts as visited without any log and
        // links to its sub-process when one exists.
        if (isShowLink(node)) {
            // check whether the event was visited
            if (node instanceof ProcessState) {
                form.setVisited(true);
                WorkflowProcess process = token.getSubProcessInstance();
                if (process != null) {
                    form.setSubProcessId(process.getId());
                }
            } else {
                // Zero means no message log yet; the primary service is asked only when it holds
                // logs for this process, otherwise the manager is.
                Long logid = 0l;
                if (getLogService().hasLogs(token.getProcessInstance().getId())) {
                    logid = getLogService().getCurrentNodeMessageLogId(token.getProcessInstance().getId(), token.getId(), node.getId());
                } else {
                    WorkflowLogManager service = getService(WorkflowLogManager.class);
                    logid = service.getCurrentTaskMessagesKey(token, node);
                }

                // Only a positive log id marks the node visited and yields a current-task key,
                // e.g. log 345 on token 7 and node 12 gives "345-7-12".
                if (logid > 0) {
                    form.setVisited(true);
                    form.setCurrentTaskMessagesKey(key(token.getId(), node.getId(), logid));
                }
            }
        }

        // set the percentage complete if applicable
        ProcessStatus status = token.getStatus();
        String percent = null;
        // RUNNING or BUSY asks the progress strategy, COMPLETED gives 100, and any other status,
        // or a null strategy result, ends up as 0.
        if (status == ProcessStatus.RUNNING || status == ProcessStatus.BUSY) {
            percent = ((IProgressTrackingStrategy) ServiceRegistry.getDefault().lookup(IProgressTrackingStrategy.class))
                    .calculatePercentComplete(token);
        } else if (status == ProcessStatus.COMPLETED) {
            percent = PERCENT_COMPLETE_100;
        }

        form.setTaskStatus((percent == null ? PERCENT_COMPLETE_0 : percent));

        Date startDate;
        // A node group takes the time the token entered the super state, a start state takes the
        // token's start, and any other node takes the time the token entered it.
        if (node instanceof NodeGroup) {
            startDate = token.getSuperStateEnter();
        } else if (node instanceof StartState) {
            startDate = token.getStart();
        } else {
            startDate = token.getNodeEnter();
        }
        form.setStartDate(startDate);

        String nodeOperationalStatus;
        // Any status other than running or busy shows its own name, e.g. COMPLETED or CANCELLED.
        if (status == ProcessStatus.RUNNING || status == ProcessStatus.BUSY) {
            nodeOperationalStatus = PROCESS_STATUS_ACTIVE_BUSY;
        } else {
            nodeOperationalStatus = status.toString();
        }

        form.setNodeOperationalStatus(nodeOperationalStatus);
        form.setBranchName(token.getName());

        return form;
    }

    /*
     * Calculates the Idle & Busy time running
     */
    private void calculateRunningTime(WorkOrderTaskForm form, List<NodeLog> logs) {
        // Splits the process's elapsed time into a running percent, the sum of the enter-to-leave
        // spans of the given logs, and an idle percent for the rest. An open process is measured
        // up to now, logs without a leave time are skipped, and only the page of logs passed in
        // counts. Example: a process open 1,000 s with logs of 150 s and 100 s gives running 25
        // and idle 75.
        WorkflowProcess process = form.getProcess();
        long end = new Date().getTime();
        if (process.getEnd() != null) {
            end = process.getEnd().getTime();
        }

        long total = end - process.getStart().getTime();

        long running = 0;
        for (NodeLog log : logs) {
            if (log.getLeave() == null) {
                continue;
            }

            long delta = log.getLeave().getTime() - log.getEnter().getTime();
            running = running + delta;
        }

        // Integer division truncates, e.g. 333 s of 1,000 s gives running 33 and idle 67.
        long percent = (running * 100) / total;

        form.setRunning(String.valueOf(percent));
        form.setIdle(String.valueOf(100 - percent));
    }

    /**
     * Turns history node logs into completed-task forms. Root-token logs are added in log order,
     * while child-token logs are held per token and flushed just before the next root-token form
     * and at the end. Example: logs root A, t5 B, t6 C, t5 D, root E come out A, B, D, C, E, with
     * branches in first-seen order because the map is a LinkedHashMap. It is synchronized because
     * tokenTasksMap is an instance field that every call fills and drains.
     */
    private synchronized List<WorkOrderTaskForm> getWOTForms(WorkflowProcess process, List<NodeLog> logs) {
        List<WorkOrderTaskForm> forms = new ArrayList<WorkOrderTaskForm>();

        for (int i = 0; i < logs.size(); ++i) {
            NodeLog log = logs.get(i);
            // Swaps the log's token for the process's own token with the same id, which the form
            // then reads for parent, name and process.
            log.setToken(process.findToken(log.getToken().getId()));

            // determine the node id
            long nodeId = ((log.getNode().getId() > 0) ? log.getNode().getId() : Long.valueOf(log.getNode().getName()));
            // A node id of zero or less is replaced by the log node's name parsed as a number,
            // e.g. id 0 named "42" gives 42. getNodes walks the whole template again for every
            // log, and a log with no matching node yields no form.
            for (Node node : getNodes(process.getProcessDefinition())) {
                if (node.getId() != nodeId) {
                    continue;
                }

                String groupName = getResourceGroupName(node);

                // create the form to display this data
                WorkOrderTaskForm form = new WorkOrderTaskForm(node, log.getToken(), groupName);
                form.setTaskName(node.getName());

                // add the messages link
                if (isShowLink(node)) {
                    // Any linkable history node gets a key of log id, token id and node id.
                    form.setVisited(true);
                    form.setHistoryTaskMessagesKey(key(log.getToken().getId(), nodeId, log.getId()));
                } else {
                    form.setVisited(false);
                }

                form.setTaskStatus(PERCENT_COMPLETE_100);
                form.setStartDate(log.getEnter());
                form.setEndDate(log.getLeave());
                form.setNodeOperationalStatus(ProcessStatus.COMPLETED.toString());
                form.setWorkOrderNo(String.valueOf(log.getToken().getProcessInstance().getId()));

                // We want to categorize the logical branches
                if (form.getToken().getParent() != null) {
                    // Set the depth to 1.  We show these as sub-nodes
                    form.setDepth(1);
                    // A token with a parent marks a branch: the form is indented at depth 1 and
                    // held under its token instead of being added now.
                    form.setBranchName(form.getToken().getName());
                    // now categorize by branch for this token
                    categorizeAndHold(form);
                } else {
                    // always add anything sitting in our maps
                    forms.addAll(getAndClearLists());
                    // add the current task
                    forms.add(form);
                }
                // Only the first node with the matching id is used.
                break;
            }
        }
        // Add any stuff that we didn't complete processing in the loop
        forms.addAll(getAndClearLists());
        return forms;
    }

    // A map of branches and tasks for each branch
    private Map<String, List<WorkOrderTaskForm>> tokenTasksMap = new LinkedHashMap<String, List<WorkOrderTaskForm>>();

    /**
     * Drains every held branch list in insertion order and removes each from the map, so the next
     * flush starts empty.
     */
    private List<WorkOrderTaskForm> getAndClearLists() {
        List<WorkOrderTaskForm> tasks = new ArrayList<WorkOrderTaskForm>();

        for (Iterator<List<WorkOrderTaskForm>> iter = tokenTasksMap.values().iterator(); iter.hasNext();) {
            tasks.addAll(iter.next());
            iter.remove();
        }

        return tasks;
    }

    private void categorizeAndHold(WorkOrderTaskForm taskForm) {
        // Branches are keyed by the token id as a string; the first form for a token creates its
        // list.
        String tokenID = Long.toString(taskForm.getToken().getId());
        if (!tokenTasksMap.containsKey(tokenID)) {
            // We have a new branch
            tokenTasksMap.put(tokenID, new ArrayList<WorkOrderTaskForm>());
        }
        tokenTasksMap.get(tokenID).add(taskForm);
    }

    /**
     * Decides whether a node gets a messages link: task nodes and node groups only when they have
     * a resource group id, start and process states always, and every other node never.
     */
    private boolean isShowLink(Node node) {
        if (node instanceof AbstractTaskNode && ((AbstractTaskNode) node).getResourceGroupID() != null) {
            return true;
        }

        if (node instanceof NodeGroup && ((NodeGroup) node).getResourceGroupID() != null) {
            return true;
        }

        if (node instanceof StartState) {
            return true;
        }

        // a ProcessState may or not have started but we will always show the link
        if (node instanceof ProcessState) {
            return true;
        }

        return false;
    }

    // returns the name of the resource group assigned to the node, if any
    private String getResourceGroupName(Node node) {
        // Returns null for nodes without resource group support, without a group id, or whose
        // group the resource manager cannot find; a FinderException is logged as a warning, not
        // thrown.
        if (!(node instanceof ResourceGroupAware)) {
            return null;
        }

        ResourceGroupAware aware = (ResourceGroupAware) node;
        ResourceGroup group = null;
        if (aware.getResourceGroupID() == null) {
            return null;
        }

        try {
            ResourceManagement rm = (ResourceManagement) ServiceRegistry.getDefault().lookup(ResourceManagement.class);
            group = rm.getResourceGroup(aware.getResourceGroupID());
        } catch (FinderException e) {
            logger.warn("Exception in finding resource group for id: " + aware.getResourceGroupID(), e);
        }

        if (group != null) {
            logger.debug("Resource Group Name: " + group.getName());
            return group.getName();
        }

        return null;
    }

    /**
     * Call Back method for the Work Order Task Details Screen
     *
     * @param mapping   ActionMapping
     * @param actionform   ActionForm
     * @param request   HttpServletRequest
     * @param response  HttpServletResponse
     * @return ActionForward
     * @throws Exception if exception occurred  
     */
    public ActionForward getWorkOrderTaskDetails(final ActionMapping mapping, final ActionForm actionform,
            final HttpServletRequest request, final HttpServletResponse response) throws Exception {

        WorkOrderTaskDetailsForm form = (WorkOrderTaskDetailsForm) actionform;
        PageSizeHandler pageSizeHandler = new PageSizeHandler("WorkOrderTaskDetails_pageSize");
        updatePageSize(form, pageSizeHandler, request, response);
        long id = form.getWorkOrderNo();

        // A history key of "-1" means the link came from a live task, so the current-task key is
        // used instead and the fallbacks below differ; logid() would reject "-1" itself.
        String key = form.getHistoryTaskMessagesKey();
        boolean current = key.equals("-1");
        if (current) {
            key = form.getCurrentTaskMessagesKey();
        }

        // get all the messages
        List<WorkflowMessageLog> logs = getMessageLogs(id, current, key, form.getSearchCriteria());
        // get the total count
        int count = getMessagesLogCount(id, current, key);

        // Iteration counts exist only for history tasks; a live task gets -1 for both.
        if (!current) {
            int[] array = getTaskNodeIteration(id, tokenId(key), nodeId(key), logid(key));

            form.setIteration(array[0]);
            form.setTotalIterations(array[1]);
        } else {
            form.setIteration(-1);
            form.setTotalIterations(-1);
        }

        // now create the form beans to be displayed
        Collection<WorkflowMessageLogForm> forms = new ArrayList<WorkflowMessageLogForm>();
        for (final WorkflowMessageLog log : logs) {
            // The message text is re-indented in place before the form bean is built from the log.
            formatMessage(log);
            WorkflowMessageLogForm logform = new WorkflowMessageLogForm(log);

            // Resource names are looked up one log at a time; every row shares the form's group
            // name, which is blank when the form has none.
            if (log.getResource() != null) {
                Resource resource = getService(ResourceManagement.class).getResource(log.getResource().getId());
                logform.setResourceName(resource.getName());
            }

            String group = (form.getResourceGroupName() != null ? form.getResourceGroupName() : "");
            logform.setResourceGroupName(group);

            forms.add(logform);
        }

        form.setWorkflowMessageLogs(forms);

        logger.debug("Count " + count);
        form.setTotalRecords(count);
        request.setAttribute("Search_Criteria", form);

        return mapping.findForward(FORWARD_TO_TASK_DETAILS);
    }

    /**
     * Counts the task's messages through the primary service; a current task's zero count is
     * returned as is.
     */
    private int getMessagesLogCount(long id, boolean current, String key) {
        int count = getLogService().getMessageLogsCount(id, tokenId(key), nodeId(key), logid(key));

        // if count == 0, use the fallback, too, as all the messages could have been re-routed to the fallback.
        if (count == 0 && !current) {
            count = getService(WorkflowLogManager.class).getHistoryTaskMessagesCount(logid(key));
        }
        return count;
    }

    /**
     * Fetches one page of a task's messages, sorted by the last search parameter that has a
     * sorting order and is not a variable instance; with none, orderBy stays null and the order
     * descending. The primary service returns MessageLog wrappers that are unwrapped below. If its
     * page is empty, the manager's current-task or history query answers instead, with the same
     * paging and sort.
     */
    private List<WorkflowMessageLog> getMessageLogs(long id, boolean current, String key, SearchCriteria criteria) {
        long logid = logid(key);
        long tokenId = tokenId(key);
        long nodeId = nodeId(key);
        String orderBy = null;
        SortingOrder order = SortingOrder.DESCENDING;

        for (SearchParameterBase param : criteria.getSearchList()) {
            // we are only looking at one field for sorting at the moment
            if (param.getSortingOrder() != null && !param.isVarInstance()) {
                orderBy = param.getFieldName();
                order = param.getSortingOrder();
            }
        }
        int count = criteria.getRecordsCount();
        int start = criteria.getStartingRecordNumber();
        // The primary service takes a descending flag rather than the SortingOrder itself.
        List<MessageLog> logs = getLogService().findMessageLogs(id, tokenId, nodeId, logid, count, start, orderBy,
                order.equals(SortingOrder.DESCENDING));

        // The delegate may have returned nothing because it was re-routed to the fallback.  Consult the fallback...
        if (logs.isEmpty()) {
            WorkflowLogManager service = getService(WorkflowLogManager.class);
            if (current) {
                return service.getCurrentTaskMessages(logid, count, start, orderBy, order);
            }

            return service.getHistoryTaskMessages(logid, count, start, orderBy, order);
        }

        List<WorkflowMessageLog> list = new ArrayList<WorkflowMessageLog>();
        for (MessageLog log : logs) {
            list.add(log.getLog());
        }

        return list;
    }

    /**
     * Re-indents an XML message in place with four-space indentation. A null message is left
     * alone, and a message that fails to parse or transform keeps its original text with a warning
     * logged.
     */
    private void formatMessage(WorkflowMessageLog messageLog) {
        String msg = messageLog.getMessage();
        if (msg == null) {
            return;
        }

        try {
            Document xmlDoc = XMLDocumentUtility.loadXml(msg);
            StringWriter sw = new StringWriter();
            TransformerFactory tFactory = TransformerFactory.newInstance();
            // A factory that does not recognise this attribute throws IllegalArgumentException,
            // which the catch below turns into leaving the message unchanged.
            tFactory.setAttribute("indent-number", new Integer(4));
            Transformer transformer = tFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(xmlDoc.getDocumentElement()), new StreamResult(sw));
            msg = sw.getBuffer().toString();
            messageLog.setMessage(msg);
        } catch (Exception ex) {
            logger.warn("Failed to load the Message XML into a document.", ex);
        }
    }

    // Update the pagesize based on user input
    private void updatePageSize(final PaginationAndSortingForm form, final PageSizeHandler pageSizeHandler,
            final HttpServletRequest request, final HttpServletResponse response) {

        // Only a positive size from the handler overrides the form, so zero or a negative value
        // keeps the form's current page size.
        int pageSize = pageSizeHandler.getPageSize(request, response);
        if (pageSize > 0) {
            form.setPageSize(pageSize);
        }
    }

    /**
     * Return Node's current iteration and the total number of iterations
     *
     * @param id      long
     * @param tokenId long
     * @param nodeId  long
     * @param logid   long
     * @return array where the 0 is the Node's current iteration and 1 is the total number of iterations
     */
    private int[] getTaskNodeIteration(long id, long tokenId, long nodeId, long logid) {
        // The primary service is asked first; its total is read only when the iteration is
        // positive, otherwise both figures come from the manager by log id.
        int numIterations = -1;
        int iteration = getLogService().getNodeIteration(id, tokenId, nodeId, logid);
        if (iteration > 0) {
            numIterations = getLogService().getNodeNumIterations(id, tokenId, nodeId);
        } else {
            WorkflowLogManager service = getService(WorkflowLogManager.class);
            iteration = service.getHistoryTaskIteration(logid);
            numIterations = service.getHistoryTaskNumIterations(logid);
        }

        return new int[]{iteration, numIterations};
    }

    /**
     * Obtain the list of nodes for the given process
     *
     * @param template WorkflowTemplate
     * @return List of nodes for the given process
     */
    private List<Node> getNodes(WorkflowTemplate template) {
        // Collects every node of the template in breadth-first order through the visitor callback.
        final List<Node> nodes = new ArrayList<Node>();

        template.breadthFirstTraversal(new NodeVisitor() {

            public void visit(Node node) {
                nodes.add(node);
            }
        });

        return nodes;
    }

    /**
     * @return message/log service.
     */
    private WorkflowLogService getLogService() {
        return getService(WorkflowLogService.class);
    }

    private <T> T getService(Class<T> clazz) {
        // The cast is unchecked, so a registry entry of the wrong type surfaces as a
        // ClassCastException where the result is used.
        return (T) ServiceRegistry.getDefault().lookup(clazz);
    }

    /**
     * @param key task key
     * @return token id parsed from task key
     */
    private long tokenId(String key) {
        // Takes the text between the first and last separator, e.g. "345-7-12" gives 7.
        return Long.valueOf(key.substring(key.indexOf(SEPARATOR) + 1, key.lastIndexOf(SEPARATOR)));
    }

    /**
     * @param key task key
     * @return node id parsed from task key
     */
    private long nodeId(String key) {
        // Takes the text after the last separator, e.g. "345-7-12" gives 12.
        return Long.valueOf(key.substring(key.lastIndexOf(SEPARATOR) + 1));
    }

    /**
     * @param key task key
     * @return logId parsed from key
     */
    private long logid(String key) {
        // Rejects the "-1" placeholder key, which has no log id part.
        if (key.equals("-1")) {
            throw new IllegalArgumentException();
        }
        // Takes the text before the first separator, e.g. "345-7-12" gives 345.
        return Long.valueOf(key.substring(0, key.indexOf(SEPARATOR)));
    }

    /**
     * @param tokenId token id
     * @param nodeId  node id
     * @param time    log id
     * @return task key, holding log id, token id and node id
     */
    private String key(long tokenId, long nodeId, long time) {
        // The log id comes first although it is the last parameter: key(7, 12, 345) gives
        // "345-7-12".
        return time + SEPARATOR + tokenId + SEPARATOR + nodeId;
    }

}
