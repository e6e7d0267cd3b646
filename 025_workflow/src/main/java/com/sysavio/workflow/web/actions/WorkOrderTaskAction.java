/*
 * Serves the work order detail pages as a Struts dispatch action. A work order is found by number,
 * by token id (the request key) or by create id; the process cache is tried first and the process
 * search service second, and the result and its template are stored on the form. Current-task rows
 * come from live tokens or from the single token in a search result, and history rows come from
 * jBPM node logs. Task-detail requests decode a "logId-tokenId-nodeId" key, built by createKey, to
 * page through message logs, masking credentials and pretty-printing XML. The parameter, note and
 * server-time handlers write straight to the response and return null, so Struts forwards nowhere.
 */
package com.sysavio.workflow.web.actions;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.AbstractTaskNode;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.Datatype;
import com.sysavio.workflow.core.NodeGroup;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.ResourceGroupAware;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.WFToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.ExtendedNodeLog;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.settings.ISettingsProvider;
import com.sysavio.workflow.core.util.Configuration;
import com.sysavio.workflow.core.util.DateFormatter;
import com.sysavio.workflow.core.util.Watch;
import com.sysavio.workflow.driver.search.SearchOperator;
import com.sysavio.workflow.driver.search.SearchParameterBase;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.SortParameter;
import com.sysavio.workflow.driver.search.ValueParameter;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.driver.service.IProgressTrackingStrategy;
import com.sysavio.workflow.log.WorkflowLogService;
import com.sysavio.workflow.log.entities.MessageLog;
import com.sysavio.workflow.log.entities.WorkflowMessageLog;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.util.SortingOrder;
import com.sysavio.workflow.web.formbeans.PaginationAndSortingForm;
import com.sysavio.workflow.web.formbeans.WorkOrderTaskDetailsForm;
import com.sysavio.workflow.web.formbeans.WorkOrderTaskForm;
import com.sysavio.workflow.web.formbeans.WorkflowMessageLogForm;
import com.sysavio.workflow.web.neptune.CachedNeptuneSettingProvider;
import com.sysavio.workflow.web.util.HTTPResponseBuilder;
import com.sysavio.workflow.web.util.HttpFileExporter;
import com.sysavio.workflow.web.util.NextNodeVisitor;
import com.sysavio.workflow.web.util.PageSizeHandler;
import com.sysavio.workflow.web.util.ServiceLookup;
import com.sysavio.workflow.web.util.TaskFormParameter;
import com.sysavio.workflow.web.util.WorkOrderParameterHelper;
import com.sysavio.workflow.web.util.XMLFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.graph.node.EndState;
import org.jbpm.graph.node.Fork;
import org.jbpm.graph.node.ProcessState;
import org.jbpm.graph.node.StartState;
import org.springframework.util.Assert;

/**
 * Each public method taking mapping, form, request and response is a dispatch target; the private
 * helpers below it share no per-request state apart from the form passed in.
 */
public class WorkOrderTaskAction extends BaseDispatchAction
{
    /**
     * Joins the three parts of a message key; logid reads the text before the first separator and
     * nodeId reads the text after the last one, so the middle token id is never parsed back.
     */
    private static final String SEPARATOR = "-";

    /**
     * Forward used when the work order page loads; error outcomes use FORWARD_TO_ERROR instead.
     */
    private static final String FORWARD = "workOrderTaskView";

    private static final String FORWARD_HISTORY_LOG_VIEW = "workOrderTaskHistoryLogView";

    private static final String FORWARD_TO_TASK_DETAILS = "workOrderTaskDetails";

    private static final String FORWARD_TO_ERROR = "error";
    
    /**
     * Used only when a create id search finds no process yet, so the page can show that the work
     * order is still pending.
     */
    private static final String FORWARD_TO_PENDING = "pending"; 
    
    private static final String ERROR_WO_NOTFOUND = "error.workorder.notfound";
    
    private static final String ERROR_WO_IS_LEGACY = "error.workorderdetail.legacy.wo";

    private static final String ERROR_LEGACY_WO_NOTEMPLATE_FOUND = "error.workorder.noTemplate";

    /**
     * Operational status text shown for RUNNING or BUSY tokens in place of the enum name.
     */
    private static final String PROCESS_STATUS_ACTIVE_BUSY = "IN PROCESS"; 
    
    /**
     * Operational status given to the predicted next task row built by getNextTask.
     */
    private static final String PROCESS_STATUS_PENDING = "PENDING"; 
    
    /**
     * Percent-complete strings are kept as text because WorkOrderTaskForm.setTaskStatus takes a
     * String.
     */
    private static final String PERCENT_COMPLETE_0 = "0"; 
    
    private static final String PERCENT_COMPLETE_100 = "100";
    
