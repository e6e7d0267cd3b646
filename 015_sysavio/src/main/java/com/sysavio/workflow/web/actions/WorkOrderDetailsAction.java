/*
 * Struts action behind the work order search and result pages. It turns search form input,
 * dashboard links, activity links or saved-search options into a SearchCriteria, counts and
 * fetches matches through the process search service, and then forwards to the result view or
 * streams a CSV export. Form values become parameters according to the field definitions in the
 * page configuration. The same values are also kept on the form as a flat string map, so a later
 * request from the details page can rebuild the same criteria. Bulk commands run on the selected
 * work orders and then rerun the search, child rows are served as XML, and a per-user
 * show-subprocess preference decides whether subprocesses are hidden.
 */
package com.sysavio.workflow.web.actions;

import com.ericsson.cms.neptune.cluster.service.IDistributedSchedulerService;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.cms.workflow.I18nResourceBundleProxy;
import com.sysavio.workflow.auth.Credentials;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.preferences.IUserPreferenceManager;
import com.sysavio.workflow.core.util.Configuration;
import com.sysavio.workflow.core.util.Watch;
import com.sysavio.workflow.driver.boot.EngineDriverProperties;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.OrParameterMap;
import com.sysavio.workflow.driver.search.RangeParameter;
import com.sysavio.workflow.driver.search.SearchOperator;
import com.sysavio.workflow.driver.search.SearchParameterBase;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.SortParameter;
import com.sysavio.workflow.driver.search.ValueParameter;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.util.SortingOrder;
import com.sysavio.workflow.web.formbeans.SearchForm;
import com.sysavio.workflow.web.formbeans.WorkOrderDetailsForm;
import com.sysavio.workflow.web.page.Field;
import com.sysavio.workflow.web.page.Page;
import com.sysavio.workflow.web.util.BulkCSVReportWriter;
import com.sysavio.workflow.web.util.CollectActiveWorkOrderCallable;
import com.sysavio.workflow.web.util.CommonUtils;
import com.sysavio.workflow.web.util.HTTPResponseBuilder;
import com.sysavio.workflow.web.util.PageConfigHelper;
import com.sysavio.workflow.web.util.PageSizeHandler;
import com.sysavio.workflow.web.util.PrincipalFinder;
import com.sysavio.workflow.web.util.ProcessRowElement;
import com.sysavio.workflow.web.util.SearchFilters;
import com.sysavio.workflow.web.util.ServiceLookup;
import com.sysavio.workflow.web.util.UICommandUtil;
import com.sysavio.workflow.web.util.WorkflowPageConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.MessageResources;

public class WorkOrderDetailsAction extends BaseDispatchAction {
	/**
	 * Saved-search options read by getSavedSearchCriteria: "all" adds no filter, "active" filters
	 * on the createIds collected through the scheduler, and "today" limits start time to today's
	 * date. Any other option is used as a start-time filter plus an upper-cased status.
	 */
	private static final String SAVED_SEARCH_TODAY = "today";
	private static final String SAVED_SEARCH_ALL = "all";
	private static final String SAVED_SEARCH_ACTIVE = "active";
	
	/**
	 * sourcePage value that sends a request through getSavedSearchCriteria.
	 */
	private static final String SAVEDSEARCH = "savedsearch";

	private static final String LEFT_BRACKET = "[";
	/**
	 * Written in place of "[" when a field name becomes a key of the prepared search map.
	 * getPreviousSearchCriteria turns it back into "[" before looking up the field, so the two
	 * conversions must stay matched.
	 */
	private static final String MAGIC = "$%^";
	private static final String LIST_SEPERATOR = ",";
	private static final String ID = "id";
	private static String PROCESS_STATUS = "status";

	private final static Logger logger = new TitleWoContextLogger(Logger.getLogger(WorkOrderDetailsAction.class));

	private static final String WORKORDER_SEARCH_PAGE = "workOrderSearch";
	private static final String PERFORM_WO_MESSAGE = "info.perform.workorders.message";
	private static final String ERROR_DELETE_MESSAGE = "error.workorderdetails.deletemessage";
	private static final String ERROR_LEGACY_SUB_PROCESS = "error.workorder.subprocess.legacy";
    private static final String ERROR_EXCEED_MAX_DISPLAY_RECORD = "error.workorderdetail.exceed.maximum.display.wo";

	private static final String INFO_MESSAGE = "infoMessages";
	private static final String ERROR_MESSAGE = "errorMessages";
	
	private static final String CUT_OFF_DURATION = "dashboard.CutOffDuration";
	private static final String WORKFLOW_MESSAGE_RESOURCES_FILE_NAME = "WorkFlowMessageResources";
	/**
	 * Set by getCutOffDate and read by addCutOffDateParameter inside one synchronized block. A
	 * Struts action instance is shared by concurrent requests, so both steps must stay under the
	 * same lock.
	 */
	private Date CUT_OFF_DATE;
	private static final String WORKODER_DELETE_RESULT = "workOrderDeletionResult";
	private static final String SHOW_SUBPROCESS_PREF = "showsubprocess";

	private static final String PROP_CUTOFF_DURATION = "workflow.woStatus.cutOffDuration";
	
	/**
	 * Field definitions for the search form, loaded once when the class loads.
	 * getSearchFormConfigPage logs and returns null if the page config cannot be read.
	 */
	private static final FormConfig searchFormConfig = getSearchFormConfigPage();
	
	private UICommandUtil uICommandUtil = UICommandUtil.getInstance();
	/**
	 * Looked up by name on first use in getDistributedScheduler and cached for later calls.
	 */
	private IDistributedSchedulerService<List<String>> distributedSchedulerService;

