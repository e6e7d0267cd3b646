/*
 * Serves the work-order pages of a Struts dispatch action: the task view listing a process's
 * current and past tasks (paged, or exported as a file), the message log of one task, the
 * start-task or internal variables as XML, the process note, and the server clock as JSON. A live
 * process is read from the process cache; when it is absent, the search service result and the
 * template found by its name are used instead, and node logs from the workflow log service supply
 * the history rows. Task rows carry a string key from createKey, which the detail action later
 * splits with logid and nodeId to query message logs. Failures in the task view become Struts
 * error messages and the "error" forward.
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
import com.sysavio.workflow.web.util.HTTPResponseBuilder;
import com.sysavio.workflow.web.util.HttpFileExporter;
import com.sysavio.workflow.web.util.NextNodeVisitor;
import com.sysavio.workflow.web.util.PageSizeHandler;
import com.sysavio.workflow.web.util.ServiceLookup;
import com.sysavio.workflow.web.util.TaskFormParameter;
import com.sysavio.workflow.web.util.XMLFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
 * Every public method here has the Struts dispatch signature; those that write the response
 * themselves return null so that no forward follows.
 */
public class WorkOrderTaskAction extends BaseDispatchAction {
	/**
	 * Joins the three numeric parts of a task message key; the parsers split on its first and last
	 * occurrence, so they rely on the first and last parts not containing it.
	 */
	private static final String SEPARATOR = "-";

	private static final String FORWARD = "workOrderTaskView";
	private static final String FORWARD_TO_TASK_DETAILS = "workOrderTaskDetails";
	private static final String FORWARD_TO_ERROR = "error";
	/**
	 * Forward used when no process matches a create ID yet, with the ID left in the "createId"
	 * request attribute.
	 */
	private static final String FORWARD_TO_PENDING = "pending";
	private static final String ERROR_WO_NOTFOUND = "error.workorder.notfound";
	private static final String ERROR_WO_IS_LEGACY = "error.workorderdetail.legacy.wo";
	private static final String ERROR_LEGACY_WO_NOTEMPLATE_FOUND = "error.workorder.noTemplate";
	private static final String PROCESS_STATUS_ACTIVE_BUSY = "IN PROCESS";
	private static final String PROCESS_STATUS_PENDING = "PENDING";
	
	/**
	 * Percent-complete values are kept as strings because the task forms take the task status as
	 * text; 0 is the default and 100 marks finished tasks.
	 */
	private static final String PERCENT_COMPLETE_0 = "0";
	private static final String PERCENT_COMPLETE_100 = "100";
	
