/*
 * Serves the work-order search screen, its result list and bulk operations on selected work
 * orders, as a Struts dispatch action. getWorkOrdersBySearch builds a SearchCriteria from one of
 * three sources: a fresh search-form submission (parsed by getSearchCriteria), the flattened
 * string map saved on the form by an earlier search (replayed by getPreviousSearchCriteria), or
 * dashboard status filters plus an optional cut-off date. It then counts and searches, and either
 * exports or forwards to the result page. The flattened map is the state the two parsers share:
 * comma-joined lists and "from,to" ranges written by one must be split back by the other. Each
 * bulk method loads the selected processes by id, applies an engine operation where the process
 * allows it, queues messages and then calls getWorkOrdersBySearch so the list is refreshed.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.driver.DriverException;
import com.sysavio.workflow.driver.EngineDriver;
import com.sysavio.workflow.driver.IEngineDriver;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.OrParameterMap;
import com.sysavio.workflow.driver.search.RangeParameter;
import com.sysavio.workflow.driver.search.SearchOperator;
import com.sysavio.workflow.driver.search.SearchParameterBase;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.ValueParameter;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.web.common.StaticCodes;
import com.sysavio.workflow.web.formbeans.SearchForm;
import com.sysavio.workflow.web.formbeans.WorkOrderDetailsForm;
import com.sysavio.workflow.web.page.Field;
import com.sysavio.workflow.web.page.Page;
import com.sysavio.workflow.web.page.PageConfig;
import com.sysavio.workflow.web.util.CommonUtils;
import com.sysavio.workflow.web.util.ExportUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Action class that handles
 * 1. Getting the list of work orders based on search criteria
 * 
 */
public class WorkOrderDetailsAction extends BaseDispatchAction {

	/**
	 * Joins list values into one string in the saved map and splits them back in
	 * getPreviousSearchCriteria; range values are split on it as well, so both parsers depend on
	 * this one character.
	 */
	private static final String LIST_SEPERATOR = ",";
	/**
	 * Parameter name of the dashboard process-status filter added in getWorkOrdersBySearch.
	 */
	private static String PROCESS_STATUS = "status";

	private static final Logger logger = Logger.getLogger(WorkOrderDetailsAction.class);
	/**
	 * Serves both as the forward name returned by getWorkOrderSearchPage and as the page-config
	 * key the two criteria parsers use to look up field definitions.
	 */
	private static String WORKORDER_SEARCH_PAGE="workOrderSearch";
	
	
	/**
	 * Per-order failure message keys; each message receives the work order id in brackets, e.g.
	 * "[42]", as its argument.
	 */
	private static final String ERROR_MESSAGE_PAUSE = "error.workorderdetails.pause";
	private static final String ERROR_MESSAGE_CANCEL = "error.workorderdetails.cancel";
	private static final String ERROR_MESSAGE_DELETE = "error.workorderdetails.delete";
	private static final String ERROR_MESSAGE_RESTART = "error.workorderdetails.restart";
	private static final String ERROR_MESSAGE_RETRIED = "error.workorderdetails.retry";
	private static final String ERROR_MESSAGE_RESUME = "error.workorderdetails.resume";
	/**
	 * Shared success message key; it is given the operation name ("resume", "pause", "cancel",
	 * "restart" or "retry") as its argument, while delete uses its own key below.
	 */
	private static final String ERROR_MESSAGE = "error.workorderdetails.message";
	private static final String ERROR_DELETE_MESSAGE = "error.workorderdetails.deletemessage";
	/**
	 * Message property names under which success messages and per-order failures are queued, so
	 * the page can show the two groups separately.
	 */
	private static final String INFO_MESSAGE = "infoMessages";
	private static final String INFO_ERROR = "errorMessages";
	/**
	 * Resource-bundle key whose value is a whole number of days, read by getCutOffDate.
	 */
	private static final String CUT_OFF_DURATION = "dashboard.CutOffDuration";
	/**
	 * Instance state shared across requests on this action; it is only written and read inside the
	 * synchronized block in getWorkOrdersBySearch, so the date computed for a request is the one
	 * addCutOffDateParameter formats for that request.
	 */
	private Date CUT_OFF_DATE;
	
	/**
	 * Obtained once when the class loads; every lookup and process operation in the bulk methods
	 * goes through this driver, and every count and search goes through the service taken from it.
	 */
	private final static IEngineDriver engineDriver = EngineDriver.getInstance();
	private final static IProcessSearchService service = engineDriver.getSearchService(); 
	