	/**
	 * Acquire all the data for the work order search page.
	 */
	public ActionForward getWorkOrderSearchPage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception  {

		// Set criteria object for search form.
		SearchForm searchForm = (SearchForm) form;
		// Each visit resets the search data to the configured initial map, so earlier input is not
		// carried over.
		searchForm.setSearchData(searchFormConfig.getInitSearchMap());

		return mapping.findForward(WORKORDER_SEARCH_PAGE);
	}

	/**
	 * Execute an express search and return search results to the page collection.
	 */
	public ActionForward getWorkOrdersBySearch(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		IProcessSearchService searchService = ServiceLookup.findProcessSearchService();

		WorkOrderDetailsForm searchForm;

		// A SearchForm comes from the search page. Only its saved-search option and page number
		// are copied into a new details form; the raw search data is read from the original form
		// further down.
		if (form instanceof SearchForm) {
			SearchForm workflowSearchForm = (SearchForm)form;
			searchForm = new WorkOrderDetailsForm();
			searchForm.setSavedSearch(workflowSearchForm.getSavedSearch());
			searchForm.setCurrentPageNo(workflowSearchForm.getCurrentPageNo());
			logger.debug("Request has come from the Work Order Search page.");
		}
		else {
			// From navigating.
			searchForm = (WorkOrderDetailsForm) form;
		}

		// This parameter stores the source of the request.
		String sourcePage = request.getParameter("sourcePage");
		logger.debug("Source page " + sourcePage);
		searchForm.setSourcePage(sourcePage);

		// Applies a positive page size from PageSizeHandler to the form before its criteria are
		// taken.
		updatePageSize(searchForm, request, response);
		final SearchCriteria searchCriteria = searchForm.getSearchCriteria();
		
		if (WORKORDER_SEARCH_PAGE.equals(sourcePage)) {
			
			// On return from the details page, the criteria are rebuilt from the flat map stored
			// on the form by the earlier search, not from raw form data.
			if ("workOrderDetails".equals(request.getParameter("detailsPage"))) {
				// If the request has come from Details page, then get
				// search parameters from form and
				// change the ExpressSearch invoking parameter.
				List<SearchParameterBase> searchCriteriaList = getPreviousSearchCriteria(searchForm);
				for (SearchParameterBase searchParam : searchCriteriaList) {
					searchCriteria.addParameter(searchParam);
				}
			} else {
				// Search method call from Search page.
				SearchForm workFlowSearchForm = (SearchForm) form;
				workFlowSearchForm.setFieldsConfig(searchFormConfig);
				if (logger.isDebugEnabled()) {
					logger.debug("Map---->" + Watch.toString(workFlowSearchForm.getSearchData()));
				}
		
				// Logic to get search criteria from Map -----main----
				HashMap<String, String> prepareSearchMap = new HashMap<String, String>();
				// Converts raw form data into parameters and fills prepareSearchMap with the
				// string form of each value. The map is stored on the form so a later return from
				// the details page can replay the same search.
				List<SearchParameterBase> searchParameters = getSearchCriteria(workFlowSearchForm.getSearchData(), prepareSearchMap);

				// Build Criteria
				if (logger.isDebugEnabled()) {
					logger.debug("The Original Search Criteria Object-->" + Watch.toString(searchParameters));
					logger.debug("The prepared Search Criteria Object-->" + Watch.toString(prepareSearchMap));
				}
				searchCriteria.addParameters(searchParameters);
				searchForm.setFullMap(prepareSearchMap);
			}
		} else if ("dashBoard".equals(sourcePage)) {
			// Dashboard links filter on the form's status. A token status, when present, must
			// equal a ProcessStatus constant name exactly, or valueOf throws
			// IllegalArgumentException.
			searchCriteria.addParameter(new ValueParameter(PROCESS_STATUS, SearchType.PROCESSSTATUS, searchForm.getStatus()));
			final String tokenStatus = searchForm.getTokenStatus();
			logger.debug("Token status " + tokenStatus);
			if (StringUtils.isNotBlank(tokenStatus)) {
				searchCriteria.addParameter(new ValueParameter("tokenstatus", SearchType.PROCESSSTATUS,
						ProcessStatus.valueOf(tokenStatus)));
			}
			// The cut-off date is recomputed on each dashboard request. When the configured
			// duration cannot be parsed, the date is null and no start-time limit is added.
			synchronized (this) {
				CUT_OFF_DATE = getCutOffDate();
				if(CUT_OFF_DATE!=null){
					addCutOffDateParameter(searchCriteria);
				}
			}
		} else if ("activity".equals(sourcePage)) {

			// pid holds comma-separated ids; for example, "12,15" gives an id list of 12 and 15. A
			// piece that toInteger cannot parse becomes 0, the fallback passed in.
			String commaSeparatedIds = searchForm.getPid();
			if (commaSeparatedIds != null) {
				String[] ids =  commaSeparatedIds.split(",");
				ListParameter listParameter = new ListParameter(ID, SearchType.NUMERIC);
				for(String id : ids) {
					logger.debug("Id "+id);
					listParameter.addValue(Configuration.toInteger(id, 0));
				}
				searchCriteria.addParameter(listParameter);
			}

		} else if (SAVEDSEARCH.equals(sourcePage)) {
			HashMap<String, String> prepareSearchMap = new HashMap<String, String>();
			getSavedSearchCriteria(searchCriteria, searchForm.getSavedSearch(), prepareSearchMap);
			searchForm.setFullMap(prepareSearchMap);
		}

		// Subprocesses are shown when the user preference is true, which is also its default.
		// Otherwise a valueless hidesubprocess parameter is added.
		if (getPreference(request)) {
			searchForm.setShowSubprocesses(true);
		} else {
			searchCriteria.addParameter(new ValueParameter("hidesubprocess"));
		}

		// Adds a fixed ascending id order unless a sort on id is already present, so repeated page
		// requests see rows in the same order.
		if (!containsIDSortParameter(searchCriteria)) {
			searchCriteria.addParameter(new SortParameter(ID,
				 SortingOrder.ASCENDING));
		}
		
		// Request filters are added after every source-specific parameter. replaceCreateId runs
		// last, so it also sees an id value filter added by any earlier step.
		addSearchFilters(request, searchCriteria);
		replaceCreateId(searchCriteria);

		// The count runs on a copy whose start and size are set to 0 and 10. The original criteria
		// keep their own start and size for the page query.
		final SearchCriteria searchCriteriaClone = new SearchCriteria(searchCriteria);
		searchCriteriaClone.setStartingRecordNumber(0);
		searchCriteriaClone.setRecordsCount(10);
		Stopwatch timer = Stopwatch.createStarted();
		logger.debug("Criteria is : " + Watch.toString(searchCriteriaClone.getSearchList()));
		int numFound = searchService.expressCount(searchCriteriaClone);
		searchForm.setTotalRecords(numFound);
		logger.debug("Performe count the  search count in "+ Watch.cost(timer));
		// The service's maximum result window caps both the export size and the highest start
		// offset accepted below.
		final int maxResultWindow = searchService.getMaxResultWindow();
		searchForm.setMaxResultSize(maxResultWindow);

		// Export writes results as CSV instead of rendering a page. Selected ids restrict the
		// query to those work orders; with none selected, every match up to the window is fetched.
		// For example, 25000 matches with a window of 10000 exports 10000.
		boolean exportData = "export".equals(request.getParameter("exportData"));
		if(exportData) {
			searchCriteria.setStartingRecordNumber(0);
			String[] workOrderIds = searchForm.getSelectedWorkOrder();
			if(workOrderIds.length > 0) {
				ListParameter listParam = new ListParameter(ID, SearchType.NUMERIC);
				for(String id : workOrderIds) 
					listParam.addValue(Configuration.toInteger(id, 0));
				searchCriteria.addParameter(listParam);
			} else {
				int total = (numFound > maxResultWindow) ? maxResultWindow : numFound;
				searchCriteria.setRecordsCount(total);
			}
            BulkCSVReportWriter csvReportWriter = BulkCSVReportWriter.createBulkCSVReportWriter(request, response, WORKFLOW_MESSAGE_RESOURCES_FILE_NAME);
            try {
            	// Results arrive in batches through the callback. Each batch is written and the
            	// form's detail list is cleared so rows do not pile up. finish is called in
            	// finally, so it runs even if the search throws.
            	searchService.expressSearch(searchCriteria, results -> {
            		searchForm.setSearchResults(results);
                    csvReportWriter.writeRecords(searchForm.getWorkOrderDetails());
                    searchForm.getWorkOrderDetails().clear();
            	});
            } finally {
            	csvReportWriter.finish();
            }
			return null; // response already written by the CSV writer
		}

		// A start at or beyond the total snaps to the start of the last page. For example, 45 records,
		// page size 20 and start 60 give page 2 and start 40.
		if(searchCriteria.getStartingRecordNumber() > 0 && searchForm.getTotalRecords() <= searchCriteria.getStartingRecordNumber()){
			int pgsize = searchCriteria.getRecordsCount();
			int pgnum =  (searchForm.getTotalRecords() - 1) / pgsize;
			searchCriteria.setStartingRecordNumber(pgnum * pgsize);
		}

		//check the starting record number by the maximum display window
        if (searchCriteria.getStartingRecordNumber() >= maxResultWindow) {
            ActionMessages errors = new ActionMessages();
            errors.add(ERROR_MESSAGE, new ActionMessage(ERROR_EXCEED_MAX_DISPLAY_RECORD, maxResultWindow));
            saveErrors(request, errors);
            searchCriteria.setStartingRecordNumber(0);
            searchForm.setCurrentPageNo(0);
        }
		timer.start();
		searchForm.setSearchResults(searchService.expressSearch(searchCriteria));
		timer.stop();
		logger.debug("The time to perform search: " + Watch.cost(timer));

		// The result view reads the same form under two attribute names, plus the total count.
		request.setAttribute("Search_Criteria", searchForm);
		request.setAttribute("workOrderDetailsForm", searchForm);
		request.setAttribute("recFound", searchForm.getTotalRecords());

		logger.debug("Finished");
		// When a search-page query finds nothing, an info message is saved and the search page is
		// shown again. A return from the details page instead keeps the empty result page.
		if (WORKORDER_SEARCH_PAGE.equals(sourcePage) && searchForm.getTotalRecords() == 0) {
			ActionMessages workOrderSearch = new ActionMessages();
			workOrderSearch.add(
					"workOrders.searchResult.noRecords",
					new ActionMessage("workOrders.searchResult.noRecords",
							true));
			saveMessages(request, workOrderSearch);
			if (request.getParameter("detailsPage") == null
					|| !request.getParameter("detailsPage").equals("workOrderDetails")) {
				return getWorkOrderSearchPage(mapping, form, request, response);
			}
		}
		
		return mapping.findForward("workOrderSearchResult");
	}