    /**
     * Resource bundle name handed to HttpFileExporter when an export is written.
     */
    private static final String WORKFLOW_MESSAGE_RESOURCES_FILE_NAME = "WorkFlowMessageResources";

    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(WorkOrderTaskAction.class));

    /**
     * Setting group read by getNeptuneSettingValue for both the hide flag and the keyword list.
     */
    private static final String WORKORDER_CREDENTIALS_HIDE_GROUP = 
            "com.sysavio.workflow.application";
    private static final String WORKORDER_CREDENTIALS_HIDE_KEY = 
            "workorder.credentials.hide";
    
    /**
     * Value is a comma-separated keyword list; it is lowercased and split on
     * WORKORDER_CREDENTIALS_KEYWORDS_SPLIT before matching.
     */
    private static final String WORKORDER_CREDENTIALS_KEYWORDS_KEY = 
                "workorder.credentials.keywords";
    private static final String WORKORDER_CREDENTIALS_KEYWORDS_SPLIT = ",";
    
    /**
     * Replaces the whole value of any parameter whose name matches a credential keyword.
     */
    private static final String WORKORDER_CREDENTIALS_KEYWORDS_MASK = "******";
    
    /**
     * One static provider shared by every instance of this action; every settings read in this
     * class goes through it.
     */
    private static final ISettingsProvider SETTINGS_PROVIDER = new CachedNeptuneSettingProvider();

    /**
     * Treats the request key as a token id, so a non-numeric key becomes -1 via the toLong default
     * before the token lookup; the owning process id is then written into the form and the normal
     * getWorkOrderTask flow runs.
     */
    public ActionForward getWorkOrderTaskByRequestKey(ActionMapping mapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        WorkOrderTaskForm form = (WorkOrderTaskForm) actionForm;
        long tokenId = Configuration.toLong(form.getRequestKey(), -1L);

        WorkflowProcess process = ServiceLookup.findProcessPersistenceService().getToken(tokenId).getProcessInstance();
        form.setWorkOrderNo(String.valueOf(process.getId()));
        return getWorkOrderTask(mapping, actionForm, request, response);
    }

    /**
     * Resolves a create id to a process id through the search service; an empty id throws, no
     * match forwards to the pending page, and when several match only the first result is used.
     */
    public ActionForward getWorkOrderTaskByCreateId(ActionMapping mapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        WorkOrderTaskForm form = (WorkOrderTaskForm) actionForm;
        String createId = form.getCreateId();
        if(StringUtils.isEmpty(createId))
        {
            String msg = "Create ID cannot be null.";
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        IProcessSearchService service = ServiceLookup.findProcessSearchService();
        SearchCriteria searchCriteria = new SearchCriteria();
        // Searches on the createId field as a string value, with no sort, so "first" is whatever
        // order the search service returns.
        searchCriteria.addParameter(ValueParameter.createString("createId", form.getCreateId()));
        List<WFSearchResult> processes = service.expressSearch(searchCriteria);
        if(processes.isEmpty())
        {
            logger.warn("Fail to get Work Order id by createId: " + createId);
            // Exposed as a request attribute so the pending page can show the create id that had
            // no match.
            request.setAttribute("createId", createId);
            return mapping.findForward(FORWARD_TO_PENDING);
        }
        form.setWorkOrderNo(String.valueOf(processes.get(0).getProcessId()));
        return getWorkOrderTask(mapping, actionForm, request, response);
    }
    
    /**
     * Loads the work order into the form, builds the current-task rows and either forwards to the
     * task view or, when exportData is "export", writes a spreadsheet of current plus history
     * rows. Exceptions from the load, such as an inactive or missing process, are caught and
     * turned into a global "not found" message with the error forward.
     */
    public ActionForward getWorkOrderTask(ActionMapping mapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        WorkOrderTaskForm form = (WorkOrderTaskForm) actionForm;
        // Parsed before the try block so the catch block can report the id; an unparsable number
        // gives -1.
        long processId = Configuration.toLong(form.getWorkOrderNo(), -1L);
        Stopwatch stopwatch = Stopwatch.createStarted();
        try
        {
            // A false result only means the id is not known to the work order loader and the form
            // holds no request key to fall back on.
            if(!populateWorkflowProcess(form))
            {
                appendError(request, "errorMessages", ERROR_WO_IS_LEGACY, "["+form.getWorkOrderNo()+"]");
                return mapping.findForward(FORWARD_TO_ERROR);
            }
            WorkflowTemplate template = form.getTemplate();
            // The template can be null when a search-index hit names a template the template
            // service does not return.
            if(template == null)
            {
                logger.warn("Cannot show the Work Order[" + form.getWorkOrderNo() + "] detail well, No template found " +
                	" by name : " + form.getTemplateName() + ". Is it a legacy WO ?");
                appendError(request, "errorMessages", ERROR_LEGACY_WO_NOTEMPLATE_FOUND, form.getWorkOrderNo(), 
                	form.getTemplateName());
                return mapping.findForward(FORWARD_TO_ERROR);

            }
            stopwatch.stop();
            logger.info("The time to get process " + Watch.cost(stopwatch));

            WFSearchResult result = form.getWfSearchResult();
            // Cached processes yield one row per live token plus predicted next tasks;
            // search-index results yield at most one row for the recorded node.
            Collection<WorkOrderTaskForm> currentTasks = form.isProcessInCache() ? 
            		getCurrentTasks(form.getProcess()) : getCurrentTasks(result, template);
            request.setAttribute("currTasks", currentTasks);
            logger.info("currentTasks size: " + currentTasks.size() + "value: " + currentTasks);
            WorkflowLogService logService = ServiceLookup.findWorkflowLogService();
            
            if ("export".equals(request.getParameter("exportData")))
            {
                stopwatch.reset().start();
                // Fork history rows show this status, taken from the live process when cached or
                // from the indexed token otherwise.
                ProcessStatus forkNodeHistoryStatus = form.isProcessInCache() ? 
                		form.getProcess().getStatus() : result.getToken().getStatus();
                // Export reads up to 10000 node logs from offset 0, not the paged window used by
                // the history view.
                List<NodeLog> logs = getNodeLogs(template, processId, logService, 10000, 0);
                List<WorkOrderTaskForm> forms = getTaskHistoryLogs(template, processId, logs, forkNodeHistoryStatus);
                request.setAttribute("col", forms);

                stopwatch.stop();
                logger.info("The time to get history logs: " + Watch.cost(stopwatch));
				
                // writes the export to the response's output stream
                doExport(request, response, form, currentTasks, forms);
                // Returning null tells Struts the response is already written, so no forward is
                // rendered.
                return null;
            }
            
            // Set only on the normal view path, after the template has been checked.
            form.setTemplateLoaded(true);
            return mapping.findForward(FORWARD);
        }
        catch (Exception e)
        {
            logger.warn("Fail to load Work Order " + ExceptionUtils.getRootCauseMessage(e), e);
            appendError(request, "org.apache.struts.action.GLOBAL_MESSAGE", ERROR_WO_NOTFOUND, String.valueOf(processId));
        }
        return mapping.findForward(FORWARD_TO_ERROR);
    }

    /**
     * Shows one page of node-log history; the page window comes from the form's search criteria
     * and the total count is read separately for the pager. Failures are caught the same way as in
     * getWorkOrderTask.
     */
    public ActionForward getWorkOrderTaskHistory(ActionMapping mapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        WorkOrderTaskForm form = (WorkOrderTaskForm) actionForm;
        long processId = Configuration.toLong(form.getWorkOrderNo(),-1L);
        Stopwatch stopwatch = Stopwatch.createStarted();
        try
        {
        	if(!populateWorkflowProcess(form))        	
        	{
        		appendError(request, "errorMessages", ERROR_WO_IS_LEGACY, "["+form.getWorkOrderNo()+"]");
        		return mapping.findForward(FORWARD_TO_ERROR);        		
        	}
        	// Unlike getWorkOrderTask there is no null check here; a null template makes
        	// getNodeLogs, getTaskHistoryLogs and getNodeLogCount return empty or zero instead.
        	WorkflowTemplate template = form.getTemplate();
        	
            logger.info("The time to get process " + Watch.cost(stopwatch));
            stopwatch.reset().start();

            WFSearchResult result = form.getWfSearchResult();
            // The handler reads a page size for this cookie or parameter name; updatePageSize
            // changes the form only when the value is positive.
            PageSizeHandler handler = new PageSizeHandler("WorkOrderTasks_pageSize");
            updatePageSize(form, handler, request, response);

            WorkflowLogService logService = ServiceLookup.findWorkflowLogService();

            SearchCriteria criteria = form.getSearchCriteria();
            // Both values are derived from the form's paging fields, so the page size must be
            // updated before they are read.
            int count = criteria.getRecordsCount();
            int start = criteria.getStartingRecordNumber();
            logger.info("SearchCriteria count " + count + " start " + start);
            List<NodeLog> logs = getNodeLogs(template, processId, logService, count, start);
            
            ProcessStatus forkNodeHistoryStatus = form.isProcessInCache() ? 
            		form.getProcess().getStatus() : result.getToken().getStatus();
            List<WorkOrderTaskForm> forms = getTaskHistoryLogs(template, processId, logs, forkNodeHistoryStatus);
            request.setAttribute("col", forms);

            stopwatch.stop();
            logger.info("The time to get history logs: " + Watch.cost(stopwatch));

            // The total comes from a separate count query, so it is independent of how many rows
            // this page returned.
            form.setTotalRecords(getNodeLogCount(template, processId, logService));
            // The same form is exposed under this name so the view can render paging and sorting
            // controls.
            request.setAttribute("Search_Criteria", form);
            form.setTemplateLoaded(true);
            return mapping.findForward(FORWARD_HISTORY_LOG_VIEW);
        }
        catch (Exception e)
        {
            logger.warn("Fail to load Work Order " + ExceptionUtils.getRootCauseMessage(e), e);
            appendError(request, "org.apache.struts.action.GLOBAL_MESSAGE", ERROR_WO_NOTFOUND, String.valueOf(processId));
        }
        return mapping.findForward(FORWARD_TO_ERROR);
    }

    /**
     * Fills the form with the process, or its search result, plus the template, and returns false
     * only for a legacy id. Inactive or missing processes throw instead of returning false, so the
     * caller must catch.
     */
    private boolean populateWorkflowProcess(WorkOrderTaskForm form)
    {
        WorkflowProcess process = null;
        WFSearchResult result = null;
        WorkflowTemplate template = null;
        long processId = Configuration.toLong(form.getWorkOrderNo(), -1L);
        // The loader check decides legacy status; it is evaluated even for -1, but then it only
        // blocks the request when no request key is present.
        boolean isLegacy = !ServiceLookup.findWorkOrderLoader().idExists(processId);
        // Example: work order number "abc" parses to -1 and a request key "42" is present, so the
        // condition is false even when -1 is unknown and the token branch runs.
        if (isLegacy && (processId > 0 || form.getRequestKey() == null))
        {
            return false;
        }

        // A positive id always tries the cache first; the request key is used only when the id is
        // not positive.
        if (processId > 0)
        {
            // search by Work Order ID
            process = (WorkflowProcess) ServiceLookup.findProcessCache().get(processId);
        }
        else if (form.getRequestKey() != null)
        {
            // Reconstruct from TokenId.
            long tokenId = Configuration.toLong(form.getRequestKey(), -1L);
            // The id of the token's process replaces the unusable work order number so later steps
            // and the page see a real id.
            process = ServiceLookup.findProcessPersistenceService().getToken(tokenId).getProcessInstance();
            processId = process.getId();
            form.setWorkOrderNo(String.valueOf(processId));
        }

        // A null here means a cache miss, or a token path that produced no process; either way the
        // search index is queried by processId.
        if (process != null)
        {
            // Throws IllegalStateException for an inactive process, which the calling handler
            // turns into the "not found" error.
            assertStatus(process.getId(), process.isActive());
            // This flag makes later steps read status and tasks from the live process rather than
            // from the search result.
            form.setProcessInCache(true);
            form.setProcess(process);
            template = process.getProcessDefinition();
            addNotesInfo(form, process);
            process.getStatus();
        }
        else
        {
            // If not found in cache, search in ElasticSearch index DB
            result = findInElasticSearch(processId);
            // A miss in both the cache and the index is reported as IllegalArgumentException,
            // which the caller catches.
            if (result == null)
            {
                String msg = "Cannot find the Work Order in elasticsearch with Work Order Number:" + processId;
                logger.error(msg);			
                throw new IllegalArgumentException(msg);
            }

            result.getToken().getStatus();
            // The index stores the active flag as text, so it is parsed with Boolean.valueOf;
            // anything but "true", ignoring case, counts as inactive.
            assertStatus(result.getProcessId(), Boolean.valueOf(result.getIsActive()));
            form.setProcessInCache(false);
            form.setProcessProperties(result);
            addNotesInfo(form, result);
            String templateName = result.getProcessDefinitionName();
            // The template is looked up by its full name and may come back null, which
            // getWorkOrderTask reports as a legacy work order.
            template = ServiceLookup.findTemplateService().getTemplateByFullName(templateName);                	
        }
        form.setTemplate(template);
        return true;
    }

    /**
     * Writes the process note as uncached plain text straight to the response; an unparsable id or
     * a missing search result yields an empty body.
     */
    public ActionForward getProcessNote(ActionMapping mapping, ActionForm actionform,
            HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        long processId = Configuration.toLong(request.getParameter("id"), -1L);
        WFSearchResult result = findInElasticSearch(processId);
        String notes = result != null ? StringUtils.trimToEmpty(result.getNote()) : "";   	
        HTTPResponseBuilder.create(response).addNoCacheHeader().addPlainTextFileType().output(notes);
        return null;
    }

    /**
     * Searches the index for a numeric id match and returns the first hit, or null when there are
     * none.
     */
    private WFSearchResult findInElasticSearch(long processId)
    {
        SearchCriteria criteria = new SearchCriteria();
        criteria.addParameter(new ValueParameter("id", SearchType.NUMERIC, false, Long.valueOf(processId)));
        List<WFSearchResult> results = ServiceLookup.findProcessSearchService().expressSearch(criteria);
        return Iterables.getFirst(results, null);
    }

    /**
     * Finds child processes of a parent whose template name matches with the LIKE operator, sorted
     * by ascending id, so the last element has the highest id.
     */
    private List<WFSearchResult> findSubprocessesAsc(long parentProcessId, String subTemplateName)
    {
        SearchCriteria criteria = new SearchCriteria();
        criteria.addParameter(new ValueParameter("parentProcessId", SearchType.NUMERIC, false,
                Long.valueOf(parentProcessId)));
        criteria.addParameter(new ValueParameter("templateName", SearchType.STRING, subTemplateName,
                SearchOperator.LIKE));
        criteria.addParameter(new SortParameter("id", SortingOrder.ASCENDING, SearchType.NUMERIC));
        return ServiceLookup.findProcessSearchService().expressSearch(criteria);
    }

    /**
     * Shared by both load paths; it throws rather than returning so the calling handler's catch
     * produces the error page.
     */
    private static void assertStatus(long processId, boolean isActive)
    {
        if (!isActive)
        {	     
            String error = "The Process [" + processId + "] is not active, cannot be shown";       	        	
            throw new IllegalStateException(error);
        }
    }

    /**
     * Shows the formatted notes of a live process; the new-notes input is always reset to empty.
     */
    private void addNotesInfo(WorkOrderTaskForm form, WorkflowProcess process)
    {
        if (process.getNote() != null)
        {
            form.setDisplayedNotes(process.getNote().getFormatedNotes());
        }
        form.setNewNotes("");
    }

    /**
     * The search result already holds the note text, so it is shown as stored without further
     * formatting.
     */
    private void addNotesInfo(WorkOrderTaskForm form, WFSearchResult result)
    {
        if (result.getNote() != null)
        {
            form.setDisplayedNotes(result.getNote());
        }
        form.setNewNotes("");
    }

    /**
     * Adds to any errors already saved on the request instead of replacing them; calls with two or
     * more message arguments land here.
     */
    private void appendError(HttpServletRequest request, String errorKey, String msgKey, Object... msgValue)
    {
        ActionMessages actionMessages = getErrors(request);
        actionMessages.add(errorKey, new ActionMessage(msgKey, msgValue));
        saveErrors(request, actionMessages);
    }

    /**
     * A single String argument resolves to this overload rather than the varargs one because it is
     * the more specific match.
     */
    private void appendError(HttpServletRequest request, String errorKey, String msgKey, String value)
    {
        ActionMessages actionMessages = getErrors(request);
        actionMessages.add(errorKey, new ActionMessage(msgKey, value));
        saveErrors(request, actionMessages);
    }

    /**
     * Current tasks come first in the exported rows, followed by history rows in log order.
     */
    private void doExport(HttpServletRequest request, HttpServletResponse response, WorkOrderTaskForm form,
            Collection<WorkOrderTaskForm> currentTasks, List<WorkOrderTaskForm> forms)
    {
        List<WorkOrderTaskForm> allTasks = new ArrayList<WorkOrderTaskForm>();
        allTasks.addAll(currentTasks);
        allTasks.addAll(forms);
        new HttpFileExporter().exportDataToExcel(request, response, form, allTasks, WORKFLOW_MESSAGE_RESOURCES_FILE_NAME);
    }

    private int getNodeLogCount(WorkflowTemplate template, long id, WorkflowLogService logService)
    {
        // A null template means no log lookup can be made, so the count is zero.
        return template == null ? 0 : logService.getNodeLogCount(template, id);
    }

    private List<NodeLog> getNodeLogs(WorkflowTemplate template, long id,
            WorkflowLogService service, int count, int start)
    {
        if (template == null)
        {
            return Collections.emptyList();
        }
        // The service takes start before count, the reverse of this method's parameter order.
        return service.findNodeLogs(template, id, start, count);
    }

    /**
     * Walks every token of a live process: non-root tokens that are completed or cancelled are
     * skipped, the root token is always listed, and a predicted next task is added for a token
     * that has no active children and is not finished.
     */
    private Collection<WorkOrderTaskForm> getCurrentTasks(WorkflowProcess process)
    {
        List<WorkOrderTaskForm> tasks = new ArrayList<WorkOrderTaskForm>();
        for (CustomToken token: process.findAllTokens())
        {
            ProcessStatus status = token.getStatus();
            // only list the active or root token
            if (!token.isRoot() && (status == ProcessStatus.COMPLETED || status == ProcessStatus.CANCELLED))
            {
                continue;
            }
            // The current row is added before the next-task row so each token's predicted step
            // follows its current step.
            tasks.add(getCurrentTask(token));
            // check if it is valid to find next node
            if (!token.hasActiveChildren() && 
            		status != ProcessStatus.CANCELLED && status != ProcessStatus.COMPLETED)
            {
                WorkOrderTaskForm taskForm = getNextTask(token);
                if (taskForm != null)
                {
                    tasks.add(taskForm);
                }
            }
        }
        return tasks;
    }

    /**
     * Builds the single current row available from the search index; an empty set is returned when
     * there is no template or when no node in it has the indexed node name.
     */
    private Collection<WorkOrderTaskForm> getCurrentTasks(WFSearchResult result, WorkflowTemplate template)
    {
        if(template == null)
        {
            return Collections.emptySet();
        }
        WFToken token = result.getToken();
        Node node = getNode(template, token.getNodeName());
        if (node == null)
        {
            return Collections.emptySet();
        }
        String status = token.getOperationalStatusStr();
        WorkOrderTaskForm form =  new WorkOrderTaskForm(node, getResourceGroupName(node));
        // The index gives only the token end time, so it fills both the start and end dates.
        form.setStartDate(token.getEndTime());
        form.setEndDate(token.getEndTime());
        form.setVisited(false);
        // Example: an operational status equal to COMPLETED.toString() shows "100"; any other
        // status, including running, shows "0".
        form.setTaskStatus(ProcessStatus.COMPLETED.toString().equals(status) ? PERCENT_COMPLETE_100 : PERCENT_COMPLETE_0);
        form.setNodeOperationalStatus(status);
        // A positive log id means message logs exist for this node, so the row gets a link key
        // built from the token id, node id and log id.
        Long logid = getLogService().getCurrentNodeMessageLogId(result.getProcessId(), node.getId());
        if (logid > 0)
        {
            form.setVisited(true);
            form.setCurrentTaskMessagesKey(createKey(token.getTokenId(), node.getId(), logid));
        }
        // Subprocess nodes are always linkable; the subprocess with the highest id for this
        // template is taken as the one to link.
        if(node instanceof ProcessState)
        {
            String templateName = ((ProcessState)node).getSubProcessDefinition().getName();
            WFSearchResult subprocess = Iterables.getLast(
                    findSubprocessesAsc(result.getProcessId(), templateName), null);
            if(subprocess != null)
            {
                form.setSubProcessId(subprocess.getProcessId());
            }
            form.setVisited(true);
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

    /**
     * Predicts the step after a token's current node by depth-first traversal of the template with
     * NextNodeVisitor; an end state or no next node gives null.
     */
    private WorkOrderTaskForm getNextTask(CustomToken token)
    {
        if (token.getNode() instanceof EndState)
        {
            return null;
        }
        Node current = token.getCurrentNode();
        WorkflowProcess process = token.getProcessInstance();
        WorkflowTemplate template = process.getProcessDefinition();
        NextNodeVisitor visitor = new NextNodeVisitor(current);
        template.depthFirstTraversal(visitor);
        Node next = visitor.getNext();
        if (next == null)
        {
            return null;
        }
        logger.debug("Next Node " + next.getName());
        WorkOrderTaskForm nextTask =  new WorkOrderTaskForm(next, getResourceGroupName(next));
        nextTask.setTaskStatus(PERCENT_COMPLETE_0);
        nextTask.setNodeOperationalStatus(PROCESS_STATUS_PENDING);
        // The branch name ties the predicted row to the token it follows, for forked processes
        // with several tokens.
        nextTask.setBranchName(token.getName());
        return nextTask;
    }
    
    /**
     * Builds a live token's row: link data when isShowLink allows it, percent complete from the
     * progress strategy for running or busy tokens, a start date picked by node kind and a display
     * status.
     */
    private WorkOrderTaskForm getCurrentTaskForm(Node node, CustomToken token)
    {
        WorkOrderTaskForm form = new WorkOrderTaskForm(node, token, getResourceGroupName(node));
        form.setTaskName(node.getName());
        form.setVisited(false);
        if (isShowLink(node))
        {
            // Subprocess nodes link to the token's subprocess instance, when there is one, rather
            // than to message logs.
            if(node instanceof ProcessState)
            {
                form.setVisited(true);
                WorkflowProcess process = token.getSubProcessInstance();
                if(process != null)
                {
                    form.setSubProcessId(process.getId());
                }
            }
            else
            {
                // Other linkable nodes are marked visited only when a message log id above zero
                // exists for this process and node.
                Long logid = getLogService().getCurrentNodeMessageLogId(
                        token.getProcessInstance().getId(), node.getId());
                if (logid > 0)
                {
                    form.setVisited(true);
                    form.setCurrentTaskMessagesKey(createKey(token.getId(), node.getId(), logid));
                }
            }
        }
        String percent = null;
        ProcessStatus status = token.getStatus();
        if (status == ProcessStatus.RUNNING || status == ProcessStatus.BUSY)
        {
            // The progress strategy is looked up from the service registry on every call and works
            // out the percent for the token.
            IProgressTrackingStrategy strategy = (IProgressTrackingStrategy) ServiceRegistry.getDefault()
                    .lookup(IProgressTrackingStrategy.class);
            percent = strategy.calculatePercentComplete(token);
        }
        else if (status == ProcessStatus.COMPLETED)
        {
            percent = PERCENT_COMPLETE_100;
        }	                

        // Any status other than running, busy or completed leaves percent null, which is shown as
        // "0".
        form.setTaskStatus(percent == null ? PERCENT_COMPLETE_0 : percent);
        Date startDate;
        // Node groups use the super-state entry time, start states use the token start time and
        // every other node uses the node entry time.
        if (node instanceof NodeGroup)
        {
            startDate = token.getSuperStateEnter();
        }
        else
        {
            if (node instanceof StartState)
            {
                startDate = token.getStart();
            }
            else
            {
                startDate = token.getNodeEnter();
            }
        }
        form.setStartDate(startDate);
        String nodeOperationalStatus;
        if (status == ProcessStatus.RUNNING || status == ProcessStatus.BUSY)
        {
            nodeOperationalStatus = PROCESS_STATUS_ACTIVE_BUSY;
        }
        else
        {
            // Non-running statuses show their enum name, so a completed token shows "COMPLETED".
            nodeOperationalStatus = status.toString();
        }
        form.setNodeOperationalStatus(nodeOperationalStatus);
        form.setBranchName(token.getName());
        return form;
    }

    /**
     * Convert a list of jBPM node logs to a list of WorkOrderTaskForm. 
     * 
     * @param template
     * @param processId
     * @param logs
     * @param status the process status, shown for fork nodes
     * @return
     */
    private List<WorkOrderTaskForm> getTaskHistoryLogs(WorkflowTemplate template, long processId, List<NodeLog> logs,
            ProcessStatus status)
    {
        // Every history row is marked 100 percent with a COMPLETED status, except Fork rows, which
        // take the status passed in.
        List<WorkOrderTaskForm> forms = new ArrayList<WorkOrderTaskForm>();

        if(template == null)
        {
            return forms;
        }
        
        for (NodeLog log : logs)
        {
            // A log whose node cannot be found in the template is skipped with a warning, so the
            // result can hold fewer rows than logs.
            long nodeId = getNodeId(log);
            Node node = template.getNode(nodeId);
            if(node == null)
            {
                logger.warn("Cannot find node info by id :" + nodeId);
                continue;
            }
            String groupName = getResourceGroupName(node);
            WorkOrderTaskForm form = new WorkOrderTaskForm(node, groupName);        

            form.setTaskName(node.getName());
            form.setVisited(false);
            if (isShowLink(node))
            {
                form.setVisited(true);
                // History keys use the log's own token and id, so each pass through a node links
                // to its own messages.
                form.setHistoryTaskMessagesKey(createKey(log.getToken().getId(), nodeId, log.getId()));
                // Set for every linkable node; a log that is not an ExtendedNodeLog gives -1.
                form.setSubProcessId(getSubprocessId(log));
            }
            form.setTaskStatus(PERCENT_COMPLETE_100);
            form.setStartDate(log.getEnter());
            form.setEndDate(log.getLeave());
            if(node instanceof Fork)
            {
                form.setNodeOperationalStatus(status.toString());
            }
            else
            {
                form.setNodeOperationalStatus(ProcessStatus.COMPLETED.toString());
            }
            form.setWorkOrderNo(String.valueOf(processId));
            forms.add(form);
        }
        return forms;
    }

    private long getSubprocessId(NodeLog log)
    {
        // -1 stands for "no subprocess" for plain jBPM node logs.
        long subprocessId = -1;
        if(log instanceof ExtendedNodeLog)
        {
            subprocessId = ((ExtendedNodeLog)log).getSubprocessId();
        }
        return subprocessId;
    }

    /**
     * Returns the node id of the log, taken from the node name when the node has no id.
     * 
     * @param log
     * @return
     */
    private long getNodeId(NodeLog log)
    {
        // Example: a node with id 0 and name "17" gives 17; a non-numeric name makes Long.valueOf
        // throw NumberFormatException.
        return  log.getNode().getId() > 0 ? log.getNode().getId() : Long.valueOf(log.getNode().getName());
    }

    /** Task forms grouped by token id */
    private Map<String, List<WorkOrderTaskForm>> tokenTasksMap = new LinkedHashMap<String, List<WorkOrderTaskForm>>();

    /**
     * Clears the map and returns a list containing all the items it held.
     * 
     * @return List
     */
    private List<WorkOrderTaskForm> getAndClearLists()
    {
        List<WorkOrderTaskForm> tasks = new ArrayList<WorkOrderTaskForm>();
        Iterator<List<WorkOrderTaskForm>> iter = tokenTasksMap.values().iterator();
        while (iter.hasNext())
        {
            tasks.addAll(iter.next());
            iter.remove();
        }
        return tasks;
    }

    /**
     * Accumulate a WorkOrderTaskForm object using the token ID as map key.
     * 
     * @param taskForm
     * @param tokeId
     */
    private void categorizeAndHold(WorkOrderTaskForm taskForm, Long tokeId)
    {
        String tokenID = Long.toString(tokeId);
        if (!tokenTasksMap.containsKey(tokenID))
        {
            tokenTasksMap.put(tokenID, new ArrayList<WorkOrderTaskForm>());
        }
        tokenTasksMap.get(tokenID).add(taskForm);
    }

    /**
     * Whether the link should be shown.
     * 
     * @param node
     * @return
     */
    private boolean isShowLink(Node node)
    {
        // Task nodes and node groups are linkable only when they carry a resource group id; start
        // states and subprocess nodes always are.
        if (node instanceof AbstractTaskNode && 
        		((AbstractTaskNode)node).getResourceGroupID() != null)
        {
            return true;
        }
        else if (node instanceof NodeGroup && ((NodeGroup) node).getResourceGroupID() != null)
        {
            return true;
        }
        else if (node instanceof StartState)
        {
            return true;
        }
        else if(node instanceof ProcessState)
        {
            return true;
        }    
        return false;
    }
    
    /**
     * Returns the resource group name, or null when the node is not resource-group aware, has no
     * group id, the lookup throws FinderException (logged) or no group is returned.
     */
    private String getResourceGroupName(Node node)
    {
        if(!(node instanceof ResourceGroupAware))
        {
            return null;
        }
        ResourceGroupAware aware = (ResourceGroupAware) node;
        ResourceGroup group = null;
        if (aware.getResourceGroupID() == null)
        {
            return null;
        }
        try
        {
            ResourceManagement rm = (ResourceManagement) ServiceRegistry.getDefault().lookup(ResourceManagement.class);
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

    /**
     * Get the details of log messages.
     * 
     * @param mapping
     * @param actionform
     * @param request
     * @param response
     * @return ActionForward
     * @throws Exception
     */
    public ActionForward getWorkOrderTaskDetails(ActionMapping mapping,
            ActionForm actionform, HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        // A history key of "-1" means the request is for the current task, so the current-task key
        // is used instead.
        logger.debug("getWorkOrderTaskDetails begin");
        WorkOrderTaskDetailsForm form = (WorkOrderTaskDetailsForm) actionform;

        PageSizeHandler handler = new PageSizeHandler("WorkOrderTaskDetails_pageSize");
        updatePageSize(form,handler, request, response);

        long id = form.getWorkOrderNo();
        String key = form.getHistoryTaskMessagesKey();
        boolean current = key.equals("-1");
        if(current)
        {
            key = form.getCurrentTaskMessagesKey();
        }
        // Messages and their total count are both read with the same key, so paging stays
        // consistent with the count.
        List<WorkflowMessageLog> logs = getMessageLogs(id, key, form.getSearchCriteria());

        int count = getMessagesLogCount(id, key);

        if (!current)
        {
            // The service returns the iteration of this log entry in element 0 and the total
            // number of iterations in element 1; current-task requests have no log entry, so -1/-1
            // is set instead.
            int [] array = getTaskNodeIteration(id, nodeId(key), logid(key));
            form.setIteration(array[0]);
            form.setTotalIterations(array[1]);
        }
        else
        {
            form.setIteration(-1);
            form.setTotalIterations(-1);
        }	 
        Collection<WorkflowMessageLogForm> forms = new ArrayList<WorkflowMessageLogForm>();
        for(WorkflowMessageLog log : logs)
        {
        	// Get the pretty format message. 
        	formatMessage(log);
        	
        	WorkflowMessageLogForm logform = new WorkflowMessageLogForm(log);
            if(log.getResource() != null)
            {
                // The resource is looked up again by id so the display name comes from resource
                // management; a null result shows an empty name.
                Resource resource = getService(ResourceManagement.class).getResource(log.getResource().getId(), true);
                logform.setResourceName(resource == null ? "" : resource.getName());
            }
            // Every row shows the group name already on the form, or an empty string when it is
            // null.
            String group = form.getResourceGroupName() != null ? form.getResourceGroupName() : "";
            logform.setResourceGroupName(group);
            forms.add(logform);
        }
        form.setWorkflowMessageLogs(forms);
        logger.debug("Count " + count);
        form.setTotalRecords(count);
        request.setAttribute("Search_Criteria", form);
        logger.debug("getWorkOrderTaskDetails end");
        return mapping.findForward(FORWARD_TO_TASK_DETAILS);
    }

    private int getMessagesLogCount(long id, String key)
    {
        // The key must be a real log key; "-1" makes logid throw IllegalArgumentException.
        return getLogService().getMessageLogsCount(id, nodeId(key), logid(key));
    }

    /**
     * Reads one page of message logs for a node visit; the last sort parameter in the criteria
     * that is not a variable-instance field decides the order, otherwise orderBy stays null and
     * the order is descending.
     */
    private List<WorkflowMessageLog> getMessageLogs(long id, String key, SearchCriteria criteria)
    {
        long logid = logid(key);
        long nodeId = nodeId(key);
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

        logger.debug("Fetching the WO node Message log:id=" + id + ",logId=" + logid + ", nodeId=" + nodeId
                + ", criteria=" + criteria.toString() + " recordCount=" + count + ", start=" + start + ", orderBy="
                + orderBy);
        // The order is passed as a descending flag, so any order other than DESCENDING counts as
        // ascending.
        List<MessageLog> logs = getLogService().findMessageLogs(id, nodeId, logid, count, start, orderBy, order.equals(SortingOrder.DESCENDING));

        logger.debug("Got " + logs.size() + " Message Logs.\n" + Watch.toString(logs));
        List<WorkflowMessageLog> list = new ArrayList<WorkflowMessageLog>();
        for (MessageLog log : logs)
        {
            // Each MessageLog wrapper is unwrapped to its WorkflowMessageLog, which is what the
            // view form is built from.
            list.add(log.getLog());
        }
        return list;
    }
    
    /**
     * Get the formatted message <br>
     * If credentials are to be hidden, mask them in the message. <br>
     * Then get the pretty print for the XML object message.
     * 
     * @param messageLog
     */
    private void formatMessage(WorkflowMessageLog messageLog)
    {
        // Blank messages are left unchanged, so neither masking nor XML formatting runs on them.
        if (StringUtils.isBlank(messageLog.getMessage())) return;
        
        String msgLog = messageLog.getMessage();
        
		// BooleanUtils.toBoolean treats "true", "on" and "yes" in any case as true, and anything
		// else, including a missing setting, as false.
		boolean isHidden = BooleanUtils.toBoolean(
				getNeptuneSettingValue(WORKORDER_CREDENTIALS_HIDE_GROUP, WORKORDER_CREDENTIALS_HIDE_KEY));
		
		logger.debug("isHidden=" + isHidden);
		if(isHidden)
		{
			// Masking runs before pretty printing, so the helper sees the raw message text.
			msgLog = hideCredential(msgLog);
		}
			
		// Get pretty XML message
		messageLog.setMessage(XMLFormatter.pretty(msgLog));		
    }
	
	/**
	 * Example: keywords "Password,Secret" become the set {"password", "secret"} before the helper
	 * masks matching values; an empty setting returns the message unchanged.
	 */
	private String hideCredential(String msgLog)
	{
		// get the credentials pattern keywords
		String keywords = getNeptuneSettingValue(WORKORDER_CREDENTIALS_HIDE_GROUP,
				WORKORDER_CREDENTIALS_KEYWORDS_KEY);
		
		if(StringUtils.isEmpty(keywords))
    	{
    		logger.debug("keywords is empty. return original msg.");
    		return msgLog;
    	}

		Set<String> keywordSet = new HashSet<String>(
				Arrays.asList(keywords.toLowerCase().split(WORKORDER_CREDENTIALS_KEYWORDS_SPLIT)));
		logger.debug("keywords=" + keywords + ",keywordSet=" + keywordSet);
		
		WorkOrderParameterHelper parameterHelper = new WorkOrderParameterHelper(keywordSet);
		return parameterHelper.hideCredentialInMessage(msgLog);
	}

    /**
     * Zero or negative page sizes from the handler are ignored, keeping the form's current page
     * size.
     */
    private void updatePageSize(PaginationAndSortingForm form, PageSizeHandler pageSizeHandler,
            HttpServletRequest request, HttpServletResponse response)
    {
        int pageSize = pageSizeHandler.getPageSize(request, response);
        if(pageSize > 0)
        {
            form.setPageSize(pageSize);
        }
    }

    private int [] getTaskNodeIteration(long id, long nodeId, long logid)
    {
        // Element 0 is the iteration and element 1 the total, as read by getWorkOrderTaskDetails.
        return getLogService().getTaskNodeIteration(id, nodeId, logid);
    }

    private Node getNode(WorkflowTemplate template, String nodeName)
    {
        // Returns the first node whose name equals the given one; StringUtils.equals is null-safe,
        // so a null name matches a node whose name is also null.
        for (Node node :template.getAllNodes())
        {
            if(StringUtils.equals(node.getName(), nodeName))
            {
                return node;
            }
        }
        return null;
    }

    private NodeLog getNodeLog(List<NodeLog> logs, Node node)
    {
        for (NodeLog log : logs)
        {
            long nodeId = getNodeId(log);
            if (node.getId() == nodeId)
            {
                return log;
            }
        }
        return null;
    }


    private WorkflowLogService getLogService()
    {
        return getService(WorkflowLogService.class);
    }

    private <T> T getService(Class<T> clazz)
    {
        // The registry result is cast without a type check, so a registration of the wrong type
        // fails where the value is first used.
        return (T) ServiceRegistry.getDefault().lookup(clazz);
    }

    /**
     * Return node id from the given key
     * @param key
     * @return
     */
    private long nodeId(String key)
    {
        // Example: key "1200-35-7" gives node id 7; for key "-1" this returns 1, since only text
        // after the last separator is parsed.
        return Long.valueOf(key.substring(key.lastIndexOf(SEPARATOR) + 1));
    }

    /**
     * Return logId from the given key
     * @param key
     * @return
     */
    private long logid(String key)
    {
        // "-1" is the marker for "no history key", so it is rejected here rather than parsed.
        if (key.equals("-1"))
        {
            throw new IllegalArgumentException();
        }
        // Example: key "1200-35-7" gives log id 1200.
        return Long.valueOf(key.substring(0, key.indexOf(SEPARATOR)));
    }

    /**
     * Returns the key to use to fetch the log messages for the given node and token.
     * @param tokenId
     * @param nodeId 
     * @param time
     * @return
     */
    private String createKey(long tokenId, long nodeId, long time)
    {
        // Every caller passes a log id as time; example: createKey(35, 7, 1200) gives "1200-35-7".
        return time + SEPARATOR + tokenId + SEPARATOR + nodeId;
    }

    /**
     * Get Work Order public parameters
     * 
     * @param mapping
     * @param actionform
     * @param request
     * @param response
     * @return ActionForward
     * @throws Exception
     */
    public ActionForward getPublicParameters(ActionMapping mapping, ActionForm actionform,
            HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Public parameters are the start task variables; any failure is only logged and the
        // response is left unwritten.
        logger.debug("getPublicParameters begin.");
        long id = getWorkOrderNo(request);
        try
        {
            List<TaskFormParameter> elements = getParameters(id, false);
            String xml = convertToXML(id, elements);
            HTTPResponseBuilder.create(response).addNoCacheHeader().addXMLFileType().output(xml);
        }
        catch (Exception e)
        {
            logger.error("Failed to get parameters for process "  + id, e);
        }
        logger.debug("getPublicParameters end.");
        return null;
    }

    private long getWorkOrderNo(HttpServletRequest request)
    {
        // A missing or non-numeric id parameter gives -1.
        return Configuration.toLong(request.getParameter("id"), -1);
    }

    /**
     * Get Work Order internal parameters
     * 
     * @param mapping
     * @param actionform
     * @param request
     * @param response
     * @return ActionForward
     * @throws Exception
     */
    public ActionForward getInternalParameters(ActionMapping mapping, ActionForm actionform,
            HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Internal parameters are the process variables that are not start task variables;
        // failures are handled as in getPublicParameters.
        logger.debug("getInternalParameters begin.");
        long id = getWorkOrderNo(request);
        try
        {
            List<TaskFormParameter> elements = getParameters(id, true);
            String xml = convertToXML(id, elements);
            HTTPResponseBuilder.create(response).addNoCacheHeader().addXMLFileType().output(xml);
        }
        catch (Exception e)
        {
            logger.error("Failed to get parameters for process " + id, e);
        }
        logger.debug("getInternalParameters end.");
        return null;
    }

    /**
     * Writes a small uncached JSON object holding the epoch milliseconds and a formatted display
     * time for the same instant.
     */
    public ActionForward getServerTime(ActionMapping mapping, ActionForm actionform, HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        Date now = new Date(System.currentTimeMillis());
        StringBuilder json = new StringBuilder(50);
        json.append("{\"time\":" + now.getTime() + ",");
        json.append("\"displayTime\":\"" + DateFormatter.toStandardDate(now) + "\"}");
        HTTPResponseBuilder.create(response).addNoCacheHeader().addJSONSFileType().output(json.toString());
        return null;
    }

    private String convertToXML(long id, List<TaskFormParameter> elements)
    {
        // Example: id 5 with no elements gives "<root><id>5</id></root>".
        StringBuilder xml = new StringBuilder("<root>");
        xml.append("<id>").append(id).append("</id>");
        for (TaskFormParameter element : elements)
        {
            xml.append(element.asXML());
        }
        xml.append("</root>");
        return xml.toString();
    }

    private List<TaskFormParameter> getParameters(long id, boolean internal)
    {
        // The cache is tried first and the loader second; Spring's Assert.notNull throws
        // IllegalArgumentException when both miss, which the handler logs.
        WorkflowProcess process = (WorkflowProcess) ServiceLookup.findProcessCache().get(id);
        if (process == null)
        {
            process = ServiceLookup.findWorkOrderLoader().get(id);
            Assert.notNull(process, "Cannot find Work Order in DB with id :" + id);
        }
        Map<String, Object> variables = process.getContextInstance().getVariables();
        Collection<TaskVariable> startTaskVariables = getStartTaskVariables(process);
        List<TaskFormParameter> elements = getParameters(variables, startTaskVariables, internal);
        // Sorted by TaskFormParameter's natural order, so the XML order does not depend on the
        // variable map's order.
        Collections.sort(elements);
        return elements;
    }

	/**
	 * Get parameters.<br>
	 * If the credentials flag was set, the credentials fields parameters values
	 * will be replaced to asterisks
	 * 
	 * @param variables
	 * @param startTaskVariables
	 * @param internal
	 * @return List<TaskFormParameter>
	 */
	private List<TaskFormParameter> getParameters(Map<String, Object> variables,
			Collection<TaskVariable> startTaskVariables, boolean internal)
	{
		List<TaskFormParameter> elements = new ArrayList<TaskFormParameter>();
		// The hide flag and keywords are read from settings on every call.
		boolean isHidden = BooleanUtils.toBoolean(
				getNeptuneSettingValue(WORKORDER_CREDENTIALS_HIDE_GROUP, WORKORDER_CREDENTIALS_HIDE_KEY));
		String keywords = getNeptuneSettingValue(WORKORDER_CREDENTIALS_HIDE_GROUP, WORKORDER_CREDENTIALS_KEYWORDS_KEY);
		// The helper made without keywords is used when the keyword setting is empty.
		WorkOrderParameterHelper parameterHelper = new WorkOrderParameterHelper();

		logger.debug("isHidden=" + isHidden + ",keywords=" + keywords);
		if (StringUtils.isNotEmpty(keywords))
		{
			// set to lowercase
			Set<String> keywordSet = new HashSet<String>(Arrays.asList(keywords.toLowerCase()
					.split(WORKORDER_CREDENTIALS_KEYWORDS_SPLIT)));
			logger.debug("keywordSet=" + keywordSet);
			parameterHelper = new WorkOrderParameterHelper(keywordSet);
		}

		Object value;
		for (Map.Entry<String, Object> entry : variables.entrySet())
		{
			String name = entry.getKey();
			value = entry.getValue();

			logger.debug("name=" + name);

			// if the parameter is credential related, just replace the value with the fixed string
			if (isHidden && parameterHelper.isMatchAnyPattern(name.toLowerCase()))
			{
				value = WORKORDER_CREDENTIALS_KEYWORDS_MASK;
				logger.debug("hiddenName=" + name + ",hiddenvalue=" + value);
			}

			// Example: variables {a, b} with start task variables {a} give a for the public call
			// and b for the internal one.
			if (isStartTaskVariable(startTaskVariables, name) && !internal)
			{
				elements.add(new TaskFormParameter(
						getStartTaskVariable(startTaskVariables, name), value));
			}
			else if (!isStartTaskVariable(startTaskVariables, name) && internal)
			{
				// Non-start variables have no declaration, so a string-typed TaskVariable named
				// after the key is built for display.
				elements.add(new TaskFormParameter(new TaskVariable(
						name, "read", name, Datatype.STRING), value));
			}
		}

		return elements;
	}

	/**
	 * Get Neptune settings value
	 * 
	 * @param settingGroup
	 * @param settingKey
	 * @return
	 */
	public static String getNeptuneSettingValue(String settingGroup, String settingKey)
	{
		// Returns null when the group's properties hold no value for the key; the cast expects a
		// String value.
		return (String) SETTINGS_PROVIDER.getProperties(settingGroup).get(settingKey);
	}

    /**
     * Only called after isStartTaskVariable has returned true for the same name, so the
     * IllegalStateException path is not reached from getParameters.
     */
    private TaskVariable getStartTaskVariable(Collection<TaskVariable> startTaskVariables, String name)
    {
        for (TaskVariable v : startTaskVariables)
        {
            if (v.getVariableName().equals(name))
            {
                return v;
            }
        }
        throw new IllegalStateException();
    }

    /**
     * Compares names exactly and case-sensitively, unlike the lowercased credential matching.
     */
    private boolean isStartTaskVariable(Collection<TaskVariable> startTaskVariables, String name)
    {
        for (TaskVariable v : startTaskVariables)
        {
            if (v.getVariableName().equals(name))
            {
                return true;
            }
        }
        return false;
    }

    private Collection<TaskVariable> getStartTaskVariables(WorkflowProcess process)
    {
        // Start task variables are declared on the process's template, so they are the same for
        // every process of that template.
        return process.getProcessDefinition().getStartTaskVariables();
    }
}