	/**
	 * Resets the search form to empty values for every field configured on the search page and
	 * forwards to that page; it also runs after a search from the search page that matched
	 * nothing.
	 */
	public ActionForward getWorkOrderSearchPage(ActionMapping actionMapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		SearchForm form = (SearchForm)actionForm;
		Page page = PageConfig.getInstance().getPage(StaticCodes.WORKORDER_SEARCH_PAGE);
		for (Field field : page.getFields()) {
			
			form.getSearchData().put(field.getAttribute("name"), "");
			if (field.getAttribute("paramType").equals("list") 
					|| field.getAttribute("paramType").equals("range")) {
				// List and range fields get an empty array rather than a string, because
				// getSearchCriteria casts those values to String[] and would fail on "".
				String[] vals = new String[0];
				form.getSearchData().put(field.getAttribute("name"), vals);
			} else {
				form.getSearchData().put(field.getAttribute("name"), "");
			}
		}
		return actionMapping.findForward(WORKORDER_SEARCH_PAGE);
	}

	public ActionForward getWorkOrdersBySearch(ActionMapping mapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// A submitted form is kept only for requests from the dashboard or the details page, so
		// that their saved map, status filters and paging survive; a submission from the search
		// page starts a fresh WorkOrderDetailsForm, and the search form itself is read separately
		// in getSearchCriteria.
		WorkOrderDetailsForm form = null;
		if ("workOrderDetails".equals(request.getParameter("detailsPage")) 
			|| "dashBoard".equals(request.getParameter("sourcePage"))) 
		{
			logger.debug("The request has come from either DashBoard page or work order details page");
			form = (WorkOrderDetailsForm) actionForm;			
		}		
		else {
			logger.debug("Request has come from the Work Order Search page");
			form = new WorkOrderDetailsForm();			
		}
		
		form.setSourcePage(request.getParameter("sourcePage"));
		
		// Parameters are added into the form's own criteria object, so the form carries the
		// finished query into the search and export calls below.
		SearchCriteria searchCriteria = form.getSearchCriteria();
		if ("workOrderSearch".equals(request.getParameter("sourcePage"))) {
			// Paging or a bulk action on the details page repeats the earlier query by rebuilding
			// its parameters from the map saved at the first search.
			if ("workOrderDetails".equals(request.getParameter("detailsPage"))) {
				logger.debug("Request has come from who knows where");

				List<SearchParameterBase> parameters = getPreviousSearchCriteria(form);
				for (SearchParameterBase parameter : parameters) {
					searchCriteria.addParameter(parameter);
				}
			}
			else {
				logger.debug("Request has come from the search page");
				// Filled by getSearchCriteria with field name to string value, then stored on the
				// form as the full map so a later details-page request can replay the same search.
				HashMap map = new HashMap();
				List<SearchParameterBase> parameters = getSearchCriteria(actionForm, map);
				logger.debug("The Original Search Criteria Object-->"+parameters);			
				logger.debug("The prepared Search Criteria Object-->"+map);
				
				for (SearchParameterBase parameter : parameters) {
					searchCriteria.addParameter(parameter);
				}
				form.setFullMap(map);
				
			}
		}
		
		else if ("dashBoard".equals(request.getParameter("sourcePage"))) {
			
			logger.debug("Request has come from the Dashboard");
			
			// The dashboard status filter is always added; the token-status filter is added only
			// when a non-empty status name was sent.
			searchCriteria.addParameter(new ValueParameter(
				PROCESS_STATUS,										
    			SearchType.PROCESSSTATUS,									
    			form.getStatus()));
			
    		String tokenStatus = form.getTokenStatus();
    		logger.debug( "Token status " + tokenStatus );
    		if (tokenStatus != null && tokenStatus.length() > 0) {
            	searchCriteria.addParameter(new ValueParameter(
            			"tokenstatus",
            			SearchType.PROCESSSTATUS,
            			ProcessStatus.valueOf(tokenStatus)));
    		}
			
			// Computing and using the cut-off date under one lock on the action keeps a concurrent
			// request from replacing the field in between; when the date cannot be computed, no
			// date filter is added.
			synchronized (this) {
				CUT_OFF_DATE = getCutOffDate();
				if ( CUT_OFF_DATE != null ) {
					
					addCutOffDateParameter(searchCriteria);
					
				}
			}
		}

		// The count runs on a copy with paging lifted so the total covers all matches. For
		// example, a request for rows 41–60 still reports all 250 matches, while the original
		// criteria keep the 20-row window for the actual search.
		SearchCriteria clone = new SearchCriteria(searchCriteria);
		clone.setStartingRecordNumber(0);
		clone.setRecordsCount(Integer.MAX_VALUE);
		
		form.setTotalRecords(service.count(clone));
		
		// For an export the real search also drops paging so the spreadsheet holds every match;
		// the response is written directly and null is returned so Struts performs no forward.
		boolean exportFlag = "export".equals(request.getParameter("exportData"));
		if (exportFlag){
			//set start and records count to all for export data
			searchCriteria.setStartingRecordNumber(0);
			searchCriteria.setRecordsCount(Integer.MAX_VALUE);
		}
		
		form.setSearchResults(service.search(searchCriteria));
		if (exportFlag){
			new ExportUtility().exportDataToExcel(request, response, form, form.getWorkOrderDetails());
			return null;
		}

		// The same form is exposed under two attribute names, with the total count, for the result
		// page.
		request.setAttribute("Search_Criteria", form);
		request.setAttribute("workOrderDetailsForm", form);
		request.setAttribute("recFound", form.getTotalRecords());
		logger.debug("Finished");
		
		// A search from the search page with no matches queues a no-records message. Unless the
		// request came from the details page, it goes back to the search page, which also blanks
		// the search fields.
		if ( "workOrderSearch".equals( request.getParameter("sourcePage") ) &&
				form.getTotalRecords() == 0 ) {
			ActionMessages messages = new ActionMessages();
			messages.add("workOrders.searchResult.noRecords", 
					new ActionMessage(
						"workOrders.searchResult.noRecords", true));
			saveMessages(request, messages);
			
			if ( request.getParameter("detailsPage") == null ||
					!request.getParameter("detailsPage").equals("workOrderDetails") ) {
				return getWorkOrderSearchPage(mapping, actionForm, request, response);
			}
		}
		return mapping.findForward("workOrderSearchResult");
	}
	
