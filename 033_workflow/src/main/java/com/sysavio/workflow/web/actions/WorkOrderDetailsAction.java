/*
 * Runs the work order screens of a Struts web UI: it builds process search criteria from several
 * entry points, counts and fetches the matching processes through IProcessSearchService, and then
 * shows them, exports them to Excel or returns to the search form. The entry points are the search
 * form, the details page asking again, the dashboard, the activity list and saved searches. The
 * field definitions come from one static Page that is loaded when the class is initialised.
 * getSearchCriteria turns submitted form data into parameters and also records a flat
 * name-to-string map (fullMap), which getPreviousSearchCriteria later parses back into parameters
 * when the details page asks again. The bulk commands on selected work orders go through the
 * shared UICommandUtil, save their messages and then run the search again. getChildProcesses
 * writes a process's child rows as XML straight into the response.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.auth.Credentials;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.preferences.IUserPreferenceManager;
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
import com.sysavio.workflow.web.util.CommonUtils;
import com.sysavio.workflow.web.util.ExportUtility;
import com.sysavio.workflow.web.util.PageConfigHelper;
import com.sysavio.workflow.web.util.PageSizeHandler;
import com.sysavio.workflow.web.util.PrincipalFinder;
import com.sysavio.workflow.web.util.ProcessRowElement;
import com.sysavio.workflow.web.util.SearchFilters;
import com.sysavio.workflow.web.util.TableConfigHelper;
import com.sysavio.workflow.web.util.UICommandUtil;
import com.sysavio.workflow.web.util.WorkflowPageConfig;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
 * Struts picks the public methods by request parameter; each returns a forward, or null once it
 * has written the response itself.
 */
public class WorkOrderDetailsAction extends BaseDispatchAction {
	
	private static final String SAVED_SEARCH_TODAY = "today";
	
	private static final String SAVED_SEARCH_ALL = "all";
	
	private static final String SAVEDSEARCH = "savedsearch";
	
	private static final String LEFT_BRACKET = "[";
	
	/**
	 * Stands in for each "[" in a field name when that name becomes a fullMap key;
	 * getPreviousSearchCriteria swaps it back to find the field.
	 */
	private static final String MAGIC = "$%^";
	
	/**
	 * Joins list and range values into fullMap strings, and splits the activity pid list and the
	 * orList attribute.
	 */
	private static final String LIST_SEPERATOR = ",";
	
	private static final String ID = "id";
	
	private static String PROCESS_STATUS = "status";
	
	private static final Logger logger = Logger.getLogger(WorkOrderDetailsAction.class);

	private static String WORKORDER_SEARCH_PAGE = "workOrderSearch";

	private static final String ERROR_MESSAGE = "error.workorderdetails.message";

	private static final String ERROR_DELETE_MESSAGE = "error.workorderdetails.deletemessage";

	private static final String INFO_MESSAGE = "infoMessages";

	private static final String CUT_OFF_DURATION = "dashboard.CutOffDuration";

	private static final String WORKFLOW_MESSAGE_RESOURCES_FILE_NAME = "WorkFlowMessageResources";

	/**
	 * Shared by every request that reaches this action instance; it is assigned and then read by
	 * addCutOffDateParameter inside one synchronized(this) block so that concurrent dashboard
	 * requests do not mix values.
	 */
	private Date CUT_OFF_DATE;

	private static final String WORKODER_DELETE_RESULT = "workOrderDeletionResult";
	
	private static final String SHOW_SUBPROCESS_PREF = "showsubprocess";
	
	private static final String PROP_CUTOFF_DURATION = "workflow.woStatus.cutOffDuration";

	/**
	 * Loaded once when the class is initialised; it is null if the page configuration could not be
	 * read.
	 */
	private static final Page page = getSearchPage();
	
	private UICommandUtil uICommandUtil =  UICommandUtil.getInstance(); 

	/**
	 * Clears the search form before showing it. Each configured field is reset to an empty string,
	 * and list and range fields get an empty String array instead.
	 */
	public ActionForward getWorkOrderSearchPage(ActionMapping actionMapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		SearchForm form = (SearchForm) actionForm;
		//Everytime Search Page is accessed, form fields values are reset
		for (Field field : page.getFields()) {
			form.getSearchData().put(field.getAttribute("name"),"");
			// List and range entries must be arrays, because getSearchCriteria casts their values
			// to String[].
			if (!(field.getAttribute("paramType").equals("list"))
					&&!(field.getAttribute("paramType").equals("range"))) {
				form.getSearchData().put(field.getAttribute("name"),"");
			} else {
				String[] vals = new String[] {};
				form.getSearchData().put(field.getAttribute("name"),vals);
			}
		}
		return actionMapping.findForward(WORKORDER_SEARCH_PAGE);
		
	}
	
