/*
 * A Struts dispatch action that builds the task views of one work order: the current and past
 * tasks, the message logs of a single task, and the process variables as XML. The task view first
 * finds the process either in the process cache or, failing that, through an express search.
 * Current tasks come from live tokens when the process is cached, or from the search result's
 * token when it is not. History rows come from one page of node logs. Each row that links to
 * messages carries a "logid-tokenId-nodeId" key, and the details view later splits that key to
 * fetch the messages, with WorkflowLogManager as a fallback source when the log service returns
 * nothing.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.core.AbstractTaskNode;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.Datatype;
import com.sysavio.workflow.core.NodeGroup;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.ResourceGroupAware;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.NodeVisitor;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.driver.search.SearchParameterBase;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.ValueParameter;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.driver.service.IProgressTrackingStrategy;
import com.sysavio.workflow.driver.template.ITemplateService;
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
import com.sysavio.workflow.web.util.CommonUtils;
import com.sysavio.workflow.web.util.ExportUtility;
import com.sysavio.workflow.web.util.NextNodeVisitor;
import com.sysavio.workflow.web.util.PageSizeHandler;
import com.sysavio.workflow.web.util.TableConfigHelper;
import com.sysavio.workflow.web.util.TaskFormParameter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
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
 * Action Class for WorkOrder.
 * 
 * 
 */
public class WorkOrderTaskAction extends BaseDispatchAction
{

    /**
     * Joins the three parts of a task messages key. key() writes the log id, the token id and the
     * node id in that order, and logid(), tokenId() and nodeId() split on the first and last
     * separator, so "42-7-15" yields log id 42, token id 7 and node id 15.
     */
    private static final String SEPARATOR = "-";

    private static final String FORWARD = "workOrderTaskView";

    private static final String FORWARD_TO_TASK_DETAILS = "workOrderTaskDetails";

    private static final String FORWARD_TO_ERROR = "error";

    private static final String ERROR_WO_NOTFOUND = "error.workorder.notfound";

    private static final String ERROR_WO_NOTFOUND_NEW_TEMPLATE = "error.workorder.notfound.newTemplate";

    private static final Logger logger = Logger.getLogger(WorkOrderTaskAction.class);

    /**
     * Shown as the operational status of a current task whose token is RUNNING or BUSY; any other
     * status is shown as its own string form.
     */
    private static final String PROCESS_STATUS_ACTIVE_BUSY = "IN PROCESS";

    private static final String PROCESS_STATUS_PENDING = "PENDING";

    /**
     * Percent-complete values are kept as strings: 0 for pending, unknown and unfinished tasks,
     * and 100 for completed tasks and for every history row.
     */
    private static final String PERCENT_COMPLETE_0 = "0";

    private static final String PERCENT_COMPLETE_100 = "100";

    /**
     * Bundle name passed to the Excel export together with the table config file.
     */
    private static final String WORKFLOW_MESSAGE_RESOURCES_FILE_NAME = "WorkFlowMessageResources";