	/**
	 * Turns each entry of the search form's data into a search parameter according to the field's
	 * paramType on the configured page, and records the entry's string form in the given map under
	 * the field name. Every data key is expected to name a configured field. The parameter is
	 * named after the field's "key" attribute when present, otherwise after its "name".
	 */
	private List<SearchParameterBase> getSearchCriteria(ActionForm actionForm, HashMap map) throws Exception
	{
		SearchForm searchForm = (SearchForm)actionForm;
		logger.debug("Map---->"+searchForm.getSearchData());
		Map<String, Object> searchParamsMap= searchForm.getSearchData();
		
		Set<Map.Entry<String, Object>> mapEntries = searchParamsMap.entrySet(); 
		
		Page page = PageConfig.getInstance().getPage(WORKORDER_SEARCH_PAGE);
		Field field = null;
		ValueParameter valueParameter = null;
		RangeParameter rangeParameter = null; 
		ListParameter listParameter = null;
		List<SearchParameterBase> searchList = new ArrayList<SearchParameterBase>();
		
		for (Map.Entry<String, Object> entry : mapEntries ) 
		{ 
			field = (Field) page.getFieldsMap().get(entry.getKey()); 
			if ( field.getAttribute("paramType").equals("value")) 
			{ 
				// A null or whitespace-only value means the field was left empty; no parameter and
				// no map entry is produced for it.
				String strEntryValue = entry.getValue() == null ? "" : entry.getValue().toString().trim(); 
				if (!strEntryValue.equals("")) 
				{ 
					if (field.getAttribute("key") == null) 
					{
						// A field with an orList becomes one STRING-typed OrParameterMap matching
						// the value against every listed variable plus the field's own name. For
						// example, orList "a,b" on field "c" with value "x" gives an OR over a, b
						// and c, each matched against "x".
						if ( field.getAttribute("orList") != null && 
								!field.getAttribute("orList").equals("") ) {
							List<String> varList = getOrVariableNames(field.getAttribute("orList"));
							OrParameterMap orMap = new OrParameterMap("OrMap", SearchType.STRING, strEntryValue);
							for (String varName : varList) {
								orMap.addParam(varName); 
							}
							orMap.addParam(field.getAttribute("name"));
							searchList.add(orMap);
						}
						else {
							valueParameter = new ValueParameter(field.getAttribute("name"));
							searchList.add(valueParameter);
						}
						// The trimmed value is saved under the field name for later replay, even
						// when the parameter itself uses the key attribute.
						map.put((String) field.getAttribute("name"), strEntryValue); 						
					} 
					else 
					{ 
						valueParameter = new ValueParameter(field.getAttribute("key")); 
						searchList.add(valueParameter); 
						map.put((String) field.getAttribute("name"), strEntryValue);
					}

					//Check whether it is a OR parameter or not
					if ( field.getAttribute("orList") != null && 
							!field.getAttribute("orList").equals("") ) {
						continue;
					}

					// LIKE fields are forced to STRING type. Other value fields take their type
					// from the dataType attribute, which must be the name of a SearchType
					// constant, or valueOf throws.
					if (SearchOperator.LIKE.name().equals(field.getAttribute("operator"))) 
					{ 
					valueParameter.setFieldType(SearchType.STRING); 
					valueParameter.setOperator(SearchOperator.LIKE); 
					} 
					else 
					{ 
					valueParameter.setFieldType(SearchType.valueOf(field.getAttribute("dataType"))); 
					} 

					valueParameter.setValue(strEntryValue); 
					// Boolean.valueOf is true only for "true" in any letter case, so a missing
					// "dynamic" attribute means false.
					valueParameter.setVarInstance(Boolean.valueOf(field.getAttribute("dynamic"))); 
					logger.debug("Name--->" + field.getAttribute("name") + "-----value--->" + valueParameter.getValue()); 
				} 
			} 
			else if (field.getAttribute("paramType").equals("list")) 
				{ 
				// Blank entries are dropped, and trimmed values go into the parameter. The saved
				// string appends a separator after each kept entry whose index is not the last.
				// For example, ["A","B",""] becomes "A,B,": "A" adds a comma, "B" at index 1 of 3
				// also adds one, and the blank is skipped.
				String[] entries = (String[])entry.getValue();
				int count =entries.length;

				List lsEntries = new ArrayList(); 
				StringBuffer sbValue = new StringBuffer(); 
				if (count > 0) { 
						for (int i=0; i<count;i++) { 
						if ((entries[i] != null) && (!(entries[i].trim().equals("")))) { 
							lsEntries.add(entries[i].trim()); 
							sbValue.append(entries[i]); 

							if (i != count-1) 
							  sbValue.append(LIST_SEPERATOR); 
						} 
					} 
				} 

				// A list whose entries were all blank produces no parameter and no map entry.
				if (lsEntries.size() > 0) 
				{ 
					if (field.getAttribute("key") == null) 
					{ 
						listParameter = new ListParameter(field.getAttribute("name")); 
						map.put((String) field.getAttribute("name"), sbValue.toString()); 
					} 
					else 
					{ 
						listParameter = new ListParameter(field.getAttribute("key")); 
						map.put((String) field.getAttribute("name"), sbValue.toString()); 
					} 
					listParameter.setValues(lsEntries); 
					listParameter.setFieldType(SearchType.valueOf((field.getAttribute("dataType")))); 
					listParameter.setVarInstance(Boolean.valueOf(field.getAttribute("dynamic"))); 
					searchList.add(listParameter); 
					logger.debug("Name--->" + field.getAttribute("name") + "-----value--->" + listParameter.getValues()); 
				} 
				} 
			else if (field.getAttribute("paramType").equals("range")) 
			{ 
				// A range value is a two-element array, [0] holding "from" and [1] holding "to",
				// both trimmed. It is skipped only when both sides are empty. Otherwise the map
				// gets "from,to", e.g. from "5" with an empty "to" gives "5,". An empty side stays
				// "" on the parameter built here.
				logger.debug("name--:"+field.getAttribute("name")+" length:"+((String[])entry.getValue()).length);
				if (((String[])entry.getValue()).length > 0) 
				{  
					String from = ((String[])entry.getValue())[0] == null ? "" : ((String[])entry.getValue())[0].trim(); 
					String to = ((String[])entry.getValue())[1] == null ? "" : ((String[])entry.getValue())[1].trim(); 
					// After the null checks above, from and to are never null, so this is true
					// unless both are empty.
					if (!(((from == null) || (from.equals(""))) && ((to == null) || (to.equals((""))))))
					{
						String strValue = from+","+to;
						if (field.getAttribute("key") == null) 
						{ 
							rangeParameter = new RangeParameter(field.getAttribute("name")); 
							map.put(field.getAttribute("name"), strValue); 
						} 
						else 
						{ 
							rangeParameter = new RangeParameter(field.getAttribute("key")); 
							map.put(field.getAttribute("name"), strValue);
						}
						rangeParameter.setFrom(from);
						rangeParameter.setTo(to); 
						rangeParameter.setFieldType(SearchType.valueOf(field.getAttribute("dataType")));
						rangeParameter.setVarInstance(Boolean.valueOf(field.getAttribute("dynamic"))); 
						searchList.add(rangeParameter); 
						logger.debug("Name--->" + field.getAttribute("name") + "--->Ranges-from---> " + rangeParameter.getFrom() + "--to-" + rangeParameter.getTo()); 
					}
				} 
			} 
			} 
			logger.debug("Search Map-->" + searchList); 
			return searchList; 
	} 

	  
	/**
	 * Rebuilds search parameters from the flattened map saved on the details form, following the
	 * same paramType rules as getSearchCriteria. It parses the strings that method wrote, and map
	 * entries whose name is not a configured field are skipped.
	 */
	private List<SearchParameterBase> getPreviousSearchCriteria(WorkOrderDetailsForm detailsForm) throws Exception
	{
		Map searchParamsMap = detailsForm.getFullMap();
		Set<Map.Entry> mapEntries = searchParamsMap.entrySet();
		Page page = PageConfig.getInstance().getPage(WORKORDER_SEARCH_PAGE);
		Field field = null;
		ValueParameter valueParameter = null;
		RangeParameter rangeParameter = null; 
		ListParameter listParameter = null;
		List<SearchParameterBase> searchList = new ArrayList<SearchParameterBase>();
		for (Map.Entry entry : mapEntries ) {
			field = (Field) page.getFieldsMap().get(entry.getKey());

			if(field != null){
				if ( field.getAttribute("paramType").equals("value")) {
					String strEntryValue = entry.getValue() == null ? "" : entry.getValue().toString().trim();
					if (!strEntryValue.equals(""))
					{
						if (field.getAttribute("key") == null)
						{
							if ( field.getAttribute("orList") != null && 
									!field.getAttribute("orList").equals("") ) {
								List<String> varList = getOrVariableNames(field.getAttribute("orList"));
								OrParameterMap orMap = new OrParameterMap("OrMap", SearchType.STRING, strEntryValue);
								for (String varName : varList) {
									orMap.addParam(varName); 
								}
								orMap.addParam(field.getAttribute("name"));
								searchList.add(orMap);
							}
							else {
								valueParameter = new ValueParameter(field.getAttribute("name"));
								searchList.add(valueParameter);
							}
						} else {
							valueParameter = new ValueParameter(field.getAttribute("key"));
							searchList.add(valueParameter);
						}

						//Check whether it is a OR parameter or not
						if ( field.getAttribute("orList") != null && 
								!field.getAttribute("orList").equals("") ) {
							// As in getSearchCriteria, an OR field is finished once its map is
							// added, and valueParameter was not assigned for this entry.
							continue;
						}

						if (SearchOperator.LIKE.name().equals(field.getAttribute("operator")))
						{
							valueParameter.setFieldType(SearchType.STRING);
							valueParameter.setOperator(SearchOperator.LIKE);
						}else
						{
							valueParameter.setFieldType(SearchType.valueOf(field.getAttribute("dataType")));
						}
						valueParameter.setValue(strEntryValue);
						valueParameter.setVarInstance(Boolean.valueOf(field.getAttribute("dynamic")));
						logger.debug("Name--->"+field.getAttribute("name")+"-----value--->"+valueParameter.getValue());
					}
				}
				else if (field.getAttribute("paramType").equals("list"))
				{
					// String.split drops trailing empty strings and blank pieces are filtered
					// below, so "A,B," yields [A, B]; pieces are not trimmed again here.
					String values = (String)entry.getValue();
					String[] entries = values.split(LIST_SEPERATOR);
					int count =entries.length;

					List lsEntries = new ArrayList();
					if (count > 0) {
						for (int i=0; i<count;i++) {
							if ((entries[i] != null) && (!(entries[i].trim().equals("")))) {
								lsEntries.add(entries[i]);
							}
						}
					}

					if (lsEntries.size() > 0) 
					{
						if (field.getAttribute("key") == null)
						{
							listParameter = new ListParameter(field.getAttribute("name"));
						}
						else
						{
							listParameter = new ListParameter(field.getAttribute("key"));
						}
						listParameter.setValues(lsEntries);
						listParameter.setFieldType(SearchType.valueOf((field.getAttribute("dataType"))));
						listParameter.setVarInstance(Boolean.valueOf(field.getAttribute("dynamic")));
						searchList.add(listParameter);
						logger.debug("Name--->"+field.getAttribute("name")+"-----value--->"+listParameter.getValues());
					}
				} 
				else if (field.getAttribute("paramType").equals("range"))
				{
					// A saved range of "5," splits to ["5"], because the trailing empty piece is
					// dropped, giving from "5" and to null; ",9" splits to ["", "9"], giving from
					// null and to "9". The length check guards the missing second element.
					if (!((String)entry.getValue()).trim().equals(""))
					{
						if (field.getAttribute("key") == null)
						{
							rangeParameter = new RangeParameter(field.getAttribute("name"));
						}
						else
						{
							rangeParameter = new RangeParameter(field.getAttribute("key"));
						}
						String[] strParams = ((String)entry.getValue()).trim().split(LIST_SEPERATOR);
						if(!"".equals(strParams[0])){
							rangeParameter.setFrom(strParams[0]);
						}else{
							rangeParameter.setFrom(null);
						}

						if (strParams.length > 1 && !"".equals(strParams[1]) ){
							rangeParameter.setTo(strParams[1]);
						}else{
							rangeParameter.setTo(null);
						}
						rangeParameter.setFieldType(SearchType.valueOf(field.getAttribute("dataType")));
						rangeParameter.setVarInstance(Boolean.valueOf(field.getAttribute("dynamic")));
						searchList.add(rangeParameter);
						logger.debug("Name--->"+field.getAttribute("name")+"--->Ranges-from---> " + rangeParameter.getFrom()+"--to-"+rangeParameter.getTo());
					}
				}
			}
		}
		
		
		
		logger.debug("Search Map-->"+searchList);
		return searchList;
	}