	/**
	 * Resource bundle name handed to the file exporter.
	 */
	private static final String WORKFLOW_MESSAGE_RESOURCES_FILE_NAME = "WorkFlowMessageResources";
	
	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(WorkOrderTaskAction.class));

	public ActionForward getWorkOrderTaskByRequestKey(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		WorkOrderTaskForm form = (WorkOrderTaskForm) actionForm;
		// A key that does not parse gives -1, which is still passed to the token lookup; the
		// token's process ID becomes the work order number so the shared view below can load it
		// like any other order.
		long tokenId = Configuration.toLong(form.getRequestKey(), -1);
		WorkflowProcess process = ServiceLookup.findProcessPersistenceService().getToken(tokenId).getProcessInstance();
		form.setWorkOrderNo(String.valueOf(process.getId()));
		// Passes the same form on, so getWorkOrderTask sees the number just set and still sees the
		// request key.
		return getWorkOrderTask(mapping, actionForm, request, response);
	}
	
	public ActionForward getWorkOrderTaskByCreateId(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		WorkOrderTaskForm form = (WorkOrderTaskForm) actionForm;
		String createId = form.getCreateId();
		// Empty or null create IDs are refused before any search is run.
		if (StringUtils.isEmpty(createId)) {
			String msg = "Create ID cannot be null.";
			logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
		IProcessSearchService service = ServiceLookup.findProcessSearchService();
		SearchCriteria searchCriteria = new SearchCriteria();
		searchCriteria.addParameter(ValueParameter.createString("createId", form.getCreateId()));
		List<WFSearchResult> processes = service.expressSearch(searchCriteria);

		// No match yet sends the user to the pending page rather than to an error.
		if (processes.isEmpty()) {
			logger.warn("Fail to get Work Order id by createId: " + createId);
			request.setAttribute("createId", createId);
			return mapping.findForward(FORWARD_TO_PENDING);
		}
		// Only the first match is used when several processes share the create ID.
		form.setWorkOrderNo(String.valueOf(processes.get(0).getProcessId()));
		return getWorkOrderTask(mapping, actionForm, request, response);
	}

	public ActionForward getWorkOrderTask(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		WorkOrderTaskForm form = (WorkOrderTaskForm) actionForm;
		// Missing or unparsable numbers become -1, which the checks below read as "no number
		// given".
		long processId = Configuration.toLong(form.getWorkOrderNo(), -1);
		// Work Orders unknown to the loader are treated as legacy ones
		boolean isLegacy = !ServiceLookup.findWorkOrderLoader().idExists(processId);
		// An order unknown to the loader is reported as legacy unless the number is absent and a
		// request key can supply it; for example processId -1 with a request key set falls through
		// and is resolved from the token further down.
		if(isLegacy && (processId > 0 || form.getRequestKey() == null)){
			appendError(request, "errorMessages", ERROR_WO_IS_LEGACY, "[" + processId + "]");
			return mapping.findForward(FORWARD_TO_ERROR);
		}
		// A stored page size under this name replaces the form's default only when it is positive.
		PageSizeHandler handler = new PageSizeHandler("WorkOrderTasks_pageSize");
		updatePageSize(form, handler, request, response);

		Stopwatch stopwatch = Stopwatch.createStarted();
		WorkflowProcess process = null;
		WFSearchResult result = null;
		WorkflowTemplate template = null;
		Collection<WorkOrderTaskForm> currentTasks = Collections.emptyList();
		ProcessStatus forkNodeHistoryStatus = null;
		// Every exception from here on, including the inactive-process IllegalStateException from
		// assertStatus and the not-found IllegalArgumentException, ends in the generic not-found
		// message and the error forward.
		try {
			// Positive numbers are looked up in the process cache, and a cache miss leaves process
			// null so the search branch below is taken; without a number the request key's token
			// yields the process and the form is updated with its ID.
			if (processId > 0) {
				process = (WorkflowProcess)ServiceLookup.findProcessCache().get(processId);
			} else if (form.getRequestKey() != null) {

				long tokenId = Configuration.toLong(form.getRequestKey(), -1);
				process = ServiceLookup.findProcessPersistenceService().getToken(tokenId).getProcessInstance();
				processId = process.getId();
				form.setWorkOrderNo(String.valueOf(processId));
			}

			// A cached process has live tokens, so current tasks come from its token tree and the
			// status handed to fork rows in the history is the process status.
			if(process != null){
				assertStatus(process.getId(), process.isActive());
				form.setProcessInCache(true);
				form.setProcess(process);
				template = process.getProcessDefinition();
				currentTasks = getCurrentTasks(process);
				request.setAttribute("currTasks", currentTasks);
				addNotesInfo(form, process);
				forkNodeHistoryStatus = process.getStatus();
			}else{
				// Not cached: the search result supplies the properties and notes, the fork status
				// comes from its token, and the template must be found by its full name because
				// history and current rows resolve nodes through it.
				result = findInElasticSearch(processId);
				if(result == null){
					String msg = "Cannot find the Work Order in elasticsearch with Work Order Number:" + processId; 
					logger.error(msg);
					throw new IllegalArgumentException(msg);
				}
				forkNodeHistoryStatus = result.getToken().getStatus();
				assertStatus(result.getProcessId(), Boolean.valueOf(result.getIsActive()));
				form.setProcessInCache(false);
				form.setProcessProperties(result);
				addNotesInfo(form, result);
				String templateName = result.getProcessDefinitionName();
				template = ServiceLookup.findTemplateService().getTemplateByFullName(templateName);
				// Without a template no node can be resolved, so the order is reported as possibly
				// legacy, with the number and template name as message arguments.
				if (template == null) {
					logger.warn("Cannot show the Work Order[" + processId + "] detail well, No template found  by name : " + templateName + ". Is it a legacy WO ?");
					appendError(request, "errorMessages", ERROR_LEGACY_WO_NOTEMPLATE_FOUND, Long.toString(processId), templateName);
					return mapping.findForward(FORWARD_TO_ERROR);
				}
			}

			WorkflowLogService logService = ServiceLookup.findWorkflowLogService();
			SearchCriteria criteria = form.getSearchCriteria();
			int count = criteria.getRecordsCount();
			int start = criteria.getStartingRecordNumber();
			
			// Export takes up to 10000 log rows from the first one in a single fetch, ignoring the
			// page chosen on the form.
			if("export".equals(request.getParameter("exportData"))) { // export don't need pagination
				count = 10000;
				start = 0;
			}
			
			List<NodeLog> logs = getNodeLogs(template, processId, logService, count, start);
			// For an uncached order the current task is built from the search result's single
			// token; a cached order already filled "currTasks" above.
			if(!form.isProcessInCache()){
				currentTasks = getCurrentTasks(result, template);
				request.setAttribute("currTasks", currentTasks);
			}
			// History rows are built only from the page of node logs just fetched, while the total
			// below counts all logs for the pager.
			List<WorkOrderTaskForm> forms = getTaskHistoryLogs(template, processId, logs, forkNodeHistoryStatus);
			request.setAttribute("col", forms);
			int totalRecords = getNodeLogCount(template, processId, logService);
			form.setTotalRecords(totalRecords);
			request.setAttribute("Search_Criteria", form);
			stopwatch.stop();
			logger.debug("The time to get process and logs: " + Watch.cost(stopwatch));

			// Export writes the file directly to the response and returns null so Struts renders
			// no page.
			if("export".equals(request.getParameter("exportData"))) {
				doExport(request, response, form, currentTasks, forms);
				return null;
			}
			
			form.setTemplateLoaded(template!=null);
			return mapping.findForward(FORWARD);
		} catch (Exception e) {
			logger.warn("Fail to load Work Order " + ExceptionUtils.getRootCauseMessage(e), e);
			appendError(request, ActionMessages.GLOBAL_MESSAGE, ERROR_WO_NOTFOUND, String.valueOf(processId));
			return mapping.findForward(FORWARD_TO_ERROR);
		}
	}
	
	
	public ActionForward getProcessNote(ActionMapping mapping, ActionForm actionform, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Returns the trimmed note as plain text, or an empty body when the ID matches nothing in
		// the search service.
		long processId = Configuration.toLong((String) request.getParameter("id"), -1);
		WFSearchResult result = this.findInElasticSearch(processId);
		
		String notes = result != null ? StringUtils.trimToEmpty(result.getNote()) : "";
		HTTPResponseBuilder.create(response).addNoCacheHeader().addPlainTextFileType().output(notes);
		return null;
	}

	/**
	 * Searches by exact numeric ID and returns the first hit, or null when there is none.
	 */
	private WFSearchResult findInElasticSearch(long processId){
		SearchCriteria criteria = new SearchCriteria();
		criteria.addParameter(new ValueParameter("id", SearchType.NUMERIC,  false, processId));
		List<WFSearchResult> results = ServiceLookup.findProcessSearchService().expressSearch(criteria);
		return Iterables.getFirst(results, null);
	}
	
	/**
	 * Subprocess rows whose parent ID matches and whose template name matches by LIKE, sorted by
	 * ascending ID so that the caller's last element has the highest ID.
	 */
	private List<WFSearchResult> findSubprocessesAsc(long parentProcessId, String subTemplateName){
		SearchCriteria criteria = new SearchCriteria();
		criteria.addParameter(new ValueParameter("parentProcessId", SearchType.NUMERIC, false, parentProcessId));
		criteria.addParameter(new ValueParameter("templateName", SearchType.STRING, subTemplateName, SearchOperator.LIKE));
		criteria.addParameter(new SortParameter("id", SortingOrder.ASCENDING, SearchType.NUMERIC));
		List<WFSearchResult> subprocesses = ServiceLookup.findProcessSearchService().expressSearch(criteria);
		return subprocesses;
	}
	
	/**
	 * Callers rely on the exception to stop inactive orders; inside getWorkOrderTask it is caught
	 * and shown as the not-found error.
	 */
	private static void assertStatus(long processId, boolean isActive) {
		if (!isActive) {
			String error = "The Process [" + processId + "] is not active, cannot be shown";
			throw new IllegalStateException(error);
		}
	}

	/**
	 * The cached process note is shown in its formatted form; when there is no note the displayed
	 * notes are left untouched.
	 */
	private void addNotesInfo(WorkOrderTaskForm form, WorkflowProcess process) {
		if (process.getNote() != null) {
			form.setDisplayedNotes(process.getNote().getFormatedNotes());
		}
		// cleanup newNotes that should be input by user
		form.setNewNotes("");
	}
	
	/**
	 * The search result carries the note as a plain string, so it is shown as is.
	 */
	private void addNotesInfo(WorkOrderTaskForm form, WFSearchResult result) {
		if (result.getNote()!= null) {
			form.setDisplayedNotes(result.getNote());
		}
		// cleanup newNotes that should be input by user
		form.setNewNotes("");
	}

	/**
	 * Adds one message to the request's existing Struts errors rather than replacing them, so
	 * several errors can pile up within one request.
	 */
	private void appendError(HttpServletRequest request, String errorKey, String msgKey, Object... msgValue) {
		ActionMessages actionMessages =  getErrors(request);
		actionMessages.add(errorKey, new ActionMessage(msgKey, msgValue));
		saveErrors(request, actionMessages);
	}
	
	/**
	 * Single-argument variant with the same effect as the varargs one given one value.
	 */
	private void appendError(HttpServletRequest request, String errorKey, String msgKey, String value) {
		ActionMessages actionMessages =  getErrors(request);
		actionMessages.add(errorKey, new ActionMessage(msgKey, value));
		saveErrors(request, actionMessages);
	}

	/**
	 * Current tasks come first in the exported rows, followed by the history rows in log order.
	 */
	private void doExport(HttpServletRequest request, HttpServletResponse response, WorkOrderTaskForm form, Collection<WorkOrderTaskForm> currentTasks, List<WorkOrderTaskForm> taskHistoryLogs) {
		List<WorkOrderTaskForm> allTasks = new ArrayList<WorkOrderTaskForm>();
		allTasks.addAll(currentTasks);
		allTasks.addAll(taskHistoryLogs);
		
		new HttpFileExporter().exportDataToExcel(request, response, form, allTasks, WORKFLOW_MESSAGE_RESOURCES_FILE_NAME );
	}

	/**
	 * No template means the log service is not asked and the pager shows zero records.
	 */
	private int getNodeLogCount(WorkflowTemplate template, long id, WorkflowLogService logService) {
		return (template == null) ? 0 : logService.getNodeLogCount(template, id);
	}

	/**
	 * The log service takes the start index before the count, the reverse of this method's
	 * parameter order.
	 */
	private List<NodeLog> getNodeLogs(WorkflowTemplate template, long id, WorkflowLogService service, int count, int start) {
		if(template == null){
			return Collections.emptyList();
		}
		return service.findNodeLogs(template, id, start, count);
	}

	/*
	 * Collects the task of the root token and of every token that is neither completed nor cancelled,
	 * followed by the next pending task of tokens without active children.
	 */
	private Collection<WorkOrderTaskForm> getCurrentTasks(WorkflowProcess process) {
		// Each qualifying token gives exactly one current row, optionally followed at once by its
		// predicted next row, so the rows of one branch stay together in token order.
		List<WorkOrderTaskForm> tasks = new ArrayList<WorkOrderTaskForm>();
		Collection<CustomToken> tokens = process.findAllTokens();
		for (CustomToken token : tokens) {
			ProcessStatus status = token.getStatus();
			// The root token is always listed, even when completed or cancelled, so a finished
			// order still shows where it ended.
			if(token.isRoot() || !( status == ProcessStatus.COMPLETED || status == ProcessStatus.CANCELLED)){
				tasks.add(getCurrentTask(token));
				// A token with active children gets no predicted next step; the children's own
				// rows cover those branches.
				if (!token.hasActiveChildren() && status != ProcessStatus.CANCELLED && status != ProcessStatus.COMPLETED) {
					WorkOrderTaskForm taskForm = getNextTask(token); 
					if (taskForm != null) {
						tasks.add(taskForm);
					}
				}
			}
		}
		return tasks;
	}

	/**
	 * Works from the single token stored in the search result, so at most one current row is
	 * produced; a missing template or a node name not found in it gives an empty set.
	 */
	private Collection<WorkOrderTaskForm> getCurrentTasks(WFSearchResult result, WorkflowTemplate template) {
		if(template == null){
			return Collections.emptySet();
		}
		WFToken token = result.getToken();
		Node node = this.getNode(template, token.getNodeName());
		if (node == null) {
			logger.warn("Cannot find node info by name :" + token.getNodeName());
			return Collections.emptySet();
		}
		String status = token.getOperationalStatusStr();
		WorkOrderTaskForm form = new WorkOrderTaskForm(node, this.getResourceGroupName(node));
		// Start and end are both set from the token's end time, so the row shows a single instant.
		form.setStartDate(token.getEndTime());
		form.setEndDate(token.getEndTime());
		form.setVisited(false);
		// Percent complete is 100 only when the operational status string equals COMPLETED's
		// string form; any other status, including null, gives 0.
		form.setTaskStatus(ProcessStatus.COMPLETED.toString().equals(status) ? PERCENT_COMPLETE_100 : PERCENT_COMPLETE_0);
		form.setNodeOperationalStatus(status);
		// A positive message log ID means the node has logged messages, so the row becomes a link
		// keyed by token, node and log ID.
		Long logid = getLogService().getCurrentNodeMessageLogId(result.getProcessId(), node.getId());
		if (logid > 0) {
			form.setVisited(true);
			form.setCurrentTaskMessagesKey(createKey(token.getTokenId(), node.getId(), logid));
		}

		// For a subprocess node the row links to the highest-ID subprocess of that template under
		// this parent; it is marked visited even when none is found, and then no subprocess ID is
		// set.
		if(node instanceof ProcessState){
			Long subprocessId = -1L;
			String templateName = ((ProcessState)node).getSubProcessDefinition().getName();
			WFSearchResult subprocess = Iterables.getLast(findSubprocessesAsc(result.getProcessId(), templateName), null);  //find last one
			if(subprocess != null){
				subprocessId = subprocess.getProcessId();
				form.setSubProcessId(subprocessId);
			}
			form.setVisited(true);
		}

		return Collections.singleton(form);
	}

	private WorkOrderTaskForm getCurrentTask(CustomToken token) {
		Node node = token.getCurrentNode();
		WorkOrderTaskForm currentTask = getCurrentTaskForm(node, token);
		logger.debug("Current Task: " + currentTask);
		return currentTask;
	}

	private WorkOrderTaskForm getNextTask(CustomToken token) {
		// Tokens sitting at an end state have no next step to predict.
		if (token.getNode() instanceof EndState) {
			return null;
		}
		Node current = token.getCurrentNode();
		WorkflowTemplate template = token.getProcessInstance().getProcessDefinition();
		// The visitor walks the template depth first from the current node and keeps the node it
		// finds to follow; null means no successor was found and no row is added.
		NextNodeVisitor visitor = new NextNodeVisitor(current);
		template.depthFirstTraversal(visitor);
		Node next = visitor.getNext();
		if (next == null) {
			return null;
		}
		logger.debug("Next Node " + next.getName());
		WorkOrderTaskForm nextTask = new WorkOrderTaskForm(next, getResourceGroupName(next));
		// The predicted row always starts at 0 percent and PENDING, labelled with the token's
		// branch name.
		nextTask.setTaskStatus(PERCENT_COMPLETE_0);
		nextTask.setNodeOperationalStatus(PROCESS_STATUS_PENDING);
		nextTask.setBranchName(token.getName());
		return nextTask;
	}

	/**
	 * Builds the row for a token's current node: linkable nodes (see isShowLink) get a subprocess
	 * or message-log link, the percent comes from the progress strategy while the token runs, and
	 * the start date is chosen by node type.
	 */
	private WorkOrderTaskForm getCurrentTaskForm(Node node, CustomToken token) {
		WorkOrderTaskForm form = new WorkOrderTaskForm(node, token, getResourceGroupName(node));
		form.setTaskName(node.getName());
		form.setVisited(false);

		if (isShowLink(node)) {
			if (node instanceof ProcessState) {
				form.setVisited(true);
				// Subprocess nodes always count as visited; the subprocess ID is added only when
				// the token has started one.
				WorkflowProcess process = token.getSubProcessInstance();
				if (process != null) {
					form.setSubProcessId(process.getId());
				}
			} else {
				Long logid = getLogService().getCurrentNodeMessageLogId(token.getProcessInstance().getId(), node.getId());
				if (logid > 0) {
					form.setVisited(true);
					form.setCurrentTaskMessagesKey(createKey(token.getId(), node.getId(), logid));
				}
			}
		}
		ProcessStatus status = token.getStatus();
		String percent = null;
		// RUNNING and BUSY ask the registered progress strategy; COMPLETED gives 100; any other
		// status, or a strategy returning null, shows 0.
		if (status == ProcessStatus.RUNNING || status == ProcessStatus.BUSY) {
			percent = ((IProgressTrackingStrategy) ServiceRegistry.getDefault().lookup(IProgressTrackingStrategy.class)).calculatePercentComplete(token);
		} else if (status == ProcessStatus.COMPLETED) {
			percent = PERCENT_COMPLETE_100;
		}
		form.setTaskStatus(percent == null ? PERCENT_COMPLETE_0 : percent);
		Date startDate;
		// Node groups start when the token entered the super state, start states when the token
		// itself started, and other nodes when the token entered the node.
		if(node instanceof NodeGroup){
			startDate = token.getSuperStateEnter();
		}else if(node instanceof StartState){
			startDate = token.getStart();
		}else{
			startDate = token.getNodeEnter();
		}
		form.setStartDate(startDate);
		// Running and busy tokens show the fixed "IN PROCESS" label; every other status shows the
		// enum's string form.
		String nodeOperationalStatus = (status == ProcessStatus.RUNNING || status == ProcessStatus.BUSY) ? PROCESS_STATUS_ACTIVE_BUSY : status.toString();
		form.setNodeOperationalStatus(nodeOperationalStatus);
		form.setBranchName(token.getName());
		return form;
	}

	/**
	 * Turns each fetched node log into a finished history row; logs whose node is not in the
	 * template are logged and skipped, so the row count can be below the page size.
	 */
	private List<WorkOrderTaskForm> getTaskHistoryLogs(WorkflowTemplate template, long processId, List<NodeLog> logs, ProcessStatus status) {
		List<WorkOrderTaskForm> forms = new ArrayList<WorkOrderTaskForm>();
		if(template == null){
			return forms;
		}
		for (NodeLog log : logs) {
			long nodeId = getNodeId(log);
			Node node = template.getNode(nodeId);
			if (node == null) {
				logger.warn("Cannot find node info by id :" + nodeId);
				continue;
			}
			String groupName = getResourceGroupName(node);
			WorkOrderTaskForm form = new WorkOrderTaskForm(node, groupName);
			form.setTaskName(node.getName());
			form.setVisited(false);
			// Linkable history rows carry a key of token ID, node ID and log ID, and a subprocess
			// ID that is -1 unless the log records one.
			if (isShowLink(node)) {
				form.setVisited(true);
				form.setHistoryTaskMessagesKey(createKey(log.getToken().getId(), nodeId, log.getId()));
				form.setSubProcessId(getSubprocessId(log));
			}
			form.setTaskStatus(PERCENT_COMPLETE_100);
			form.setStartDate(log.getEnter());
			form.setEndDate(log.getLeave());
			// A fork's row shows the status passed in by the caller (the process status, or the
			// search token's status) instead of COMPLETED.
			if(node instanceof Fork){
				form.setNodeOperationalStatus(status.toString());
			}else{
				form.setNodeOperationalStatus(ProcessStatus.COMPLETED.toString());
			}
			form.setWorkOrderNo(String.valueOf(processId));
			forms.add(form);
			
		}

		return forms;
	}
	
	/**
	 * Only the extended log type records a subprocess; any other node log gives -1.
	 */
	private long getSubprocessId(NodeLog log){
		long subprocessId = -1L;
		if(log instanceof ExtendedNodeLog){
			subprocessId = ((ExtendedNodeLog) log).getSubprocessId();
		}
		return subprocessId;
	}

	/**
	 * Nodes without a positive ID are matched by parsing their name as the ID, for example ID 0
	 * and name "17" give 17; a non-numeric name then throws NumberFormatException.
	 */
	private long getNodeId(NodeLog log) {
		return log.getNode().getId() > 0 ? log.getNode().getId() : Long.valueOf(log.getNode().getName());
	}

	private Map<String, List<WorkOrderTaskForm>> tokenTasksMap = new LinkedHashMap<String, List<WorkOrderTaskForm>>();

	private List<WorkOrderTaskForm> getAndClearLists() {
		List<WorkOrderTaskForm> tasks = new ArrayList<WorkOrderTaskForm>();
		Iterator<List<WorkOrderTaskForm>> iter = tokenTasksMap.values().iterator();
		while (iter.hasNext()) {
			tasks.addAll(iter.next());
			iter.remove();
		}
		return tasks;
	}

	private void categorizeAndHold(WorkOrderTaskForm taskForm, Long tokeId) {
		String tokenID = Long.toString(tokeId);
		if (!tokenTasksMap.containsKey(tokenID)) {
			tokenTasksMap.put(tokenID, new ArrayList<WorkOrderTaskForm>());
		}
		tokenTasksMap.get(tokenID).add(taskForm);
	}

	/**
	 * Decides whether a task row links to details: task nodes and node groups only when a resource
	 * group is assigned, start states and subprocess nodes always, every other node type never.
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
		if (node instanceof ProcessState) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null for nodes that cannot hold a resource group, for nodes without a group ID, and
	 * when the lookup fails or finds nothing; a FinderException is logged, not thrown, so a
	 * missing group does not break the page.
	 */
	private String getResourceGroupName(Node node) {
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
	 * Shows the message log of one task row; a history key also yields which visit of the node
	 * this was and how many visits there were.
	 */
	public ActionForward getWorkOrderTaskDetails(ActionMapping mapping, ActionForm actionform, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		WorkOrderTaskDetailsForm form = (WorkOrderTaskDetailsForm) actionform;
		
		PageSizeHandler handler = new PageSizeHandler("WorkOrderTaskDetails_pageSize");
		updatePageSize(form, handler, request, response);

		long id = form.getWorkOrderNo();
		String key = form.getHistoryTaskMessagesKey();
		// A history key of "-1" marks a current-task link, whose key is then read from the
		// current-task field instead.
		boolean current = key.equals("-1");
		if (current) {
			key = form.getCurrentTaskMessagesKey();
		}
		List<WorkflowMessageLog> logs = getMessageLogs(id, key, form.getSearchCriteria());
		int count = getMessagesLogCount(id, key);
		if (!current) {
			// The log service returns two numbers, the iteration at index 0 and the total at index
			// 1; current tasks get -1 for both.
			int[] array = getTaskNodeIteration(id, nodeId(key), logid(key));
			form.setIteration(array[0]);
			form.setTotalIterations(array[1]);
		} else {
			form.setIteration(-1);
			form.setTotalIterations(-1);
		}
		Collection<WorkflowMessageLogForm> forms = new ArrayList<WorkflowMessageLogForm>();
		for (WorkflowMessageLog log : logs) {
			formatMessage(log);
			WorkflowMessageLogForm logform = new WorkflowMessageLogForm(log);
			// Resource names are read again from resource management by ID, one lookup for each
			// message that has a resource.
			if (log.getResource() != null) {
				
				Resource resource = getService(ResourceManagement.class).getResource(log.getResource().getId());
				logform.setResourceName(resource.getName());
			}
			// Every message row gets the group name sent with the form, or an empty string when
			// none was sent.
			String group = (form.getResourceGroupName() != null) ? form.getResourceGroupName() : "";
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
	 * Counts all messages for the same node and log ID, for the pager, independent of the page
	 * fetched.
	 */
	private int getMessagesLogCount(long id, String key) {
		return getLogService().getMessageLogsCount(id, nodeId(key), logid(key));
	}

	private List<WorkflowMessageLog> getMessageLogs(long id, String key, SearchCriteria criteria) {
		long logid = logid(key);
		long nodeId = nodeId(key);

		String orderBy = null;
		SortingOrder order = SortingOrder.DESCENDING;
		// The last search parameter that has a sorting order and is not a variable instance
		// decides the sort field and direction; with none, orderBy stays null and the order is
		// descending.
		for (SearchParameterBase param : criteria.getSearchList()) {
			if (param.getSortingOrder() != null && !param.isVarInstance()) {
				orderBy = param.getFieldName();
				order = param.getSortingOrder();
			}
		}

		int count = criteria.getRecordsCount();
		int start = criteria.getStartingRecordNumber();
		logger.debug("Fetching the WO node Message log:id=" + id + ",logId=" + logid + ", nodeId=" + nodeId + ", criteria=" + criteria.toString() + " recordCount=" + count + ", start=" + start + ", orderBy="
				+ orderBy);
		// The final flag is true exactly when the chosen order is descending.
		List<MessageLog> logs = getLogService().findMessageLogs(id, nodeId, logid, count, start, orderBy, order.equals(SortingOrder.DESCENDING));
		logger.debug("Got " + logs.size() + " Message Logs.\n" + Watch.toString(logs));
		List<WorkflowMessageLog> list = new ArrayList<WorkflowMessageLog>();
		for (MessageLog log : logs) {
			list.add(log.getLog());
		}
		return list;
	}

	/**
	 * Blank messages stay as they are; others are replaced by their pretty-printed XML form.
	 */
	private void formatMessage(WorkflowMessageLog messageLog) {
		if (StringUtils.isBlank(messageLog.getMessage())) {
			return;
		}
		messageLog.setMessage(XMLFormatter.pretty(messageLog.getMessage()));
	}

	//use the input pageSize instead of default value
	private void updatePageSize(PaginationAndSortingForm form, PageSizeHandler pageSizeHandler, HttpServletRequest request,
			HttpServletResponse response) {
		int pageSize = pageSizeHandler.getPageSize(request, response);
		// Zero or negative values leave the form's own page size in place.
		if (pageSize > 0) {
			form.setPageSize(pageSize);
		}
	}
	
	private int[] getTaskNodeIteration(long id, long nodeId, long logid) {
		return getLogService().getTaskNodeIteration(id, nodeId, logid);
	}

	/**
	 * Linear scan by name; the first node whose name equals the given one wins, and a null name
	 * matches a node whose name is null.
	 */
	private Node getNode(WorkflowTemplate template, String nodeName) {
		for(Node node : template.getAllNodes()){
			if(StringUtils.equals(node.getName(), nodeName)){
				return node;
			}
		}
		return null;
	}

	private NodeLog getNodeLog(List<NodeLog> logs, Node node) {
		for (NodeLog log : logs) {
			long nodeId = getNodeId(log);
			if (node.getId() == nodeId) {
				return log;
			}
		}
		return null;
	}

	private WorkflowLogService getLogService() {
		return getService(WorkflowLogService.class);
	}

	/**
	 * Unchecked cast of whatever the default registry returns for the class.
	 */
	private <T> T getService(Class<T> clazz) {
		return (T) ServiceRegistry.getDefault().lookup(clazz);
	}

	/**
	 * Reads the part after the last separator; for key "42-7-15" that is node ID 15.
	 */
	private long nodeId(String key) {
		return Long.valueOf(key.substring(key.lastIndexOf(SEPARATOR) + 1));
	}
	/**
	 * Reads the part before the first separator; for key "42-7-15" that is log ID 42. The bare
	 * "-1" marker for current tasks is refused with IllegalArgumentException.
	 */
	private long logid(String key) {
		if(key.equals("-1")) {
			throw new IllegalArgumentException();
		}
		return Long.valueOf(key.substring(0, key.indexOf(SEPARATOR)));
	}

	/**
	 * The third argument comes first, then the token ID, then the node ID; callers pass the
	 * message log ID there, so createKey(7, 15, 42) gives "42-7-15".
	 */
	private String createKey(long tokenId, long nodeId, long time) {
		return time + SEPARATOR + tokenId + SEPARATOR + nodeId;
	}

	/**
	 * Writes the start-task variables of the order as XML; any failure is only logged, leaving the
	 * response body unwritten.
	 */
	public ActionForward getPublicParameters(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		long id = getWorkOrderNo(request);
		try {
			List<TaskFormParameter> elements = getParameters(id, false);
			String xml = convertToXML(id, elements);
			HTTPResponseBuilder.create(response).addNoCacheHeader().addXMLFileType().output(xml);
		} catch (Exception e) {
			logger.error("Failed to get parameters for process " + id, e);
		}
		return null;
	}
	
	/**
	 * The "id" request parameter, or -1 when it is missing or not a number.
	 */
	private long getWorkOrderNo(HttpServletRequest request) {
		return Configuration.toLong((String) request.getParameter("id"), -1);
	}

	/**
	 * Same as getPublicParameters but lists the variables that are not start-task variables.
	 */
	public ActionForward getInternalParameters(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		long id = getWorkOrderNo(request);
		try {
			List<TaskFormParameter> elements = getParameters(id, true);
			String xml = convertToXML(id, elements);
			HTTPResponseBuilder.create(response).addNoCacheHeader().addXMLFileType().output(xml);
		} catch (Exception e) {
			logger.error("Failed to get parameters for process " + id, e);
		}
		return null;
	}
	
	public ActionForward getServerTime(ActionMapping mapping, ActionForm actionform, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The JSON holds the epoch milliseconds as "time" and the formatted date as "displayTime".
		Date now = new Date(System.currentTimeMillis());
		StringBuilder json = new StringBuilder(50);
		json.append("{\"time\":" + now.getTime() +",");
		json.append("\"displayTime\":\""+ DateFormatter.toStandardDate(now) +"\"}");
		HTTPResponseBuilder.create(response).addNoCacheHeader().addJSONSFileType().output(json.toString());
		return null;
	}

	/**
	 * Wraps the order ID and each parameter's own XML in a single root element, in list order.
	 */
	private String convertToXML(long id, List<TaskFormParameter> elements) {
		StringBuilder xml = new StringBuilder("<root>");
		xml.append("<id>").append(id).append("</id>");
		for(TaskFormParameter element : elements) {
			xml.append(element.asXML());
		}
		xml.append("</root>");
		return xml.toString();
	}

	/**
	 * Falls back from the process cache to the work order loader; Spring's Assert throws
	 * IllegalArgumentException when neither has the order, which the public actions catch and log.
	 * The result is sorted by the parameters' natural ordering.
	 */
	private List<TaskFormParameter> getParameters(long id, boolean internal) {
		WorkflowProcess process = (WorkflowProcess) ServiceLookup.findProcessCache().get(id);
		if(process==null){
			process = ServiceLookup.findWorkOrderLoader().get(id);
			Assert.notNull(process, "Cannot find Work Order in DB with id :" + id);
		}
		Map<String, Object> variables = process.getContextInstance().getVariables();
		Collection<TaskVariable> startTaskVariables = getStartTaskVariables(process);
		List<TaskFormParameter> elements = getParameters(variables, startTaskVariables, internal);
		Collections.sort(elements);
		return elements;
	}

	/**
	 * Each variable lands in at most one mode: start-task variables only in the public list, all
	 * others only in the internal list, so the two lists never overlap.
	 */
	private List<TaskFormParameter> getParameters(Map<String, Object> variables, Collection<TaskVariable> startTaskVariables, boolean internal) {
		List<TaskFormParameter> elements = new ArrayList<TaskFormParameter>();
		for (Map.Entry<String, Object> entry : variables.entrySet()) {
			String name = entry.getKey();
			Object value = entry.getValue();
			if (isStartTaskVariable(startTaskVariables, name) && !internal) {
				//Start task variable, described by its TaskVariable
				elements.add(new TaskFormParameter(getStartTaskVariable(startTaskVariables, name), value));
				continue;
			}else if(!isStartTaskVariable(startTaskVariables, name) && internal) {
				//internal variable, use variable name as label, the value treated as a simple string
				elements.add(new TaskFormParameter(new TaskVariable(name, "read", name, Datatype.STRING), value));
				continue;
			}
		}
		return elements;
	}

	/**
	 * Only called after isStartTaskVariable returned true for the name, so the exception is not
	 * reached from this class.
	 */
	private TaskVariable getStartTaskVariable(Collection<TaskVariable> startTaskVariables, String name) {
		for(TaskVariable v : startTaskVariables) {
			if(v.getVariableName().equals(name)) {
				return v;
			}
		}
		throw new IllegalStateException();
	}
	
	/**
	 * Linear match on variable name; getParameters may call it twice for one variable.
	 */
	private boolean isStartTaskVariable(Collection<TaskVariable> startTaskVariables, String name) {
		for(TaskVariable v : startTaskVariables) {
			if(v.getVariableName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Variables defined by the template's start task; these decide which process variables count
	 * as public.
	 */
	private Collection<TaskVariable> getStartTaskVariables(WorkflowProcess process) { 
		return process.getProcessDefinition().getStartTaskVariables();
	}
}