    /**
     * Shows the current and past tasks of a work order, or exports them when requested.
     * 
     * @param mapping The ActionMapping used to select this instance.
     * @param actionForm The Action Form
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     * @throws Exception if the application business logic throws an exception
     */
    public ActionForward getWorkOrderTask(ActionMapping mapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        WorkOrderTaskForm form = (WorkOrderTaskForm) actionForm;
        // The page size remembered under this handler name is applied before the form's search
        // criteria are read, so the node log page below uses it.
        PageSizeHandler handler = new PageSizeHandler("WorkOrderTasks_pageSize");
        updatePageSize(form, handler, request, response);
        long id = -1;
        long time = System.currentTimeMillis();

        WorkflowProcess process = null;
        WFSearchResult result = null;
        WorkflowTemplate template = null;

        IPersistenceService persistenceService = ServiceRegistry.getDefault().lookup(
                IPersistenceService.class);
        ICacheService<WorkflowProcess> cache = (ICacheService<WorkflowProcess>) ServiceRegistry.getDefault().lookup(
                "Process Cache");
        IProcessSearchService processSearchService = ServiceRegistry.getDefault()
                .lookup(IProcessSearchService.class);
        ITemplateService templateLoaderService = ServiceRegistry.getDefault()
                .lookup(ITemplateService.class);

        // Stays empty unless a branch below fills it, so the export step can always add it to the
        // combined list.
        Collection<WorkOrderTaskForm> currentTasks = Collections.emptyList();

        try
        {
            // A non-empty work order number is parsed and looked up in the process cache.
            // Otherwise a request key is read as a token id, the token is loaded from persistence,
            // and its process supplies the id, which is written back into the form. A non-numeric
            // value throws NumberFormatException, which ends in the not-found error below.
            if (form.getWorkOrderNo() != null && form.getWorkOrderNo().length() > 0)
            {
                id = Long.parseLong(form.getWorkOrderNo());
                process = cache.get(id);
            }
            else if (form.getRequestKey() != null)
            {
                long tokenId = Long.parseLong(form.getRequestKey());
                process = persistenceService.getToken(tokenId).getProcessInstance();
                id = process.getId();
                form.setWorkOrderNo(String.valueOf(id));
            }

            if (process != null)
            {
                // An inactive process is treated like a missing one: this bare Exception is caught
                // below and produces the not-found message with the id.
                if (!process.isActive())
                    throw new Exception();

                form.setProcessInCache(true);
                form.setProcess(process);
                template = process.getProcessDefinition();
                // A cached process has live tokens, so its current tasks are read from them
                // directly and the search result stays null.
                currentTasks = getCurrentTasks(process);
                request.setAttribute("currTasks", currentTasks);

                if (process.getNote() != null)
                    form.setText(process.getNote().getText());
            }
            else
            {
                // A process not in the cache is found by an express search on the numeric id, and
                // only the first result is used. An empty list makes get(0) throw, which also
                // lands in the not-found error. The active flag is a string here, so anything
                // Boolean.valueOf does not read as true counts as inactive.
                SearchCriteria criteria = new SearchCriteria();
                criteria.addParameter(new ValueParameter("id", SearchType.NUMERIC, false, form.getWorkOrderNo()));
                List<WFSearchResult> results = processSearchService.expressSearch(criteria);
                result = results.get(0);
                if (!Boolean.valueOf(result.getIsActive()))
                    throw new Exception();

                form.setProcessInCache(false);
                form.setProcessProperties(result);
                // The template may be null; the helpers below then return empty lists and a zero
                // count instead of failing.
                template = templateLoaderService.getTemplateByFullName(result.getProcessDefinitionName());
            }

            logger.debug("ID " + id);

            WorkflowLogService logService = ServiceRegistry.getDefault().lookup(
                    WorkflowLogService.class);

            // Only one page of node logs is fetched, using the form's record count and starting
            // record. The total is counted separately so the page controls know how many records
            // exist.
            SearchCriteria criteria = form.getSearchCriteria();
            List<NodeLog> logs = getNodeLogs(template, id, logService, criteria.getRecordsCount(),
                    criteria.getStartingRecordNumber());

            if (!form.isProcessInCache())
            {
                // With no live tokens, the single current task is rebuilt from the search result's
                // token and the page of node logs.
                currentTasks = getCurrentTasks(result, template, logs);
                request.setAttribute("currTasks", currentTasks);
            }
            List<WorkOrderTaskForm> forms = getTaskHistoryLogs(template, id, logs, process);
            request.setAttribute("col", forms);

            form.setTotalRecords(getNodeLogCount(template, id, logService));
            request.setAttribute("Search_Criteria", form);

            time = System.currentTimeMillis() - time;
            logger.debug("The time to get process and logs: " + time);

            // On export, the current tasks followed by this page's history rows are written to
            // Excel. Returning null tells Struts not to forward, because the response has already
            // been written.
            if ("export".equals(request.getParameter("exportData")))
            {
                List<WorkOrderTaskForm> allTasks = new ArrayList();
                allTasks.addAll(currentTasks);
                allTasks.addAll(forms);

                ExportUtility exportUtil = new ExportUtility();
                exportUtil.exportDataToExcel(request, response, form, allTasks, TableConfigHelper.getTableConfigFile(),
                        WORKFLOW_MESSAGE_RESOURCES_FILE_NAME);
                return null;
            }

            return mapping.findForward(FORWARD);

        }
        catch (ClassCastException e)
        {
            // A ClassCastException anywhere in the try block is reported with the new-template
            // message. Java requires this narrower handler to come before the general one.
            ActionMessages actionMessages = new ActionMessages();
            ActionMessage actionMessage = new ActionMessage(ERROR_WO_NOTFOUND_NEW_TEMPLATE, String.valueOf(id));
            actionMessages.add(ActionMessages.GLOBAL_MESSAGE, actionMessage);
            saveErrors(request, actionMessages);

            return mapping.findForward(FORWARD_TO_ERROR);
        }
        catch (Exception e)
        {
            // Every other failure, including parse errors, an empty search and an inactive
            // process, gives the not-found message with whatever id was reached, which stays -1 if
            // none was.
            ActionMessages actionMessages = new ActionMessages();
            ActionMessage actionMessage = new ActionMessage(ERROR_WO_NOTFOUND, String.valueOf(id));
            actionMessages.add(ActionMessages.GLOBAL_MESSAGE, actionMessage);
            saveErrors(request, actionMessages);

            return mapping.findForward(FORWARD_TO_ERROR);

        }
    }