	/**
	 * Loads every selected process first, then resumes them highest priority first, and within
	 * equal priority earliest start first. Only processes whose root token is PAUSED are resumed;
	 * skipped orders and engine failures both queue the resume failure message with the order id.
	 */
	public ActionForward resumeSelectedWorkOrders(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		WorkOrderDetailsForm workOrderDetailsForm = (WorkOrderDetailsForm) form;
		String[] selectedWorkOrders = workOrderDetailsForm.getSelectedWorkOrder();
		logger.debug("Total number of workorder selected for resume : " + selectedWorkOrders.length);
		ActionMessages messages = new ActionMessages();
		boolean resumed = false;
		
		List<WorkflowProcess> processList = new ArrayList<WorkflowProcess>();
		for (int i = 0; i < selectedWorkOrders.length; i++) {
			processList.add(engineDriver.get(Long.parseLong(selectedWorkOrders[i])));
		}
		// The comparator compares p2 to p1 for priority to get descending order. On a tie it
		// returns -1 when p1 started earlier, putting the older process first.
		Collections.sort(processList,new Comparator<WorkflowProcess>(){
			@Override
			public int compare(WorkflowProcess p1, WorkflowProcess p2) {
				if (p1.getPriority() == p2.getPriority()){
					return (p2.getStart().getTime()>p1.getStart().getTime())?-1:(p2.getStart().getTime()==p1.getStart().getTime())?0:1;
				}
				return p2.getPriority().compareTo(p1.getPriority());
			}

		});
		
		for (WorkflowProcess process:processList){

			logger.debug("RESUMING Work order:"+process);
			CustomToken token = (CustomToken) process.getRootToken();

			if (ProcessStatus.PAUSED == token.getStatus()) {
				try {
					engineDriver.getProcessManagerService().resume(token);
					resumed = true;
				} catch (DriverException e) {
					logger.error("Exception while resuming workorder [" + process.getId() + "] " + e.toString());
					messages.add(INFO_ERROR, new ActionMessage(ERROR_MESSAGE_RESUME, "[" + process.getId() + "]"));
				}
			} else {
				logger.debug("Workorder [" + process.getId() + "] cannot be resumed");
				messages.add(INFO_ERROR, new ActionMessage(ERROR_MESSAGE_RESUME, "[" + process.getId() + "]"));
			}
		}

		// One success message is queued if at least one order succeeded. Errors are saved in every
		// case, so per-order failures show even when nothing succeeded.
		if (resumed) {
			messages.add(INFO_MESSAGE, new ActionMessage(ERROR_MESSAGE, "resume"));
			saveMessages(request, messages);
		}

		// Saving the error messages to be displayed.
		saveErrors(request, messages);

		// Re-runs the search with the same form and request parameters so the page shows the
		// updated states.
		return getWorkOrdersBySearch(mapping, form, request, response);
	}