	/**
	 * Only the first ValueParameter on id is examined. A value that isCreateId rejects as a
	 * number, such as "abc", is moved to a string createId parameter, while "42" stays a numeric
	 * id search.
	 */
	private void replaceCreateId(final SearchCriteria searchCriteria) {
		ValueParameter idValueParam = null;
		for (SearchParameterBase param : searchCriteria.getSearchList()) {
			if (param instanceof ValueParameter && param.getFieldName().equals(ID)) {
				idValueParam = (ValueParameter)param;
				break;
			}
		}
		if (idValueParam != null && isCreateId(idValueParam.getValue())) {
			SearchParameterBase createIdParam = ValueParameter.createString("createId", idValueParam.getValue());
			searchCriteria.getSearchList().remove(idValueParam);
			searchCriteria.getSearchList().add(createIdParam);
		}
	}
	
	/**
	 * Stores the new show-subprocess choice and saves any failure message as an error. It then
	 * reruns the search, whose getPreference call reads the value just written.
	 */
	public ActionForward updatePreference(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		WorkOrderDetailsForm detailsForm = (WorkOrderDetailsForm)form;
		ActionMessages messages = new ActionMessages();
		detailsForm.setUpdatePreferenceRequest(true);
		updateUserPreference(request, detailsForm.isShowSubprocesses(), messages);
		saveErrors(request, messages);
		return getWorkOrdersBySearch(mapping, form, request, response);
	}