    private int getNodeLogCount(WorkflowTemplate template, long id, WorkflowLogService logService)
    {
        // A null template gives zero, which matches the empty history that getNodeLogs returns for
        // it.
        return template == null ? 0 : logService.getNodeLogCount(template, id);
    }

    /**
     * The caller passes the record count before the starting record, while findNodeLogs receives
     * start before count. A null template gives an empty list.
     */
    private List<NodeLog> getNodeLogs(WorkflowTemplate template, long id, WorkflowLogService service,
            int count, int start)
    {
        List<NodeLog> logs = Collections.emptyList();
        return template == null ? logs : service.findNodeLogs(template, id, start, count);
    }

    /**
     * Each token contributes its current node. A non-root token that is COMPLETED or CANCELLED is
     * skipped, while the root token is always listed. A token that is neither finished nor
     * cancelled and has no active children also gets its predicted next node as a pending row, so
     * the end of each live branch shows where it goes next.
     */
    private Collection<WorkOrderTaskForm> getCurrentTasks(WorkflowProcess process)
    {
        List<WorkOrderTaskForm> tasks = new ArrayList();

        for (CustomToken token : process.findAllTokens())
        {
            ProcessStatus status = token.getStatus();
            if (!token.isRoot() && (status == ProcessStatus.COMPLETED || status == ProcessStatus.CANCELLED))
                continue;
            tasks.add(getCurrentTask(token));
            if (!token.hasActiveChildren() && status != ProcessStatus.CANCELLED
                    && status != ProcessStatus.COMPLETED)
            {
                WorkOrderTaskForm taskForm = getNextTask(token);
                if (taskForm != null)
                    tasks.add(taskForm);
            }
        }

        return tasks;
    }

    private Collection<WorkOrderTaskForm> getCurrentTasks(WFSearchResult result, WorkflowTemplate template,
            List<NodeLog> logs)
    {
        // Returns at most one row, and an empty set when either the template or the token's node,
        // matched by name, is missing.
        if (template == null)
            return Collections.emptySet();

        Node node = getNode(template, result.getToken().getNodeName());
        if (node == null)
            return Collections.emptySet();
        String status = result.getToken().getOperationalStatusStr();
        WorkOrderTaskForm form = new WorkOrderTaskForm(node, getResourceGroupName(node));
        form.setTaskStartTime(CommonUtils.formatTime(result.getToken().getEndTime()));
        form.setTaskEndTime(CommonUtils.formatTime(result.getToken().getEndTime()));
        form.setVisited(false);
        // The row shows 100 only when the token's operational status string equals COMPLETED's
        // string; every other status shows 0.
        form.setTaskStatus(ProcessStatus.COMPLETED.toString().equals(status) ? PERCENT_COMPLETE_100
                : PERCENT_COMPLETE_0);
        form.setNodeOperationalStatus(status);

        Long logid = 0l;
        // The row is marked visited, and gets a key, only when the log service has logs for the
        // process and returns a positive message log id for this node.
        if (getLogService().hasLogs(result.getProcessId()))
        {
            logid = getLogService().getCurrentNodeMessageLogId(result.getProcessId(), node.getId());
            if (logid > 0)
            {
                form.setVisited(true);
                form.setCurrentTaskMessagesKey(key(result.getToken().getTokenId(), node.getId(), logid));
            }
        }
        return Collections.singleton(form);
    }

    private WorkOrderTaskForm getCurrentTask(CustomToken token)
    {
        Node node = token.getCurrentNode();
        WorkOrderTaskForm currentTask = getCurrentTaskForm(node, token);
        logger.debug("Current Task: " + currentTask);
        return currentTask;
    }