	/**
	 * Pauses each selected order whose process reports it can be paused. An engine failure is only
	 * logged and adds no message, while an order that cannot be paused queues the pause failure
	 * message.
	 */
	public ActionForward pauseSelectedWorkOrders(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		WorkOrderDetailsForm workOrderDetailsForm = (WorkOrderDetailsForm) form;
		String[] selectedWorkOrders = workOrderDetailsForm.getSelectedWorkOrder();
		logger.debug("Total number of workorder selected for pause : " + selectedWorkOrders.length);
		ActionMessages messages = new ActionMessages();
		boolean paused = false;
		for (int i = 0; i < selectedWorkOrders.length; i++) {
			long workOrderId = Long.parseLong(selectedWorkOrders[i]);
			WorkflowProcess process = engineDriver.get(workOrderId);
			CustomToken token = (CustomToken) process.getRootToken();
			if (process.getCanBePaused()) {
				try {
					engineDriver.getProcessManagerService().pause(token);
					paused = true;
				} catch (DriverException e) {
					logger.error("Exception while pausing workorder [" + workOrderId + "] " + e.toString());
				}
			} else {
				logger.debug("Workorder [" + workOrderId + "] cannot be paused");
				messages.add(INFO_ERROR, new ActionMessage(ERROR_MESSAGE_PAUSE, "[" + workOrderId + "]"));
			}
		}

		if (paused) {
			messages.add(INFO_MESSAGE, new ActionMessage(ERROR_MESSAGE, "pause"));
			saveMessages(request, messages);
		}

		// Saving the error messages to be displayed.
		saveErrors(request, messages);

		return getWorkOrdersBySearch(mapping, form, request, response);
	}