	/**
	 * Builds the criteria for the source page and adds the subprocess, sort and request filter
	 * parameters. It then counts the matches on a copy of the criteria, fixes the start offset,
	 * and runs the paged search. Finally it either streams an Excel export or forwards to the
	 * result page, or back to an empty search form when nothing matched.
	 */
	public ActionForward getWorkOrdersBySearch(ActionMapping mapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		IProcessSearchService service = ServiceRegistry.getDefault().lookup(IProcessSearchService.class);		
		WorkOrderDetailsForm form = null;
		String source = request.getParameter("sourcePage");
		String savedsearch=null;
		logger.debug("Source page "+source);
		// The details page, the dashboard and the activity list post a WorkOrderDetailsForm; any
		// other caller is treated as the search page's SearchForm. In that case a new details form
		// is created and the saved-search name is kept.
		if ("workOrderDetails".equals(request.getParameter("detailsPage")) || "dashBoard".equals(source)||"activity".equals(source)) {
			form = (WorkOrderDetailsForm) actionForm;
		}else {
			SearchForm searchForm = (SearchForm) actionForm;
			savedsearch=searchForm.getSavedSearch();
			form = new WorkOrderDetailsForm();
			logger.debug("Request has come from the Work Order Search page");
		}		
		
		form.setSourcePage(source);
		
		// Update page size if required
		updatePageSize(form, request, response);
		
		// Every branch below adds its parameters to this criteria object held by the form.
		SearchCriteria criteria = form.getSearchCriteria();
		if ("workOrderSearch".equals(source)) {
			
			// When the details page asks again, the parameters are rebuilt from the fullMap the
			// form stored earlier, not from SearchForm data.
			if (("workOrderDetails".equals(request.getParameter("detailsPage")))) {
				// Create new criteria if request has come from the Work Order Details page
				List<SearchParameterBase> parameters = getPreviousSearchCriteria(form);
				for(SearchParameterBase parameter : parameters) {
					criteria.addParameter(parameter);
				}
			} else {
				// Create new criteria if request has come from the Work Order Search page
				HashMap<String, String> map = new HashMap<String,String>();
				// The map receives each non-blank field as a name-to-string pair. It is kept as
				// fullMap so that a later request from the details page can rebuild the same
				// parameters.
				List<SearchParameterBase> parameters = getSearchCriteria(actionForm, map);		
				logger.debug("The Original Search Criteria Object-->"+parameters);
				logger.debug("The prepared Search Criteria Object-->"+map);	
				for(SearchParameterBase parameter : parameters) {
					criteria.addParameter(parameter);
				}				
				form.setFullMap(map);				
			}
		}else if ("dashBoard".equals(source)) {
			// The dashboard filters on the status chosen there.
			criteria.addParameter(new ValueParameter(PROCESS_STATUS, 
					SearchType.PROCESSSTATUS, form.getStatus()));
			// added the token status as a query param																
			String tokenStatus = form.getTokenStatus();
			logger.debug("Token status " + tokenStatus);
			if (tokenStatus != null && tokenStatus.length() > 0) {
				// ProcessStatus.valueOf throws IllegalArgumentException if the token status is not
				// a constant name.
				criteria.addParameter(new ValueParameter("tokenstatus",
						SearchType.PROCESSSTATUS, ProcessStatus.valueOf(tokenStatus)));
			}

			// add a hard coded condition for displaying only those records
			// after the cut off time and 
			// exclude all records before the cut off date.
			synchronized (this) {
				// getCutOffDate gives null when the duration cannot be turned into a date; in that
				// case no lower bound on start is added.
				CUT_OFF_DATE=getCutOffDate();
				if (CUT_OFF_DATE != null) {
					addCutOffDateParameter(criteria);
				}
			}
		} else if ("activity".equals(source)) {
			if (form.getPid() != null) {
				// For example, a pid of "12,15" gives one NUMERIC list parameter on id with 12 and
				// 15. A piece that is not an integer, including one with spaces such as " 15",
				// makes parseInt throw NumberFormatException.
				String[] ids = form.getPid().split(LIST_SEPERATOR);
				ListParameter parameter = new ListParameter(ID, SearchType.NUMERIC);
				for (String id : ids) {
					logger.debug("Id " + id);
					parameter.addValue(Integer.parseInt(id));
				}
				criteria.addParameter(parameter);
			}
		} else if(SAVEDSEARCH.equals(source)){			
			HashMap<String,String> map=new HashMap<String,String>();
			// Adds the date and status parameters for the saved search and records them in map.
			criteria=getSavedSearchCriteria(criteria,savedsearch,map);
			// The form's source page becomes "workOrderSearch", so that later requests from the
			// result page take the fullMap path; the local source variable is not changed.
			form.setSourcePage("workOrderSearch");
			form.setFullMap(map);
		}
		
		// When the preference is set, subprocesses are shown; otherwise a bare "hidesubprocess"
		// parameter asks the search to leave them out.
		if (getPreference(request)) {
			form.setShowSubprocesses(true);
		} else {
			criteria.addParameter(new ValueParameter("hidesubprocess"));
		}
		
		// If sort parameter not set then set id parameter as ascending
		if (!containsIDSortParameter(criteria))
			criteria.addParameter(new SortParameter(ID, SortingOrder.ASCENDING));
		
		// Filters taken from the request are added after the default id sort.
		addSearchFilters(request, criteria);

		//Get the total records count by executing a copy of the query with a small page
		SearchCriteria clone = new SearchCriteria(criteria);
		// The count runs on a copy that starts at record 0 with 10 records, so the page settings
		// of the real criteria stay as they are.
		clone.setStartingRecordNumber(0);
		clone.setRecordsCount(10);
		
		long time = System.currentTimeMillis();
		int totalCount = service.expressCount(clone);
		form.setTotalRecords(totalCount);
		time = System.currentTimeMillis() - time;
		logger.debug("The time to perform search count: "+time+" ms.");
		
		// An export fetches all matches in one page, sized to the count just taken.
		boolean exportFlag = "export".equals(request.getParameter("exportData"));
		if (exportFlag) {
			criteria.setStartingRecordNumber(0);
			criteria.setRecordsCount(totalCount);
		}
		
		// Moves a start offset that lies at or past the result count back onto the last page. For
		// example, 45 records with a page size of 20 and a start of 60 give (45 - 1) / 20 = 2, so the
		// start becomes 40.
		if (criteria.getStartingRecordNumber() > 0 && form.getTotalRecords() <= criteria.getStartingRecordNumber()) {
			// When there are no records, (0 - 1) / 20 is 0 under Java's integer division, so the
			// start falls back to 0.
			int pg = criteria.getRecordsCount();
			int pgnum = (form.getTotalRecords() - 1) / pg;
			criteria.setStartingRecordNumber(pgnum * pg);			
		}		
		
		time = System.currentTimeMillis();
        // The search runs with the criteria's own start and record count, or the full range when
        // exporting.
        form.setSearchResults(service.expressSearch(criteria));
        time = System.currentTimeMillis() - time;
        logger.debug("The time to perform search: "+time+" ms.");

        if (exportFlag) {
        	// The exporter writes the workbook to the response; returning null tells Struts that
        	// no forward follows.
        	new ExportUtility().exportDataToExcel(request, response, form, form.getWorkOrderDetails(), TableConfigHelper.getTableConfigFile(), WORKFLOW_MESSAGE_RESOURCES_FILE_NAME);
        	return null;
        }
        
        // The same form is published under two request attributes.
        request.setAttribute("Search_Criteria", form);
		request.setAttribute("workOrderDetailsForm", form);
        request.setAttribute("recFound", form.getTotalRecords());                    
		logger.debug("Finished");
		
		// With no records, a message is always saved. When the request did not come from the
		// details page, the search form is shown again; on that path actionForm is a SearchForm,
		// which getWorkOrderSearchPage needs.
		if ("workOrderSearch".equals(source) && form.getTotalRecords() == 0) {
			ActionMessages messages = new ActionMessages();							
			messages.add("workOrders.searchResult.noRecords", 
					new ActionMessage("workOrders.searchResult.noRecords", true));
			saveMessages(request, messages);
			
			if (request.getParameter("detailsPage") == null || 
					!request.getParameter("detailsPage").equals("workOrderDetails")) {
				return getWorkOrderSearchPage(mapping, actionForm, request, response);
			}			
		}
		
		return mapping.findForward("workOrderSearchResult");
	}