    private WorkOrderTaskForm getNextTask(CustomToken token)
    {
        // A token at an end state has no next task. Otherwise NextNodeVisitor walks the template
        // depth first from the current node, and a null result also means no next row.
        if (token.getNode() instanceof EndState)
            return null;
        Node current = token.getCurrentNode();
        WorkflowTemplate template = token.getProcessInstance().getProcessDefinition();
        NextNodeVisitor visitor = new NextNodeVisitor(current);
        template.depthFirstTraversal(visitor);
        Node next = visitor.getNext();
        if (next == null)
            return null;
        logger.debug("Next Node " + next.getName());
        // The predicted row is always PENDING at 0 percent and carries the token's name as its
        // branch.
        WorkOrderTaskForm nextTask = new WorkOrderTaskForm(next, getResourceGroupName(next));
        nextTask.setTaskStatus(PERCENT_COMPLETE_0);
        nextTask.setNodeOperationalStatus(PROCESS_STATUS_PENDING);
        nextTask.setBranchName(token.getName());
        return nextTask;
    }

    private WorkOrderTaskForm getCurrentTaskForm(Node node, CustomToken token)
    {
        // The link and key are set only for nodes that isShowLink accepts. A process state is
        // always visited and carries the sub-process id when the token has one, but it never gets
        // a message key.
        WorkOrderTaskForm form = new WorkOrderTaskForm(node, token, getResourceGroupName(node));
        form.setTaskName(node.getName());
        form.setVisited(false);
        if (isShowLink(node))
        {
            if (node instanceof ProcessState)
            {
                form.setVisited(true);
                WorkflowProcess process = token.getSubProcessInstance();
                if (process != null)
                    form.setSubProcessId(process.getId());
            }
            else
            {
                Long logid = 0l;
                // The log service is asked first. If it holds no logs for this process, the log id
                // comes from WorkflowLogManager, where the engine registers one. Only a positive log
                // id makes the task visited and gives it a key.
                if (getLogService().hasLogs(token.getProcessInstance().getId()))
                    logid = getLogService().getCurrentNodeMessageLogId(
                            token.getProcessInstance().getId(), node.getId());
                else
                {
                    WorkflowLogManager service = getService(WorkflowLogManager.class);
                    if (service != null)
                        logid = service.getCurrentTaskMessagesKey(token, node);
                }

                if (logid > 0)
                {
                    form.setVisited(true);
                    form.setCurrentTaskMessagesKey(key(token.getId(), node.getId(), logid));
                }
            }

        }

        ProcessStatus status = token.getStatus();
        String percent = null;

        // RUNNING and BUSY ask the progress tracking strategy for a percentage, and COMPLETED is
        // 100. Any other status, or a null answer from the strategy, falls back to 0.
        if (status == ProcessStatus.RUNNING || status == ProcessStatus.BUSY)
        {
            IProgressTrackingStrategy strategy = ServiceRegistry.getDefault()
                    .lookup(IProgressTrackingStrategy.class);
            percent = strategy.calculatePercentComplete(token);
        }
        else if (status == ProcessStatus.COMPLETED)
            percent = PERCENT_COMPLETE_100;

        form.setTaskStatus(percent == null ? PERCENT_COMPLETE_0 : percent);

        Date startDate;
        // The start date depends on the node kind: the super-state entry time for a node group,
        // the token's start for a start state, and the node entry time for any other node.
        if (node instanceof NodeGroup)
            startDate = token.getSuperStateEnter();
        else
        {
            if (node instanceof StartState)
                startDate = token.getStart();
            else
                startDate = token.getNodeEnter();
        }

        form.setStartDate(startDate);

        String nodeOperationalStatus;
        if (status == ProcessStatus.RUNNING || status == ProcessStatus.BUSY)
            nodeOperationalStatus = PROCESS_STATUS_ACTIVE_BUSY;
        else
            nodeOperationalStatus = status.toString();
        form.setNodeOperationalStatus(nodeOperationalStatus);
        form.setBranchName(token.getName());

        return form;
    }