	/**
	 * Cancels each selected order whose process reports it can be cancelled, working on the root
	 * token. Engine failures are only logged; refused orders queue the cancel failure message.
	 */
	public ActionForward cancelSelectedWorkOrders(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		WorkOrderDetailsForm workOrderDetailsForm = (WorkOrderDetailsForm) form;
		String[] selectedWorkOrders = workOrderDetailsForm.getSelectedWorkOrder();
		logger.debug("Total number of workorder selected for cancel : " + selectedWorkOrders.length);
		ActionMessages messages = new ActionMessages();
		boolean cancelled = false;
		for (int i = 0; i < selectedWorkOrders.length; i++) {
			long workOrderId = Long.parseLong(selectedWorkOrders[i]);
			WorkflowProcess process = engineDriver.get(workOrderId);
			CustomToken token = (CustomToken) process.getRootToken();
			if (process.getCanBeCancelled()) {
				try {
					engineDriver.getProcessManagerService().cancel(token);// FIXME what about ALL
					cancelled = true;
				} catch (DriverException e) {
					logger.error("Exception while cancelling workorder [" + workOrderId + "] " + e.toString());
				}
			} else {
				logger.debug("Workorder [" + workOrderId + "] cannot be cancelled");
				messages.add(INFO_ERROR, new ActionMessage(ERROR_MESSAGE_CANCEL, "[" + workOrderId + "]"));
			}
		}

		if (cancelled) {
			messages.add(INFO_MESSAGE, new ActionMessage(ERROR_MESSAGE, "cancel"));
			saveMessages(request, messages);
		}

		// Saving the error messages to be displayed.
		saveErrors(request, messages);

		return getWorkOrdersBySearch(mapping, form, request, response);
	}