	/**
	 * Stores the showsubprocess preference as "true" or "false" for the user named in the session
	 * credentials. It then runs the search again, and that search reads the preference anew, so
	 * the new value takes effect at once.
	 */
	public ActionForward updatePreference(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		WorkOrderDetailsForm form = (WorkOrderDetailsForm)actionform;
		// A "credentials" session attribute is required here; getName would throw if it were
		// missing.
		Credentials credentials = (Credentials)request.getSession().getAttribute("credentials");
		String userName = credentials.getName();
		ActionMessages errors = new ActionMessages();
		ServiceRegistry registry = ServiceRegistry.getDefault();
		try {
			IUserPreferenceManager	manager = registry.lookup(IUserPreferenceManager.class);
			manager.setUserPreference(userName, SHOW_SUBPROCESS_PREF, Boolean.toString(form.isShowSubprocesses()));
		} catch (RuntimeException e) {
			// A RuntimeException from the preference store becomes a global error message and does
			// not stop the search from running again.
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("error.showsubprocess.preferror",userName));
		}
		saveErrors(request, errors);
		return getWorkOrdersBySearch(mapping, actionform, request, response);
	}

	/**
	 * Writes the children of one process as XML for the page to insert. The "id" request parameter
	 * must parse as a long, or Long.valueOf throws NumberFormatException.
	 */
	public ActionForward getChildProcesses(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		
		long id = Long.valueOf(request.getParameter("id"));
		IProcessSearchService service = ServiceRegistry.getDefault().lookup(IProcessSearchService.class);
		SearchCriteria criteria = new SearchCriteria();
		criteria.addParameter(new ValueParameter(ID, SearchType.NUMERIC, false, Long.valueOf(id)));
		criteria.addParameter(new ValueParameter("getChildren", SearchType.STRING, false, "true"));
		if (getPreference(request)) {
			// This value parameter is added only when the show-subprocess preference is true.
			criteria.addParameter(new ValueParameter("hidesubprocess", SearchType.STRING, false, "true"));
		}
		List<WFSearchResult> results = service.expressSearch(criteria);
		// Only the first search result is used; an empty result list makes get(0) throw.
		Collection<ProcessRowElement> elements = ProcessRowElement.fromShallowResult(results.get(0));
		// The response body looks like <root><id>7</id>...rows...</root>, with one asXML()
		// fragment for each child row.
		StringBuilder xml = new StringBuilder("<root>");
		xml.append("<id>").append(id).append("</id>");
		for (ProcessRowElement element : elements) {
			xml.append(element.asXML());
		}
		xml.append("</root>");
		
		// The content type is set before getWriter is called, as the servlet API needs for the
		// type and charset to apply.
		response.setContentType("text/xml");
		
	    PrintWriter out = response.getWriter();
	    out.println(xml.toString());
	    out.flush();
	    // Null means the response is already written and Struts forwards nowhere.
	    return null;
	}
	
	/**
	 * Every parameter that SearchFilters builds from the request is appended, with no check for
	 * duplicates.
	 */
	private void addSearchFilters(HttpServletRequest request, SearchCriteria criteria) {
		for (SearchParameterBase parameter : SearchFilters.getFilters(request)) {
			criteria.addParameter(parameter);
		}
	}
	
	/**
	 * Only a SortParameter on id counts; a sort on any other field still gets the default id
	 * ascending sort added after it.
	 */
	private boolean containsIDSortParameter(SearchCriteria criteria) {
		for (SearchParameterBase parameter : criteria.getSearchList()) {
			if (parameter instanceof SortParameter && parameter.getFieldName().equals(ID))
				return true;
		}
		return false;
	}
	
	/**
	 * For "all", the criteria are returned unchanged. Any other name adds a start range built from
	 * today's date in yyyy-MM-dd form. Names other than "today" are also passed as the status
	 * value. The same pairs go into map so that later requests from the details page can rebuild
	 * them.
	 */
	private SearchCriteria getSavedSearchCriteria(SearchCriteria criteria,String name,HashMap<String,String> map){
		if(SAVED_SEARCH_ALL.equals(name)){
			return criteria;
		}
		
		String start = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		criteria.addParameter(new RangeParameter("start", SearchType.DATE, start));
		map.put("start", start);
		
		if(!SAVED_SEARCH_TODAY.equals(name)){
			criteria.addParameter(new ValueParameter(PROCESS_STATUS,SearchType.PROCESSSTATUS, name));
			map.put(PROCESS_STATUS, name);
		}
		return criteria;
	}
	
	/**
	 * Boolean.valueOf is true only for "true" in any case, so a missing or different stored value
	 * counts as false. The result is unboxed by the callers.
	 */
	private Boolean getPreference(HttpServletRequest request) {
		IUserPreferenceManager preferenceManager = 
			ServiceRegistry.getDefault().lookup(IUserPreferenceManager.class);
		Credentials credentials = (Credentials)request.getSession().getAttribute("credentials");
		String user = credentials.getName();
		String value = preferenceManager.getUserPreference(user, SHOW_SUBPROCESS_PREF);
		return Boolean.valueOf(value);
	}
	
	/**
	 * Converts the submitted search data into parameters. Each key must name a configured field,
	 * or the field lookup gives null and the attribute call throws. The field's paramType picks
	 * the value, list or range branch. When the field's "key" attribute is set, it replaces the
	 * name as the parameter name, while map still uses the name as its key. A field's "dynamic"
	 * attribute sets varInstance, and a missing attribute counts as false.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List<SearchParameterBase> getSearchCriteria(ActionForm actionForm, HashMap<String,String> map) 
												throws Exception {
		
		SearchForm searchForm = (SearchForm) actionForm;
		logger.debug("Map---->"+searchForm.getSearchData());
		Map<String, Object> searchParamsMap = searchForm.getSearchData();
		Set<Map.Entry<String, Object>> mapEntries = searchParamsMap.entrySet();
		Field field = null;
		ValueParameter valueParameter = null;
		RangeParameter rangeParameter = null;
		ListParameter listParameter =null;
		List<SearchParameterBase> searchList =new ArrayList<SearchParameterBase>();
		for (Map.Entry<String, Object> entry : mapEntries) {
			field = page.getFieldsMap().get(entry.getKey());
		
			if (field.getAttribute("paramType").equals("value")) {
				// A null value is treated as empty, and blank values add no parameter.
				String strEntryValue = entry.getValue() == null ? "" : entry.getValue().toString().trim();

				if (!strEntryValue.equals("")) {
					if (field.getAttribute("key") == null) {
						if (field.getAttribute("orList") != null
								&& !field.getAttribute("orList").equals("")) {
							// For example, an orList of "a,b" gives an OrParameterMap with the
							// entered value and the names a, b and then the field's own name.
							List<String> varList = getOrVariableNames(field
									.getAttribute("orList"));
							OrParameterMap orMap = new OrParameterMap("OrMap",
									SearchType.STRING, strEntryValue);
							for (String varName : varList) {
								orMap.addParam(varName);
							}
							orMap.addParam(field.getAttribute("name"));
							
							// the or-map goes in through the raw list type
							((List) searchList).add(orMap);
						} else {

							valueParameter = new ValueParameter(field.getAttribute("name"));
			
							searchList.add(valueParameter);
						}
						//get the Name and check it for [ operator
						String name=field.getAttribute("name");
						// The map key uses MAGIC in place of each "[" so that
						// getPreviousSearchCriteria can find the field again by swapping it back.
						if(name.contains(LEFT_BRACKET)){
							name=name.replace(LEFT_BRACKET, MAGIC);
						}
						
						map.put(name, strEntryValue);

					} else {

						// With a key attribute, the parameter is named by the key but map still
						// uses the field name.
						valueParameter = new ValueParameter(field.getAttribute("key"));
						
						searchList.add(valueParameter);
						map.put(field.getAttribute("name"), strEntryValue);
					}

					// Fields with an orList skip this block, because the or-map already holds the
					// value. That is why valueParameter here is always the one created in this
					// loop pass.
					if (field.getAttribute("orList") == null || field.getAttribute("orList").equals("")) {
						// A LIKE operator forces the STRING type whatever the dataType says.
						if(SearchOperator.LIKE.name().equals(field.getAttribute("operator"))){
							valueParameter.setFieldType(SearchType.STRING);
							valueParameter.setOperator(SearchOperator.LIKE);
						} else {
							// dataType must be a SearchType constant name, or valueOf throws
							// IllegalArgumentException.
							valueParameter.setFieldType(SearchType.valueOf(field.getAttribute("dataType")));
						}

						valueParameter.setValue(strEntryValue);
						valueParameter.setVarInstance(Boolean.valueOf(field.getAttribute("dynamic")));
						logger.debug("Name--->"+field.getAttribute("name")+"-----value--->"+valueParameter.getValue());
					}
				}
			} else if (field.getAttribute("paramType").equals("list")) {
				// List values arrive as String[]; getWorkOrderSearchPage seeds empty arrays for
				// these fields.
				String[] entries = (String[]) entry.getValue();

				int count = entries.length;
				// capture the entries
				List<Object> lsEntries = new ArrayList<Object>();
				StringBuffer sbValue = new StringBuffer();

				if (count > 0) {
					// Blank entries are skipped. The parameter gets the trimmed values, but the
					// map string joins the values as entered, so {"A", " B"} gives [A, B] and "A,
					// B".
					for (int i = 0; i < count; i++) {
						// trim each value.
						if (entries[i] != null&& !entries[i].trim().equals("")) {
							lsEntries.add(entries[i].trim());
							sbValue.append(entries[i]);

							if (i != count - 1) {
								sbValue.append(LIST_SEPERATOR);
							}
						}
					}
				}

				// No parameter and no map entry are made unless at least one entry is non-blank.
				if (lsEntries.size() > 0) {
					if (field.getAttribute("key") == null) {

						listParameter = new ListParameter(field.getAttribute("name"));

						map.put(field.getAttribute("name"), sbValue.toString());
					} else {
						listParameter = new ListParameter(field.getAttribute("key"));

						map.put(field.getAttribute("name"), sbValue.toString());
					}

					listParameter.setValues(lsEntries);
					listParameter.setFieldType(SearchType.valueOf(field.getAttribute("dataType")));
					listParameter.setVarInstance(Boolean.valueOf(field.getAttribute("dynamic")));
					searchList.add(listParameter);
					logger.debug("Name--->"+field.getAttribute("name")+"-----value--->"+listParameter.getValues());
				}
			} else if (field.getAttribute("paramType").equals("range")) {
				logger.debug("name--:"+field.getAttribute("name") + " length:"+ ((String[]) entry.getValue()).length);
				// Index 0 holds the lower bound and index 1 the upper bound, each trimmed, and
				// null is treated as empty.
				if (((String[]) entry.getValue()).length > 0) {
					
					String from = ((String[]) entry.getValue())[0] == null ? "":((String[]) entry.getValue())[0].trim();
					String to = ((String[]) entry.getValue())[1] == null ? "":((String[]) entry.getValue())[1].trim();

					// if nothing is entered for from and to value then skip this field
					if ((from != null && !from.equals("")) || (to != null && !to.equals(""))) {
						// For example, from "5" and an empty to give "5," in the map; the
						// parameter gets "5" and "".
						String strValue = from + LIST_SEPERATOR+ to;

						if (field.getAttribute("key") == null) {
							rangeParameter = new RangeParameter(field.getAttribute("name"));

							map.put(field.getAttribute("name"), strValue);
						} else {
							rangeParameter = new RangeParameter(field.getAttribute("key"));

							map.put(field.getAttribute("name"), strValue);
						}
						

						rangeParameter.setFrom(from);

						rangeParameter.setTo(to);
						rangeParameter.setFieldType(SearchType.valueOf(field.getAttribute("dataType")));
						rangeParameter.setVarInstance(Boolean.valueOf(field.getAttribute("dynamic")));
						searchList.add(rangeParameter);
						logger.debug("Name--->"+field.getAttribute("name")+"--->Ranges-"+ "from---> "
								+ rangeParameter.getFrom() + "--to-"+rangeParameter.getTo());
					}
				}
			}
		}
		logger.debug("Search Map-->" + searchList);
		return searchList;
	}

	/**
	 * Rebuilds the parameters from the fullMap that getSearchCriteria stored, reading the same
	 * field attributes in the same way. Keys that match no configured field are ignored.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List<SearchParameterBase> getPreviousSearchCriteria(WorkOrderDetailsForm detailsForm) throws Exception {
		
		Map<String, String> searchParamsMap = detailsForm.getFullMap(); 
		Set<Map.Entry<String, String>> mapEntries = searchParamsMap.entrySet();
		Field field = null;
		ValueParameter valueParameter = null;
		RangeParameter rangeParameter = null;
		ListParameter listParameter =null;
		List<SearchParameterBase> searchList =new ArrayList<SearchParameterBase>();
		for (Map.Entry<String, String> entry : mapEntries) {
			String name=entry.getKey();
			// Puts back the "[" that was swapped for MAGIC when the key was stored.
			if(name.contains(MAGIC)){
				name=name.replace(MAGIC,LEFT_BRACKET);
			}
			field = page.getFieldsMap().get(name);
		
			if (field != null) {
				if (field.getAttribute("paramType").equals("value")) {
					String strEntryValue = entry.getValue() == null ? "" : entry.getValue().toString().trim();
	
					if (!strEntryValue.equals("")) {
						if (field.getAttribute("key") == null) {
							
							if (field.getAttribute("orList") != null
									&& !field.getAttribute("orList").equals("")) {
								List<String> varList = getOrVariableNames(field
										.getAttribute("orList"));
								OrParameterMap orMap = new OrParameterMap("OrMap",
										SearchType.STRING, strEntryValue);
								for (String varName : varList) {
									orMap.addParam(varName);
								}
								orMap.addParam(field.getAttribute("name"));
								
								// the or-map goes in through the raw list type
								((List) searchList).add(orMap);
							} else {

								valueParameter = new ValueParameter(field.getAttribute("name"));
								
								searchList.add(valueParameter);
							}

						} else {

							valueParameter = new ValueParameter(field.getAttribute("key"));
							
							searchList.add(valueParameter);
						}
	
						if (field.getAttribute("orList") == null || field.getAttribute("orList").equals("")) {
							if(SearchOperator.LIKE.name().equals(field.getAttribute("operator"))){
								valueParameter.setFieldType(SearchType.STRING);
								valueParameter.setOperator(SearchOperator.LIKE);
							} else {
								valueParameter.setFieldType(SearchType.valueOf(field.getAttribute("dataType")));
							}
							valueParameter.setValue(strEntryValue);
							valueParameter.setVarInstance(Boolean.valueOf(field.getAttribute("dynamic")));
							logger.debug("Name--->"+field.getAttribute("name")+"-----value--->"+valueParameter.getValue());
						}
					}
				} else if (field.getAttribute("paramType").equals("list")) {
					
					String values = entry.getValue();
					// Blank pieces are dropped, but the others are kept untrimmed, so "A, B" gives
					// "A" and " B".
					String[] entries = values.split(",");
					int count = entries.length;
					// capture the entries
					List<Object> lsEntries = new ArrayList<Object>();
	
					if (count > 0) {
						for (int i = 0; i < count; i++) {
							// skip blank values.
							if (entries[i] != null
									&& !entries[i].trim().equals("")) {
								lsEntries.add(entries[i]);
								
							}
						}
					}
	
					if (lsEntries.size() > 0) {
						if (field.getAttribute("key") == null) {
	
							listParameter = new ListParameter(field
									.getAttribute("name"));
	
							
						} else {
							listParameter = new ListParameter(field
									.getAttribute("key"));
	
							
						}
	
						listParameter.setValues(lsEntries);
						listParameter.setFieldType(SearchType.valueOf(field
								.getAttribute("dataType")));
						listParameter.setVarInstance(Boolean.valueOf(field
								.getAttribute("dynamic")));
						searchList.add(listParameter);
						logger.debug("Name--->" + field.getAttribute("name")
								+ "-----value--->" + listParameter.getValues());
					}
				} else if (field.getAttribute("paramType").equals("range")) {
					// A blank stored range adds no parameter.
					if (!entry.getValue().trim().equals("")) {
						if (field.getAttribute("key") == null) {
							rangeParameter = new RangeParameter(field
									.getAttribute("name"));
						} else {
							rangeParameter = new RangeParameter(field.getAttribute("key"));
						}
					
							// String.split drops trailing empty strings, so "5," gives ["5"] (from
							// 5, to null) and ",9" gives ["", "9"] (from null, to 9).
							String[] strParams = entry.getValue().trim().split(",");
							if (!"".equals(strParams[0])) {
								rangeParameter.setFrom(strParams[0]);
							} else {
								rangeParameter.setFrom(null);
							}
							if (strParams.length > 1 && !"".equals(strParams[1])) {
								rangeParameter.setTo(strParams[1]);
							} else {
								rangeParameter.setTo(null);
							}
						
						rangeParameter.setFieldType(SearchType.valueOf(field.getAttribute("dataType")));
						rangeParameter.setVarInstance(Boolean.valueOf(field.getAttribute("dynamic")));
						searchList.add(rangeParameter);
						logger.debug("Name--->"+field.getAttribute("name")+"--->Ranges-"+ "from---> "+ rangeParameter.getFrom()
								+ "--to-"+rangeParameter.getTo());
					}
				}
			}
		}
		logger.debug("Search Map-->" + searchList);
		return searchList;
	}
	
	/**
	 * Resumes the selected work orders, then runs the search again so the result page shows the
	 * new state along with the command messages.
	 */
	public ActionForward resumeSelectedWorkOrders(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		WorkOrderDetailsForm workOrderDetailsForm = (WorkOrderDetailsForm) form;

		String[] selectedWorkOrders = workOrderDetailsForm.getSelectedWorkOrder();

		performAction(selectedWorkOrders, request, UICommandUtil.UICommandType.RESUME);

		return getWorkOrdersBySearch(mapping, form, request, response);
	}

	/**
	 * Pauses the selected work orders, then shows the refreshed search results.
	 */
	public ActionForward pauseSelectedWorkOrders(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		WorkOrderDetailsForm workOrderDetailsForm = (WorkOrderDetailsForm) form;
		String[] selectedWorkOrders = workOrderDetailsForm.getSelectedWorkOrder();

		performAction(selectedWorkOrders, request, UICommandUtil.UICommandType.PAUSE);

		return getWorkOrdersBySearch(mapping, form, request, response);
	}

	/**
	 * Cancels the selected work orders, then shows the refreshed search results.
	 */
	public ActionForward cancelSelectedWorkOrders(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		WorkOrderDetailsForm workOrderDetailsForm = (WorkOrderDetailsForm) form;
		String[] selectedWorkOrders = workOrderDetailsForm.getSelectedWorkOrder();

		performAction(selectedWorkOrders, request, UICommandUtil.UICommandType.CANCEL);

		return getWorkOrdersBySearch(mapping, form, request, response);
	}

	/**
	 * Unlike the other bulk commands, this one does not search again. It puts the string returned
	 * by doOperation into the message and forwards to the deletion result page. A null selection
	 * throws when its length is logged.
	 */
	public ActionForward deleteSelectedWorkOrders(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		WorkOrderDetailsForm workOrderDetailsForm = (WorkOrderDetailsForm) form;
		String[] selectedWorkOrders = workOrderDetailsForm.getSelectedWorkOrder();
		logger.debug("Total number of workorder selected for delete : "+ selectedWorkOrders.length);
		ActionMessages messages = new ActionMessages();

		String name = PrincipalFinder.current(request).getName();
		String scheduledWorkOrderIds = uICommandUtil.doOperation(name, selectedWorkOrders, messages, UICommandUtil.UICommandType.DELETE);
		
		messages.add(INFO_MESSAGE, new ActionMessage(ERROR_DELETE_MESSAGE, scheduledWorkOrderIds));
		saveMessages(request, messages);
		// The same message set is saved as both messages and errors, so either kind of display tag
		// shows it.
		saveErrors(request, messages);
       
		return mapping.findForward(WORKODER_DELETE_RESULT);
	}

	/**
	 * Restarts the selected work orders, then shows the refreshed search results.
	 */
	public ActionForward restartSelectedWorkOrders(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		WorkOrderDetailsForm workOrderDetailsForm = (WorkOrderDetailsForm) form;
		String[] selectedWorkOrders = workOrderDetailsForm.getSelectedWorkOrder();

		performAction(selectedWorkOrders, request, UICommandUtil.UICommandType.RESTART);

		return getWorkOrdersBySearch(mapping, form, request, response);
	}

	/**
	 * Retries the selected work orders, then shows the refreshed search results.
	 */
	public ActionForward retrySelectedWorkOrders(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		WorkOrderDetailsForm workOrderDetailsForm = (WorkOrderDetailsForm) form;
		String[] selectedWorkOrders = workOrderDetailsForm.getSelectedWorkOrder();

		performAction(selectedWorkOrders, request, UICommandUtil.UICommandType.RETRY);

		return getWorkOrdersBySearch(mapping, form, request, response);
	}

	/**
	 * Runs one bulk command as the current principal, and doOperation adds its own messages. A
	 * summary message is then added with the command type's string form in lower case as its
	 * argument.
	 */
	private void performAction(String[] ids, HttpServletRequest request, UICommandUtil.UICommandType type) {
		logger.debug("Total number of workorder selected : " + ids.length);
		ActionMessages messages = new ActionMessages();
		String name = PrincipalFinder.current(request).getName();
		
		uICommandUtil.doOperation(name, ids, messages, type);

		messages.add(INFO_MESSAGE, new ActionMessage(ERROR_MESSAGE, type.toString().toLowerCase()));
		
		saveMessages(request, messages);
		saveErrors(request, messages);
	}

	/**
	 * Takes the default duration in days from the UI resource bundle; the engine property, when
	 * present, replaces it. For example, a duration of 30 gives the current time minus 30 days. A
	 * bad bundle value throws before the try block, while a bad property value is caught and
	 * logged and null is returned.
	 */
	private static Date getCutOffDate() {
		Date cutOffDate = null;

		int cutOffDuration = Integer.parseInt(
				CommonUtils.getApplicationUIResourceBundle()
						.getString(CUT_OFF_DURATION));
		
		EngineDriverProperties props  = new EngineDriverProperties();
		String retentionDays = props.getProperty(PROP_CUTOFF_DURATION);
		
		try {
			if(retentionDays != null){
				cutOffDuration = Integer.valueOf(retentionDays);
			}

			GregorianCalendar gregCal = new GregorianCalendar();
			gregCal.setTime(new Date());
			gregCal.add(Calendar.DATE,-1*cutOffDuration);
			cutOffDate = gregCal.getTime();
			
		} catch (Exception e) {
			logger.debug("Could not evaluate cut off date from duration " + cutOffDuration);
		}
		return cutOffDate;
	}
	
	/**
	 * Sets only a lower bound on start, formatted as yyyy-MM-dd. It reads CUT_OFF_DATE, so it must
	 * run inside the lock just after that field is set.
	 */
	private void addCutOffDateParameter(SearchCriteria criteria) {
		String date = new SimpleDateFormat("yyyy-MM-dd").format(CUT_OFF_DATE);
		RangeParameter rangeParam = new RangeParameter("start", SearchType.DATE, false);
		rangeParam.setFrom(date);
		criteria.addParameter(rangeParam);
	}
	
	
	/**
	 * Splits on commas without trimming each name, so "a, b" gives "a" and " b". The returned list
	 * has a fixed size, because it comes from Arrays.asList.
	 */
	private static List<String> getOrVariableNames(String orVars) {
		orVars = (orVars == null) ? "" : orVars.trim();
		String[] idList = orVars.split(LIST_SEPERATOR);
		List<String> result = Arrays.asList(idList);

		if (result == null || result.size() == 0) {
			return null;
		}

		return result;
	}

	/**
	 * The handler works under the key "WorkOrderDetail_pageSize"; a size of zero or less leaves
	 * the form's page size unchanged.
	 */
	private void updatePageSize(WorkOrderDetailsForm form, HttpServletRequest request, HttpServletResponse response) {
		PageSizeHandler pageSizeHandler = new PageSizeHandler("WorkOrderDetail_pageSize");
		int pageSize = pageSizeHandler.getPageSize(request, response);
		if (pageSize > 0) {
			form.setPageSize(pageSize);
		}
	}

	/**
	 * Any exception while loading the page configuration gives null.
	 */
	private static Page getSearchPage() {
		try {
			return WorkflowPageConfig.getInstance().getPage(WORKORDER_SEARCH_PAGE, PageConfigHelper.getPageConfigFile());
		} catch (Exception e) {
			return null;
		}
	}
	
}