    /**
     * Builds one row per node log of the current page, in log order, each marked COMPLETED at 100
     * percent with the log's enter and leave times.
     */
    private List<WorkOrderTaskForm> getTaskHistoryLogs(WorkflowTemplate template, long processId,
            List<NodeLog> logs, WorkflowProcess process)
    {
        List<WorkOrderTaskForm> forms = new ArrayList();
        if (template == null)
            return forms;
        for (NodeLog log : logs)
        {
            // When the logged node has no positive id, its name is parsed as the node id, so a
            // non-numeric name throws NumberFormatException.
            long nodeId = log.getNode().getId() > 0 ? log.getNode().getId() : Long.valueOf(log.getNode()
                    .getName());
            Node node = getNode(template, nodeId);
            String groupName = getResourceGroupName(node);
            WorkOrderTaskForm form = new WorkOrderTaskForm(node, groupName);
            form.setTaskName(node.getName());

            if (isShowLink(node))
            {
                form.setVisited(true);
                // History keys use the node log's own id as the first part; the details view later
                // reads it back through logid().
                form.setHistoryTaskMessagesKey(key(log.getToken().getId(), nodeId, log.getId()));
            }
            else
                form.setVisited(false);

            form.setTaskStatus(PERCENT_COMPLETE_100);
            form.setStartDate(log.getEnter());
            form.setEndDate(log.getLeave());
            form.setNodeOperationalStatus(ProcessStatus.COMPLETED.toString());

            form.setWorkOrderNo(String.valueOf(processId));
            forms.add(form);
        }

        return forms;
    }

    /**
     * Holds task rows grouped by token id string, and LinkedHashMap keeps the tokens in the order
     * they were first added. The map lives on the action instance, so its contents persist between
     * calls until getAndClearLists empties it.
     */
    private Map<String, List<WorkOrderTaskForm>> tokenTasksMap = new LinkedHashMap();

    /**
     * Flattens the groups in token order, keeping each group's insertion order, and removes each
     * group through the iterator so the map ends empty.
     */
    private List<WorkOrderTaskForm> getAndClearLists()
    {
        List<WorkOrderTaskForm> tasks = new ArrayList();
        Iterator<List<WorkOrderTaskForm>> iter = tokenTasksMap.values().iterator();
        while (iter.hasNext())
        {
            tasks.addAll(iter.next());
            iter.remove();
        }
        return tasks;
    }

    /**
     * Adds a row to its token's list, creating the list the first time that token id appears.
     */
    private void categorizeAndHold(WorkOrderTaskForm taskForm, Long tokeId)
    {
        String tokenID = Long.toString(tokeId);
        if (!tokenTasksMap.containsKey(tokenID))
            tokenTasksMap.put(tokenID, new ArrayList());

        tokenTasksMap.get(tokenID).add(taskForm);
    }

    /**
     * Decides whether a task row links to its messages. Task nodes and node groups qualify only
     * when they have a resource group id, while every start state and process state qualifies.
     */
    private boolean isShowLink(Node node)
    {
        if (node instanceof AbstractTaskNode && ((AbstractTaskNode) node).getResourceGroupID() != null)
            return true;

        if (node instanceof NodeGroup && ((NodeGroup) node).getResourceGroupID() != null)
            return true;

        if (node instanceof StartState)
            return true;

        if (node instanceof ProcessState)
            return true;

        return false;
    }

    /**
     * Returns null when the node is not ResourceGroupAware, has no group id, the lookup throws
     * FinderException (logged as a warning) or no group comes back; otherwise it returns the
     * group's name.
     */
    private String getResourceGroupName(Node node)
    {

        if (!(node instanceof ResourceGroupAware))
            return null;

        ResourceGroupAware aware = (ResourceGroupAware) node;

        ResourceGroup group = null;
        if (aware.getResourceGroupID() == null)
            return null;

        try
        {
            ResourceManagement rm = ServiceRegistry.getDefault().lookup(
                    ResourceManagement.class);
            group = rm.getResourceGroup(aware.getResourceGroupID());
        }
        catch (FinderException e)
        {
            logger.warn("Exception in finding resource group for id: " + aware.getResourceGroupID(), e);
        }

        if (group != null)
        {
            logger.debug("Resource Group Name: " + group.getName());
            return group.getName();
        }
        return null;
    }