	/**
	 * Deletes only orders whose root token is CANCELLED, ERROR or COMPLETED; the whole process is
	 * passed to the engine. Success uses the delete-specific message key.
	 */
	public ActionForward deleteSelectedWorkOrders(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		WorkOrderDetailsForm workOrderDetailsForm = (WorkOrderDetailsForm) form;
		String[] selectedWorkOrders = workOrderDetailsForm.getSelectedWorkOrder();
		logger.debug("Total number of workorder selected for delete : " + selectedWorkOrders.length);
		ActionMessages messages = new ActionMessages();
		boolean deleted = false;
		for (int i = 0; i < selectedWorkOrders.length; i++) {
			long workOrderId = Long.parseLong(selectedWorkOrders[i]);
			WorkflowProcess process = engineDriver.get(workOrderId);
			CustomToken token = (CustomToken) process.getRootToken(); 
			// FIXME What about delete of paused / pending request
			if (ProcessStatus.CANCELLED == token.getStatus() || ProcessStatus.ERROR == token.getStatus() || ProcessStatus.COMPLETED == token.getStatus()) {
				try {
					engineDriver.getProcessManagerService().delete(process);
					deleted = true;
				} catch (DriverException e) {
					logger.error("Exception while deleting workorder [" + workOrderId + "] " + e.toString());
				}
			} else {
				logger.debug("Workorder [" + workOrderId + "] cannot be deleted");
				messages.add(INFO_ERROR, new ActionMessage(ERROR_MESSAGE_DELETE, "[" + workOrderId + "]"));
			}
		}

		if (deleted) {
			messages.add(INFO_MESSAGE, new ActionMessage(ERROR_DELETE_MESSAGE, "delete"));
			saveMessages(request, messages);
		}

		// Saving the error messages to be displayed.
		saveErrors(request, messages);

		return getWorkOrdersBySearch(mapping, form, request, response);
	}

	/**
	 * Restarts each order whose process reports it can be restarted, passing only the process id
	 * to the engine; engine failures are only logged.
	 */
	public ActionForward restartSelectedWorkOrders(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		WorkOrderDetailsForm workOrderDetailsForm = (WorkOrderDetailsForm) form;
		String[] selectedWorkOrders = workOrderDetailsForm.getSelectedWorkOrder();
		logger.debug("Total number of workorder selected for restart : " + selectedWorkOrders.length);
		ActionMessages messages = new ActionMessages();
		boolean restarted = false;
		for (int i = 0; i < selectedWorkOrders.length; i++) {
			long workOrderId = Long.parseLong(selectedWorkOrders[i]);
			WorkflowProcess process = engineDriver.get(workOrderId);
			if (process.getCanBeRestarted()) {
				try {
					engineDriver.getProcessManagerService().restart(process.getId());
					restarted = true;
				} catch (DriverException e) {
					logger.error("Exception while restarting workorder [" + workOrderId + "] " + e.toString());
				}
			} else {
				log.debug("Workorder [" + workOrderId + "] cannot be restarted");
				messages.add(INFO_ERROR, new ActionMessage(ERROR_MESSAGE_RESTART, "[" + workOrderId + "]"));
			}
		}

		if (restarted) {
			messages.add(INFO_MESSAGE, new ActionMessage(ERROR_MESSAGE, "restart"));
			saveMessages(request, messages);
		}

		// Saving the error messages to be displayed.
		saveErrors(request, messages);

		return getWorkOrdersBySearch(mapping, form, request, response);
	}