	/**
	 * Lookup or write failures are not rethrown. When a message collection is given, a localized
	 * error naming the user is added to it instead.
	 */
	private void updateUserPreference(final HttpServletRequest request, final boolean showSubProcess, final ActionMessages messages) {
		String currentUser= getLoginUser(request);
		try{
			ServiceRegistry sr = ServiceRegistry.getDefault();
			IUserPreferenceManager  pref = (IUserPreferenceManager)sr.lookup(IUserPreferenceManager.class);
			pref.setUserPreference(currentUser,SHOW_SUBPROCESS_PREF,Boolean.toString(showSubProcess));
		}
		catch (Exception e) {
			if(messages!=null){
				messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage( "error.showsubprocess.preferror", currentUser));		
			}
		}
	}

	/**
	 * Requires a Credentials object under the session attribute "credentials". Its name is the
	 * user key for preference reads and writes.
	 */
	private String getLoginUser(final HttpServletRequest request) {
		Credentials credentials = (Credentials) request.getSession().getAttribute("credentials");
		String currentUser= credentials.getName();
		return currentUser;
	}
	
	/**
	 * Answers with the child rows as XML marked not cacheable; a blank answer becomes an empty
	 * root element. Returning null tells Struts the response is already written.
	 */
	public ActionForward getChildProcesses(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String xmlContent = fetchSubProcessXML(request);
		if (StringUtils.isBlank(xmlContent)) {
			xmlContent = "<root></root>";
		}
		HTTPResponseBuilder.create(response).addNoCacheHeader().addXMLFileType().output( xmlContent);
		return null;
	}

	/**
	 * An id that is missing or unparseable becomes -1. An id the work order loader does not know
	 * is answered with a localized error element and no search. Otherwise the first search result,
	 * with children, is rendered as one root holding the id and each row's XML. If the search
	 * finds nothing, the method logs and returns an empty string.
	 */
	private String fetchSubProcessXML(HttpServletRequest request) {
		long id = Configuration.toLong(request.getParameter("id"), -1L);
		String result = "";

		//user may request child task of old legacy child task.
		boolean isLegacy = !ServiceLookup.findWorkOrderLoader().idExists(id);

		if(isLegacy){
			MessageResources bundle = getResources(request, "validationMsgs");
			String msg = bundle.getMessage(getLocale(request),ERROR_LEGACY_SUB_PROCESS);
			result = "<root><error>"+msg+"</error></root>";
			return result;
		}
		
		SearchCriteria searchCriteria = new SearchCriteria();
		searchCriteria.addParameter(ValueParameter.createNumeric(ID, id));
		searchCriteria.addParameter(ValueParameter.createBoolean("getChildren", true));
		if (getPreference(request)) {
			searchCriteria.addParameter(ValueParameter.createBoolean("hidesubprocess", true));
		}

		IProcessSearchService searchService = ServiceLookup.findProcessSearchService();
		WFSearchResult searchResult = (WFSearchResult) Iterables.getFirst(searchService.expressSearch(searchCriteria), null);
		
		if (searchResult == null) {
			logger.error("Fail to find child Process ["+id+"] in elasticSearch ");
		} else {
			StringBuilder sb = new StringBuilder(400);
			Collection<ProcessRowElement> elements = ProcessRowElement.fromShallowResult(searchResult);
			sb.append("<root><id>").append(id).append("</id>");
				for( ProcessRowElement element: elements){
					sb.append(element.asXML());
				}
			sb.append("</root>");
			result = sb.toString();
		}

		return result;
	}

	/**
	 * Appends every filter that SearchFilters derives from the request, in the order returned.
	 */
	private void addSearchFilters(HttpServletRequest request, SearchCriteria searchCriteria) {
		for (SearchParameterBase filter : SearchFilters.getFilters(request)) {
			searchCriteria.addParameter(filter);
		}
	}
	
	/**
	 * Any value that toLong cannot parse maps to -1 and so counts as a createId. A literal -1 is
	 * therefore treated as a createId too.
	 */
	private boolean isCreateId(Object id) {
		return Configuration.toLong(id, -1L) == -1L;
	}
	
	/**
	 * Only a SortParameter on id counts; a value filter on id does not stop the default id sort
	 * from being added.
	 */
	private boolean containsIDSortParameter(SearchCriteria searchCriteria) {
		boolean containsIDSortParameter = false;
		for(SearchParameterBase param : searchCriteria.getSearchList()) {
			if ((param instanceof SortParameter) && 
				(param.getFieldName().equals(ID))) {
				containsIDSortParameter = true;
				break;
			}
		}
		return containsIDSortParameter;
	}

	/**
	 * Adds to and returns the given criteria. "active" adds a createId list from
	 * collectActiveCreateIds. Other options add a start-time range built from today's date,
	 * formatted in the default time zone and recorded in prepareSearchMap. Any option besides
	 * "today" also becomes a status; for example, "failed" becomes FAILED.
	 */
	private SearchCriteria getSavedSearchCriteria(final SearchCriteria searchCriteria,
			String savedOption, HashMap<String, String> prepareSearchMap) {
		boolean isAllRequest = SAVED_SEARCH_ALL.equals(savedOption);
		if (isAllRequest) {
			return searchCriteria;
		}
		
		if (SAVED_SEARCH_ACTIVE.equals(savedOption)) {
			List<String> createIds = collectActiveCreateIds();
			// An empty result is given one literal createId, so the list parameter always has a
			// value to filter on.
			if (createIds.isEmpty()) {
				createIds.add("non-exist createId");
			}
			ListParameter idsParam = new ListParameter("createId");
			idsParam.setValues(createIds.stream().map(id -> id).collect(Collectors.toList()));
			searchCriteria.addParameter(idsParam);
			
			return searchCriteria;
		}
		
		// today option
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String dayStr= formatter.format(new Date());
		searchCriteria.addParameter(new RangeParameter("startTime", SearchType.DATE, dayStr));
		prepareSearchMap.put("startTime", dayStr);

		boolean isTodayRequest = SAVED_SEARCH_TODAY.equals(savedOption);
		if (!isTodayRequest) {
			 String status = savedOption.toUpperCase();
			 searchCriteria.addParameter(new ValueParameter(PROCESS_STATUS, SearchType.PROCESSSTATUS, status));
			 prepareSearchMap.put(PROCESS_STATUS, status);
		}
		
		return searchCriteria;
	}

	/**
	 * Submits the callable through scheduleMulti and waits for the future. Each element of the
	 * returned collection is one list of createIds, and these are flattened into a single list. On
	 * interruption or failure it logs and returns an empty mutable list, which the caller may then
	 * add to.
	 */
	private List<String> collectActiveCreateIds() {
		IDistributedSchedulerService<List<String>> service = getDistributedScheduler();
		Future<Collection<List<String>>> future = service.scheduleMulti(CollectActiveWorkOrderCallable.INSTANCE);
		Collection<List<String>> ids;
		try {
			ids = future.get();
		} catch (InterruptedException | ExecutionException e) {
			logger.warn("collect active work order createId fail", e);
			return Lists.newArrayList();
		}
		return ids.stream().flatMap(list -> list.stream()).collect(Collectors.toList());
	}
	
	/**
	 * Looks up the scheduler under the name "distributed-scheduler" on first use and keeps it in
	 * the field for later calls.
	 */
	private IDistributedSchedulerService<List<String>> getDistributedScheduler() {
		if (distributedSchedulerService == null) {
			distributedSchedulerService = (IDistributedSchedulerService<List<String>>)
					ServiceRegistry.getDefault().lookup("distributed-scheduler");
		}
		return distributedSchedulerService;
	}
	
	/**
	 * Defaults to showing subprocesses. If reading the preference throws, value stays "true", and
	 * toBoolean is given true as the fallback for a value it cannot read.
	 */
	private Boolean getPreference(final HttpServletRequest request) {
		IUserPreferenceManager preference = (IUserPreferenceManager)ServiceRegistry.getDefault().lookup(IUserPreferenceManager.class);
		String currentUser = getLoginUser(request);
    	String value = "true";
    	try{
    		value = preference.getUserPreference(currentUser, SHOW_SUBPROCESS_PREF);
    	}catch (Exception e) {
    		logger.error("Failed to load user preference info",e);
    	}
        return Configuration.toBoolean(value, true);
	}

	/**
	 * Each form entry is matched to its configured field and turned into a value, list or range
	 * parameter by the field's paramType. At the same time the string form of the value is written
	 * to prepareSearchMap, keyed by field name, which getPreviousSearchCriteria later reads back.
	 * Blank values, empty lists and empty ranges produce neither a parameter nor a map entry.
	 */
	private List<SearchParameterBase> getSearchCriteria(Map<String, Object> searchParams, HashMap<String, String> prepareSearchMap) throws Exception { //NOPMD - suppressed CyclomaticComplexity
		Set<Map.Entry<String, Object>> mapEntries = searchParams.entrySet();
		
		List<SearchParameterBase> searchList = new ArrayList<SearchParameterBase>();
		for (Map.Entry<String, Object> entry : mapEntries) {
			Field field = searchFormConfig.getField(entry.getKey());
			String strEntryValue = ObjectUtils.toString(entry.getValue(), "");
			// Without a key attribute, an orList field becomes one OrParameterMap that matches the
			// value against each listed variable and the field's own name. A plain field becomes a
			// ValueParameter on its name.
			if (isValueType(field) && StringUtils.isNotBlank(strEntryValue)) {
				ValueParameter valueParameter = null;
				if (field.getAttribute("key") == null) {
					if (StringUtils.isNotBlank(field.getAttribute("orList"))) {
						List<String> varList = getOrVariableNames(field.getAttribute("orList"));
						OrParameterMap orMap = new OrParameterMap("OrMap", SearchType.STRING, strEntryValue);
						for(String varName : varList) {
							orMap.addParam(varName);
						}
						orMap.addParam(field.getAttribute("name"));
						((List) searchList).add(orMap);
					} else {
						valueParameter = new ValueParameter(field.getAttribute("name"));
						searchList.add(valueParameter);
					}
					String name = field.getAttribute("name");
					// Field names containing "[" are stored under MAGIC so the key can be read
					// back by getPreviousSearchCriteria.
					if (name.contains(LEFT_BRACKET)) {
						name = name.replace(LEFT_BRACKET, MAGIC);
					}
					prepareSearchMap.put(name, strEntryValue);
				} else {
					// With a key attribute, the parameter searches on the key while the map entry
					// stays under the field name, so the field can be found again by name.
					valueParameter = new ValueParameter(field.getAttribute("key"));
					searchList.add(valueParameter);
					prepareSearchMap.put(field.getAttribute("name"), strEntryValue);
				}
				// Type, operator and value are set only on plain value parameters, because the
				// OrParameterMap already holds its value. A field whose operator is LIKE is
				// searched as STRING with LIKE, whatever its dataType.
				if (StringUtils.isBlank(field.getAttribute("orList"))) {
					if (SearchOperator.LIKE.name().equals(field.getAttribute("operator"))) {
						valueParameter.setFieldType(SearchType.STRING);
						valueParameter.setOperator(SearchOperator.LIKE);
					} else {
						valueParameter.setFieldType(getSearchType(field));
					}
					valueParameter.setValue(strEntryValue);
					valueParameter.setVarInstance(getDyNamic(field));
					debugParameterValue(field, "name", valueParameter);
				}
			} else if (searchFormConfig.isListType(field)) {
				String[] entries = (String[]) entry.getValue();
				List<String> list =	constructCleanList(entries);
				List<Object> lsEntries = new ArrayList<Object>(list);
				String sbValue = StringUtils.join(lsEntries, LIST_SEPERATOR);
				if (!lsEntries.isEmpty()) {
					ListParameter listParameter = new ListParameter(getFieldAttribute(field));
					prepareSearchMap.put(field.getAttribute("name"), sbValue);
					listParameter.setValues(lsEntries);
					listParameter.setFieldType(getSearchType(field));
					listParameter.setVarInstance(getDyNamic(field));
					searchList.add(listParameter);
					debugParameterValue(field, "name", listParameter.getValues());
				}
			} else if (searchFormConfig.isRangeType(field)) {
				// Empty pairs are skipped. The map keeps the pair's own string form, which
				// getPreviousSearchCriteria parses back with new RangePair(String), while the
				// parameter gets trimmed bounds.
				RangePair rangePair = RangePair.build(entry.getValue());
				logger.debug("name--:" + field.getAttribute("name") + " value:" + rangePair);
				if (rangePair.isEmpty()) {
					continue;
				}
				String from = StringUtils.trimToEmpty(rangePair.getFrom());
				String to = StringUtils.trimToEmpty(rangePair.getTo());
				prepareSearchMap.put(field.getAttribute("name"), rangePair.toString());
				
				RangeParameter rangeParameter = new RangeParameter(getFieldAttribute(field));
				rangeParameter.setFrom(from);
				rangeParameter.setTo(to);
				rangeParameter.setFieldType(getSearchType(field));
				rangeParameter.setVarInstance(getDyNamic(field));
				searchList.add(rangeParameter);
				debugParameterValue(field, "name", rangeParameter);
			}
		}
		logger.debug("Search Map-->" + searchList);
		return searchList;
	}

	/**
	 * Null input gives an immutable empty list. Otherwise it returns a new list of the non-blank
	 * entries, in order.
	 */
	private List<String> constructCleanList(String[] entries) {
		if (entries == null) {
			return Collections.emptyList();
		}
		List<String> list = new ArrayList<String>();
		for(String value: entries) {
			if (StringUtils.isNotBlank(value)) {
				list.add(value);
			}
		}
		return list;
	}

	/**
	 * dataType must name a SearchType constant exactly, or valueOf throws
	 * IllegalArgumentException.
	 */
	private SearchType getSearchType(Field field) {
		return SearchType.valueOf(field.getAttribute("dataType"));
	}

	/**
	 * Only the exact paramType "value" selects the value branch; any other value falls through to
	 * the list and range checks.
	 */
	private boolean isValueType(Field field) {
		return field.getAttribute("paramType").equals("value");
	}

	private Boolean getDyNamic(Field field) {
		return Boolean.valueOf(field.getAttribute("dynamic"));
	}

	/**
	 * Uses the key attribute when it is non-blank and the name otherwise. So list and range
	 * parameters search on the key while their map entries stay keyed by name.
	 */
	private String getFieldAttribute(Field field) {
		String attName = StringUtils.isBlank(field.getAttribute("key")) ? "name" : "key";
		return field.getAttribute(attName);
	}

	/**
	 * Overloads are chosen by static type: value parameters log their value, range parameters log
	 * their bounds, and anything else logs its toString.
	 */
	private void debugParameterValue(Field field, String key, ValueParameter valueParameter) {
		logger.debug("Name--->" + field.getAttribute(key) + "-----value--->"	+ valueParameter.getValue());
	}
	
	private void debugParameterValue(Field field, String key, Object value) {
		logger.debug("Name--->" + field.getAttribute(key) + "-----value--->" + value);
	}
	
	private void debugParameterValue(Field field, String key, RangeParameter rangeParameter) {
		logger.debug("Name--->" + field.getAttribute(key) + "--->Ranges-from---> " + rangeParameter.getFrom() + "--to-"	+ rangeParameter.getTo());
	}

	/**
	 * Reverses getSearchCriteria over the flat map stored on the form. Keys are turned back into
	 * field names, entries whose field is no longer configured are skipped, and each string is
	 * parsed back into the matching parameter type. No map is written here.
	 */
	private List<SearchParameterBase> getPreviousSearchCriteria(WorkOrderDetailsForm detailsForm) throws Exception {
		Map<String, String> searchParamsMap = detailsForm.getFullMap();
		Set<Map.Entry<String, String>> mapEntries = searchParamsMap.entrySet();
		Field field = null;
		ValueParameter valueParameter = null;
		List<SearchParameterBase> searchList = new ArrayList<SearchParameterBase>();
		for (Map.Entry<String, String> entry : mapEntries) {
			String name = entry.getKey();
			if (name.contains(MAGIC)) {
				name = name.replace(MAGIC, LEFT_BRACKET);
			}
			field = searchFormConfig.getField(name);
			if(field == null){
				continue;
			}
			String strEntryValue = ObjectUtils.toString(entry.getValue(), "");
			if ( isValueType(field) ) {
				if (StringUtils.isBlank(strEntryValue)) {
					continue;
				}
				
				if (field.getAttribute("key") == null) {
					if (StringUtils.isNotBlank(field.getAttribute("orList"))) {
						List<String> varList = getOrVariableNames(field.getAttribute("orList"));
						OrParameterMap orMap = new OrParameterMap("OrMap", SearchType.STRING, strEntryValue);
						for(String varName : varList) {
							orMap.addParam(varName);
						}
						orMap.addParam(field.getAttribute("name"));
						((List) searchList).add(orMap);
					} else {
						valueParameter = new ValueParameter(field.getAttribute("name"));
						searchList.add(valueParameter);
					}	
				} else {
					valueParameter = new ValueParameter(field.getAttribute("key"));
					searchList.add(valueParameter);
				}			
				if (StringUtils.isBlank(field.getAttribute("orList"))) {
					if (SearchOperator.LIKE.name().equals(field.getAttribute("operator"))) {
						valueParameter.setFieldType(SearchType.STRING);
						valueParameter.setOperator(SearchOperator.LIKE);
					} else {
						valueParameter.setFieldType(getSearchType(field));
					}
					valueParameter.setValue(strEntryValue);
					valueParameter.setVarInstance(getDyNamic(field));
					debugParameterValue(field, "name", valueParameter);
				}
			} else if (searchFormConfig.isListType(field)) {
			
				// A stored "A,B" splits into A and B. Blank pieces, such as the middle one in
				// "A,,B", are dropped, and an all-blank value adds no parameter.
				String[] entries = strEntryValue.split(LIST_SEPERATOR);
				int count = entries.length;
				List<Object> lsEntries = new ArrayList<Object>();
				if (count > 0) {
					for (int i = 0; i < count; i++) {
						if (entries[i] != null && !entries[i].trim().equals(""))
							lsEntries.add(entries[i]);
					}
				}
				if (!lsEntries.isEmpty()) {
					ListParameter listParameter = new ListParameter(getFieldAttribute(field));
					listParameter.setValues(lsEntries);
					listParameter.setFieldType(getSearchType(field));
					listParameter.setVarInstance(getDyNamic(field));
					searchList.add(listParameter);
					debugParameterValue(field, "name", listParameter.getValues());
				}

			} else if (searchFormConfig.isRangeType(field)) {
				// Blank stored ranges are skipped. Otherwise the string saved by getSearchCriteria
				// is split back into its bounds by RangePair.
				if (StringUtils.isNotBlank(strEntryValue)) {
					RangeParameter rangeParameter = new RangeParameter(getFieldAttribute(field));
					RangePair pair = new RangePair(strEntryValue);
					rangeParameter.setFrom(pair.getFrom());
					rangeParameter.setTo(pair.getTo());
					rangeParameter.setFieldType(getSearchType(field));
					rangeParameter.setVarInstance(getDyNamic(field));
					searchList.add(rangeParameter);
					logger.debug("Name--->" + field.getAttribute("name") + "--->Ranges-from---> " + rangeParameter.getFrom() + "--to-"	+ rangeParameter.getTo());
				}
			}
		}
		logger.debug("Search Map-->" + searchList);
		return searchList;
	}

	/**
	 * Runs the resume command on the selected ids, then reruns the search so the page shows the
	 * new states together with the messages saved by performAction.
	 */
	public ActionForward resumeSelectedWorkOrders(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		final WorkOrderDetailsForm workOrderDetailsForm = (WorkOrderDetailsForm) form;

		// Resume Selected Work Orders
		String[] woIds = workOrderDetailsForm.getSelectedWorkOrder();
		performAction(woIds, request, UICommandUtil.UICommandType.RESUME);

		return getWorkOrdersBySearch(mapping, form, request, response);
	}

	/**
	 * Same flow as resume, using the PAUSE command.
	 */
	public ActionForward pauseSelectedWorkOrders(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		final WorkOrderDetailsForm workOrderDetailsForm = (WorkOrderDetailsForm) form;

		// Pause Selected Work Orders
		String[] woIds = workOrderDetailsForm.getSelectedWorkOrder();
		performAction(woIds, request, UICommandUtil.UICommandType.PAUSE);

		return getWorkOrdersBySearch(mapping, form, request, response);
	}
	
	/**
	 * Same flow as resume, using the CANCEL command.
	 */
	public ActionForward cancelSelectedWorkOrders(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		final WorkOrderDetailsForm workOrderDetailsForm = (WorkOrderDetailsForm) form;

		// Cancel Selected Work Orders
		String[] woIds = workOrderDetailsForm.getSelectedWorkOrder();
		performAction(woIds, request, UICommandUtil.UICommandType.CANCEL);

		return getWorkOrdersBySearch(mapping, form, request, response);
	}
	
	/**
	 * Unlike the other bulk commands, delete does not rerun the search and forwards to its own
	 * result page. A non-blank string of scheduled work orders returned by doOperation is reported
	 * as an info message under the delete message key.
	 */
	public ActionForward deleteSelectedWorkOrders(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		final WorkOrderDetailsForm workOrderDetailsForm = (WorkOrderDetailsForm) form;

		// Delete Selected Work Orders
		String[] woIds = workOrderDetailsForm.getSelectedWorkOrder();
		logger.debug("Total number of workorder selected for delete : " + woIds.length);
		ActionMessages actionMessages = new ActionMessages();
		
		String userName = PrincipalFinder.current(request).getName();		
		String scheduledWorkOrders = uICommandUtil.doOperation(userName, woIds, actionMessages, UICommandUtil.UICommandType.DELETE);
		if(StringUtils.isNotBlank(scheduledWorkOrders)){
			actionMessages.add(INFO_MESSAGE, new ActionMessage(ERROR_DELETE_MESSAGE, scheduledWorkOrders));
		}

		saveMessages(request, actionMessages);
		saveErrors(request, actionMessages);
		
		return mapping.findForward(WORKODER_DELETE_RESULT);
	}
	
	/**
	 * Same flow as resume, using the RESTART command.
	 */
	public ActionForward restartSelectedWorkOrders( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		final WorkOrderDetailsForm workOrderDetailsForm = (WorkOrderDetailsForm) form;

		// Restart Selected Work Orders
		String[] woIds = workOrderDetailsForm.getSelectedWorkOrder();
		performAction(woIds, request, UICommandUtil.UICommandType.RESTART);

		return getWorkOrdersBySearch(mapping, form, request, response);
	}
	
	/**
	 * Same flow as resume, using the RETRY command.
	 */
	public ActionForward retrySelectedWorkOrders( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		final WorkOrderDetailsForm workOrderDetailsForm = (WorkOrderDetailsForm) form;

		// retry Selected Work Orders
		String[] woIds = workOrderDetailsForm.getSelectedWorkOrder();
		performAction(woIds, request, UICommandUtil.UICommandType.RETRY);

		return getWorkOrdersBySearch(mapping, form, request, response);
	}
	
	
	
	/**
	 * doOperation may add messages to the collection and returns a string of tracking ids. When
	 * that string is non-blank, an info message pairs the ids with the action name, localized
	 * using the locale Struts keeps in the session. The same collection is saved both as messages
	 * and as errors.
	 */
	private void performAction(String[] woIds, HttpServletRequest request, UICommandUtil.UICommandType uiCommand) {
		logger.debug("Total number of Work Order selected : " + woIds.length + " [ " + StringUtils.join(woIds) + "]");
		ActionMessages actionMessages = new ActionMessages();
		
		String userName = PrincipalFinder.current(request).getName();
		String trackingIds = uICommandUtil.doOperation(userName, woIds, actionMessages, uiCommand);

		if(StringUtils.isNotBlank(trackingIds)){
			Locale currentLocale = (Locale)request.getSession().getAttribute("org.apache.struts.action.LOCALE");
			String performWOActionKey = getPerformWOActionKey(uiCommand);
			String performWOActionMessage = I18nResourceBundleProxy.getInstance().getLocalizedMessage(performWOActionKey, "MessageResources", currentLocale);
			
			actionMessages.add(INFO_MESSAGE, new ActionMessage(PERFORM_WO_MESSAGE, trackingIds, performWOActionMessage));
		}
		saveMessages(request, actionMessages);
		saveErrors(request, actionMessages);
		
	}

	/**
	 * Key name in resource bundle for logging the action performed on work orders.
	 */
	private String getPerformWOActionKey(UICommandUtil.UICommandType uiCommand) {
		// A null command gives a null key. Otherwise the lower-cased command name is appended; for
		// example, RESUME gives info.perform.workorders.message.action.resume.
		String actionKey = null;
		if(uiCommand==null){
			return actionKey;
		}else{
			actionKey = PERFORM_WO_MESSAGE + ".action." + uiCommand.toString().toLowerCase();
		}
		return actionKey;
	}

	
	/**
	 * Starts from the resource bundle duration, with 2 used when that value cannot be read as a
	 * number. A value in the properties file overrides it. With a duration of 2, the result is the
	 * current moment moved back two days.
	 */
	private static Date getCutOffDate(){	
		Date cutOffDate=null;
		
		//gets the old property configured in the resource bundle
		String durationString = CommonUtils.getApplicationUIResourceBundle().getString(CUT_OFF_DURATION);
		int cutOffDuration = Configuration.toInteger(durationString, 2);
		
		//new props configurable in properties file
		EngineDriverProperties props = new EngineDriverProperties();
		String retentionDays = props.getProperty(PROP_CUTOFF_DURATION);


		try {
			// A non-numeric properties value throws inside the try, so the date stays null and the
			// dashboard search gets no cut-off.
			if(retentionDays!=null) 
				cutOffDuration = Integer.valueOf(retentionDays);
			GregorianCalendar gregCal = new GregorianCalendar();
	        gregCal.setTime(new Date());
	        gregCal.add(Calendar.DAY_OF_MONTH, -1 * cutOffDuration);
	        cutOffDate = gregCal.getTime();
		} 
		catch (Exception e) {
			logger.debug("Could not evaluate cut off date from duration " + cutOffDuration);
		}
		return cutOffDate;
	}
	
	/**
	 * Must run after CUT_OFF_DATE is set. It adds a start-time range with only a lower bound: the
	 * cut-off day formatted as yyyy-MM-dd.
	 */
	private void addCutOffDateParameter(SearchCriteria searchCriteria) {
		String date=new SimpleDateFormat("yyyy-MM-dd").format(CUT_OFF_DATE);
		RangeParameter rangeParam=new RangeParameter("startTime", SearchType.DATE, false);
		rangeParam.setFrom(date);
		searchCriteria.addParameter(rangeParam);
	}

	/*
	 * Need to make sure there is no space between the character
	 */
	private static List<String> getOrVariableNames(String orVars){
		List<String> result=Lists.newArrayList();
		String[] idList=StringUtils.split(StringUtils.trim(orVars), ",");
		result.addAll(Arrays.asList(idList));
		return result;
	}
	
	/**
	 * Only a positive size from the handler is applied; otherwise the form keeps its current page
	 * size.
	 */
	private void updatePageSize(WorkOrderDetailsForm searchForm, HttpServletRequest request, HttpServletResponse response) {
		
		PageSizeHandler pageSizeHandler = new PageSizeHandler("WorkOrderDetail_pageSize");
		int pageSize = pageSizeHandler.getPageSize(request, response);
		
		if(pageSize > 0){
			searchForm.setPageSize(pageSize);
		}
	}
	
	/**
	 * Reads the workOrderSearch page from the page config file for the static field. Any failure
	 * is logged and null is returned.
	 */
	private static FormConfig getSearchFormConfigPage() {
		File pageConfigFile = PageConfigHelper.getPageConfigFile();
		try {
			Page page = WorkflowPageConfig.getInstance().getPage(WORKORDER_SEARCH_PAGE, pageConfigFile);
			return new FormConfig(page);
		} catch (Exception e) {
			logger.error("can not find workorder search page from config file: " + pageConfigFile, e);
			return null;
		}
	}

}