    public ActionForward getWorkOrderTaskDetails(ActionMapping mapping, ActionForm actionform,
            HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Shows the message logs of one task. The form carries a history key and a current key,
        // and a history key of "-1" means the current task was requested, so the current key is
        // used instead.
        WorkOrderTaskDetailsForm form = (WorkOrderTaskDetailsForm) actionform;
        PageSizeHandler handler = new PageSizeHandler("WorkOrderTaskDetails_pageSize");
        updatePageSize(form, handler, request, response);

        long id = form.getWorkOrderNo();
        String key = form.getHistoryTaskMessagesKey();
        // For example, a history key of "-1" with a current key of "42-7-15" sets current to true
        // and fetches messages for node 15 and log id 42.
        boolean current = key.equals("-1");
        if (current)
            key = form.getCurrentTaskMessagesKey();
        List<WorkflowMessageLog> logs = getMessageLogs(id, current, key, form.getSearchCriteria());
        int count = getMessagesLogCount(id, current, key);
        if (!current)
        {
            // Iteration numbers exist only for history tasks: array[0] is this run of the node and
            // array[1] the total runs. Current tasks get -1 for both.
            int[] array = getTaskNodeIteration(id, tokenId(key), nodeId(key), logid(key));
            form.setIteration(array[0]);
            form.setTotalIterations(array[1]);
        }
        else
        {
            form.setIteration(-1);
            form.setTotalIterations(-1);
        }
        Collection<WorkflowMessageLogForm> forms = new ArrayList();
        for (WorkflowMessageLog log : logs)
        {
            formatMessage(log);
            WorkflowMessageLogForm logform = new WorkflowMessageLogForm(log);
            if (log.getResource() != null)
            {
                // Each log that references a resource triggers its own ResourceManagement lookup
                // to get the resource's name.
                Resource resource = getService(ResourceManagement.class).getResource(log.getResource().getId());
                logform.setResourceName(resource.getName());
            }
            // Every row gets the form's resource group name, or an empty string when the form has
            // none.
            String group = form.getResourceGroupName() != null ? form.getResourceGroupName() : "";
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
     * Falls back to WorkflowLogManager, where the engine registers one, only for a history task
     * whose count from the log service is zero. For the current task a zero count stands.
     */
    private int getMessagesLogCount(long id, boolean current, String key)
    {
        // The count comes from the log service, keyed by process id, node id and log id from the
        // key.
        int count = getLogService().getMessageLogsCount(id, nodeId(key), logid(key));
        if (count == 0 && !current && getService(WorkflowLogManager.class) != null)
            count = getService(WorkflowLogManager.class).getHistoryTaskMessagesCount(logid(key));
        return count;
    }

    private List<WorkflowMessageLog> getMessageLogs(long id, boolean current, String key,
            SearchCriteria criteria)
    {
        long logid = logid(key);
        long nodeId = nodeId(key);

        // Sorting defaults to descending with no field. Among parameters that have a sort order
        // and are not variable instances, the last one in the list wins.
        String orderBy = null;
        SortingOrder order = SortingOrder.DESCENDING;

        for (SearchParameterBase param : criteria.getSearchList())
        {

            if (param.getSortingOrder() != null && !param.isVarInstance())
            {
                orderBy = param.getFieldName();
                order = param.getSortingOrder();
            }
        }
        int count = criteria.getRecordsCount();
        int start = criteria.getStartingRecordNumber();

        // The boolean argument is true for descending order.
        List<MessageLog> logs = getLogService().findMessageLogs(id, nodeId, logid, count, start, orderBy,
                order.equals(SortingOrder.DESCENDING));

        // An empty result from the log service means these messages are kept by
        // WorkflowLogManager, which splits current and history lookups. Where the engine registers
        // none, the task has no messages.
        WorkflowLogManager service = getService(WorkflowLogManager.class);
        if (logs.isEmpty() && service != null)
        {
            if (current)
                return service.getCurrentTaskMessages(logid, count, start, orderBy, order);
            else
                return service.getHistoryTaskMessages(logid, count, start, orderBy, order);
        }
        else
        {
            // Each MessageLog is unwrapped to its WorkflowMessageLog, keeping the order the
            // service returned.
            List<WorkflowMessageLog> list = new ArrayList();
            for (MessageLog log : logs)
                list.add(log.getLog());
            return list;
        }

    }

    /**
     * Re-serializes the message XML in place with indentation, using the factory's indent-number
     * attribute of 4 together with the INDENT property. A null message is left as it is. If
     * parsing or transforming fails, a warning is logged and the original text is kept.
     */
    private void formatMessage(WorkflowMessageLog messageLog)
    {
        String msg = messageLog.getMessage();
        if (msg == null)
            return;
        Document xmlDoc;
        try
        {
            xmlDoc = XMLDocumentUtility.loadXml(msg);

            StringWriter sw = new StringWriter();

            TransformerFactory tFactory = TransformerFactory.newInstance();
            tFactory.setAttribute("indent-number", 4);

            Transformer transformer = tFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");

            transformer.transform(new DOMSource(xmlDoc.getDocumentElement()), new StreamResult(sw));
            msg = sw.getBuffer().toString();

            messageLog.setMessage(msg);
        }
        catch (Exception ex)
        {
            logger.warn("Failed to load the Message XML into a document.", ex);
        }
    }

    /**
     * Only a positive page size from the handler replaces the form's page size; zero or a negative
     * value keeps the current one.
     */
    private void updatePageSize(PaginationAndSortingForm form, PageSizeHandler pageSizeHandler,
            HttpServletRequest request, HttpServletResponse response)
    {
        int pageSize = pageSizeHandler.getPageSize(request, response);
        if (pageSize > 0)
            form.setPageSize(pageSize);
    }

    /**
     * When the log service gives no positive iteration, both the iteration and the total come from
     * WorkflowLogManager instead, where the engine registers one.
     */
    private int[] getTaskNodeIteration(long id, long tokenId, long nodeId, long logid)
    {
        int[] taskNodeIteration = new int[] { 0, -1 };
        // The log service's two-element array replaces the initial one. Its first slot is then
        // checked to decide whether to fall back.
        taskNodeIteration = getLogService().getTaskNodeIteration(id, nodeId, logid);
        WorkflowLogManager service = getService(WorkflowLogManager.class);
        if (taskNodeIteration[0] <= 0 && service != null)
        {
            taskNodeIteration[0] = service.getHistoryTaskIteration(logid);
            taskNodeIteration[1] = service.getHistoryTaskNumIterations(logid);
        }

        return taskNodeIteration;
    }

    private Node getNode(WorkflowTemplate template, String name)
    {
        // Linear search over every template node in breadth-first order, where the first node
        // whose name equals the given name wins and null means no match. The name must be
        // non-null.
        for (Node node : getNodes(template))
            if (name.equals(node.getName()))
                return node;
        return null;
    }

    private Node getNode(WorkflowTemplate template, long id)
    {
        // Same search by node id; the first node in breadth-first order with that id wins.
        for (Node node : getNodes(template))
            if (id == node.getId())
                return node;
        return null;
    }

    private NodeLog getNodeLog(List<NodeLog> logs, Node node)
    {
        // Resolves each log's node id as the history rows do, falling back to the parsed name, and
        // returns the first log for the given node, or null.
        for (NodeLog log : logs)
        {
            long nodeId = log.getNode().getId() > 0 ? log.getNode().getId() : Long.valueOf(log.getNode()
                    .getName());
            if (node.getId() == nodeId)
                return log;
        }
        return null;
    }

    private List<Node> getNodes(WorkflowTemplate template)
    {
        // The list is rebuilt on every call, so each getNode lookup walks the whole template
        // again.
        final List<Node> nodes = new ArrayList();
        template.breadthFirstTraversal(new NodeVisitor()
        {
            public void visit(Node node)
            {
                nodes.add(node);
            }
        });
        return nodes;
    }

    private WorkflowLogService getLogService()
    {
        return getService(WorkflowLogService.class);
    }

    private <T> T getService(Class<T> clazz)
    {
        // Services are looked up from the default registry on every call; nothing is held on the
        // action.
        return ServiceRegistry.getDefault().lookup(clazz);
    }

    private long tokenId(String key)
    {
        // The token id is the text between the first and last separator: "42-7-15" gives 7.
        return Long.valueOf(key.substring(key.indexOf(SEPARATOR) + 1, key.lastIndexOf(SEPARATOR)));
    }

    private long nodeId(String key)
    {
        // The node id is the text after the last separator: "42-7-15" gives 15.
        return Long.valueOf(key.substring(key.lastIndexOf(SEPARATOR) + 1));
    }

    private long logid(String key)
    {
        // "-1" marks the absence of a history key and is rejected before parsing. Otherwise the
        // log id is the text before the first separator: "42-7-15" gives 42.
        if (key.equals("-1"))
            throw new IllegalArgumentException();
        return Long.valueOf(key.substring(0, key.indexOf(SEPARATOR)));
    }

    private String key(long tokenId, long nodeId, long time)
    {
        // In every call shown, the argument named time is a log id, so it becomes the first part
        // of the key.
        return time + SEPARATOR + tokenId + SEPARATOR + nodeId;
    }

    public ActionForward getPublicParameters(ActionMapping mapping, ActionForm actionform,
            HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Writes the process's start-task variables as XML. The id is parsed before the try block,
        // so a missing or non-numeric id propagates to the caller. Failures inside are only
        // logged, and null is returned because any output goes straight to the response.
        long id = Long.valueOf(request.getParameter("id"));
        try
        {
            List<TaskFormParameter> elements = getParameters(id, false);
            String xml = convertToXML(id, elements);
            response.setContentType("text/xml");
            PrintWriter out = response.getWriter();
            out.println(xml.toString());
            out.flush();
        }
        catch (Exception e)
        {
            logger.error("Failed to get parameters for process " + id, e);
        }

        return null;
    }

    public ActionForward getInternalParameters(ActionMapping mapping, ActionForm actionform,
            HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Same flow as getPublicParameters, but it writes the variables that are not start-task
        // variables.
        long id = Long.valueOf(request.getParameter("id"));
        try
        {
            List<TaskFormParameter> elements = getParameters(id, true);
            String xml = convertToXML(id, elements);
            response.setContentType("text/xml");
            PrintWriter out = response.getWriter();
            out.println(xml.toString());
            out.flush();
        }
        catch (Exception e)
        {
            logger.error("Failed to get parameters for process " + id, e);
        }

        return null;
    }

    private String convertToXML(long id, List<TaskFormParameter> elements)
    {
        // Produces a root element holding an id element followed by each parameter's own XML, in
        // list order.
        StringBuilder xml = new StringBuilder("<root>");
        xml.append("<id>").append(id).append("</id>");
        for (TaskFormParameter element : elements)
            xml.append(element.asXML());
        xml.append("</root>");
        return xml.toString();
    }

    private List<TaskFormParameter> getParameters(long id, boolean internal)
    {
        // The process comes from the cache or from persistence. Its context variables are then
        // split by the template's start-task variable declarations and sorted by label.
        WorkflowProcess process = getProcess(id);
        Map<String, Object> variables = process.getContextInstance().getVariables();
        Collection<TaskVariable> startTaskVariables = getStartTaskVariables(process);
        List<TaskFormParameter> elements = getParameters(variables, startTaskVariables, internal);
        sortParameters(elements);
        return elements;
    }

    private List<TaskFormParameter> getParameters(Map<String, Object> variables,
            Collection<TaskVariable> startTaskVariables, boolean internal)
    {
        List<TaskFormParameter> elements = new ArrayList();
        for (String name : variables.keySet())
        {
            // In public mode, only variables declared as start-task variables are kept, each
            // paired with its declaration. In internal mode, only the others are kept, each
            // wrapped in a new TaskVariable built from its name with "read" and STRING. Every
            // variable lands in exactly one of the two modes.
            if (isStartTaskVariable(startTaskVariables, name) && !internal)
                elements.add(new TaskFormParameter(getStartTaskVariable(startTaskVariables, name), variables
                        .get(name)));
            else if (!isStartTaskVariable(startTaskVariables, name) && internal) //internal
                elements.add(new TaskFormParameter(new TaskVariable(name, "read", name, Datatype.STRING),
                        variables.get(name)));
        }
        return elements;
    }

    /**
     * Returns the first declaration with the given name and throws IllegalStateException if there
     * is none; the only caller checks isStartTaskVariable first.
     */
    private TaskVariable getStartTaskVariable(Collection<TaskVariable> startTaskVariables, String name)
    {
        for (TaskVariable v : startTaskVariables)
        {
            if (v.getVariableName().equals(name))
                return v;
        }
        throw new IllegalStateException();
    }

    private boolean isStartTaskVariable(Collection<TaskVariable> startTaskVariables, String name)
    {
        for (TaskVariable v : startTaskVariables)
        {
            if (v.getVariableName().equals(name))
                return true;
        }
        return false;
    }

    private WorkflowProcess getProcess(long id)
    {
        // The cache is tried first; on a miss the process is loaded through the persistence
        // service.
        WorkflowProcess process = null;
        IPersistenceService persistenceService = ServiceRegistry.getDefault().lookup(
                IPersistenceService.class);
        ICacheService<WorkflowProcess> cache = (ICacheService<WorkflowProcess>) ServiceRegistry.getDefault().lookup(
                "Process Cache");

        process = cache.get(id);
        if (process == null)
            process = persistenceService.get(id);

        return process;
    }

    private Collection<TaskVariable> getStartTaskVariables(WorkflowProcess process)
    {
        return process.getProcessDefinition().getStartTaskVariables();
    }

    private void sortParameters(List<TaskFormParameter> elements)
    {
        // Parameters are ordered by label, ignoring case.
        Collections.sort(elements, new Comparator<TaskFormParameter>()
        {
            public int compare(TaskFormParameter o1, TaskFormParameter o2)
            {
                return o1.getLabel().compareToIgnoreCase(o2.getLabel());
            }
        });
    }
}