	/**
	 * Orders that report they can be retried are retried by resuming their root token through the
	 * engine, the same call resumeSelectedWorkOrders makes. Refused orders queue the retry failure
	 * message.
	 */
	public ActionForward retrySelectedWorkOrders(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		WorkOrderDetailsForm workOrderDetailsForm = (WorkOrderDetailsForm) form;
		String[] selectedWorkOrders = workOrderDetailsForm.getSelectedWorkOrder();
		logger.debug("Total number of workorder selected for retry : " + selectedWorkOrders.length);
		ActionMessages messages = new ActionMessages();
		boolean retried = false;
		for (int i = 0; i < selectedWorkOrders.length; i++) {
			long workOrderId = Long.parseLong(selectedWorkOrders[i]);
			WorkflowProcess process = engineDriver.get(workOrderId);
			CustomToken token = (CustomToken) process.getRootToken();
			if (process.getCanBeRetried()) {
				try {
					engineDriver.getProcessManagerService().resume(token);// FIXME what about ALL
					retried = true;
				} catch (DriverException e) {
					logger.error("Exception while restarting workorder [" + workOrderId + "] " + e.toString());
				}
			} else {
				logger.debug("Workorder [" + workOrderId + "] cannot be restarted");
				messages.add(INFO_ERROR, new ActionMessage(ERROR_MESSAGE_RETRIED, "[" + workOrderId + "]"));
			}
		}

		if (retried) {
			messages.add(INFO_MESSAGE, new ActionMessage(ERROR_MESSAGE, "retry"));
			saveMessages(request, messages);
		}

		
		// Saving the error messages to be displayed.
		saveErrors(request, messages);

		return getWorkOrdersBySearch(mapping, form, request, response);
	}
	

	/**
	 * Gets the cut-off date
	 * 
	 * @return the cut-off date
	 */
	private static Date getCutOffDate() {

		// Returns now minus the configured number of days. For example, a value of 30 gives the
		// moment 30 days before the call. A missing key or a non-numeric value is caught and
		// yields null, which makes the caller skip the date filter.
		Date cutOffDate = null;
		int cutOffDuration = 0;
		ResourceBundle bundle = CommonUtils.getApplicationUIResourceBundle();
		
		try {
			
			cutOffDuration = Integer.parseInt(bundle.getString(CUT_OFF_DURATION));
			
			GregorianCalendar gregCal = new GregorianCalendar();
			gregCal.setTime(new Date());
			// Calendar.add with a negated count moves back by whole days and rolls months and
			// years as needed.
			gregCal.add(Calendar.DATE, -1*cutOffDuration);
			
			cutOffDate = gregCal.getTime();
			
		}
		catch (Exception e) {
			logger.debug( "Could not evaluate cut off date from duration " + cutOffDuration );
		}
		
		return cutOffDate;
	}
	
	/**
	 * Adds the cut-off date parameter to search criteria
	 * @param criteria
	 */
	private void addCutOffDateParameter(SearchCriteria criteria) {

		// The date is reduced to day precision before filtering, and only the lower bound of the
		// range on the "start" field is set, leaving the upper end open.
		String date = new SimpleDateFormat("yyyy-MM-dd").format(CUT_OFF_DATE);
		RangeParameter rangeParam = new RangeParameter("start", SearchType.DATE, false);
		rangeParam.setFrom(date);
		criteria.addParameter(rangeParam);
	}
	
	/**
	 * Gets the Or variables
	 * @param orVars
	 * @return
	 */
	private static  List<String> getOrVariableNames(String orVars) 
	{
		// Splits the orList attribute on commas without trimming each name, so "a, b" yields "a"
		// and " b". Arrays.asList returns a fixed-size list backed by the split array.
		orVars = (orVars == null) ? "" : orVars.trim();
		String[] idList = orVars.split(",");
		List<String> result = Arrays.asList(idList);
		if( (result == null) || (result.size() == 0)) {
				result = null;
	       }
		    return result;
	}
}
