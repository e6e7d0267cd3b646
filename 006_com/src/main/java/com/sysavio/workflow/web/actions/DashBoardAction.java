/*
 * Fills the dashboard form in one request. It gathers the current user's task counts, process and
 * branched-token statistics limited by a configurable cut-off date, SAN drive displays, resource
 * manager health, and per-group queue and usage displays. Each service is looked up from the
 * default ServiceRegistry on every call, and nothing is cached between requests. The combined
 * usage list is sorted by the form's column and order, or by the usage table's defaults. It is
 * then stored both on the form and as the "Search_Criteria" request attribute.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.auth.Credentials;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.health.ComponentHealthStatus;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.monitor.IProcessMonitor;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.RangeParameter;
import com.sysavio.workflow.driver.search.SearchParameterBase;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.ValueParameter;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.driver.service.IProgressTrackingStrategy;
import com.sysavio.workflow.driver.service.ITokenSearchService;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroupQueueItem;
import com.sysavio.workflow.resourcemanager.entities.ResourceUser;
import com.sysavio.workflow.sanmanager.SANManagement;
import com.sysavio.workflow.sanmanager.entities.SANDrive;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.util.SortingOrder;
import com.sysavio.workflow.web.entities.HealthStatusDisplay;
import com.sysavio.workflow.web.entities.QueuedWorkOrderDisplay;
import com.sysavio.workflow.web.entities.ResourceGroupDisplay;
import com.sysavio.workflow.web.entities.ResourceUsageDisplay;
import com.sysavio.workflow.web.entities.ResourceUsageDisplayComparator;
import com.sysavio.workflow.web.entities.SANDriveDisplay;
import com.sysavio.workflow.web.entities.TokenStatistics;
import com.sysavio.workflow.web.formbeans.DashBoardForm;
import com.sysavio.workflow.web.formbeans.ResourceUsageForm;
import com.sysavio.workflow.web.table.TableConfig;
import com.sysavio.workflow.web.util.CommonUtils;
import com.sysavio.workflow.web.util.PrincipalFinder;
import com.sysavio.workflow.web.util.SearchFilters;
import com.sysavio.workflow.web.util.TableConfigHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Dashboard action class to be used for handling dispatches from the dashboard page.
 * 
 */
public class DashBoardAction extends BaseDispatchAction {
	
	private static final Logger logger = Logger.getLogger(DashBoardAction.class);
	/**
	 * Resource bundle key whose value must parse as an integer number of days to look back from
	 * now; if it is missing or not numeric, no cut-off is applied.
	 */
	private static final String DASHBOARD_CUT_OFF_DURATION = "dashboard.CutOffDuration";
	private static final String QUEUE_TABLE_ID = "DashboardQueueTable";
	/**
	 * Pattern for the cut-off text shown on the dashboard: full month name, two-digit day and
	 * four-digit year.
	 */
	private static final String DASHBOARD_CUT_OFF_DATE_FORMAT = "MMMM dd yyyy";
	/**
	 * Caps only how many queued work orders are listed per group; the reported queue size still
	 * counts every queued token.
	 */
	private static final int MAX_RESOURCE_QUEUE_LIST_SIZE = 5;
	/** Section name for "Assign Task" section within "Operator" privilege -- allows assigning tasks to self*/
	private static final String ASSIGN_TASK_SECTION = "Assign Task";
	/**
	 * Statuses for which token statistics rows are added to the form, in this order, by
	 * createTokenStatisticsDisplay.
	 */
	private static final ProcessStatus [] statuslist = new ProcessStatus [] { ProcessStatus.ACTIVE, ProcessStatus.COMPLETED,
			ProcessStatus.ERROR, ProcessStatus.CANCELLED, ProcessStatus.QUEUED, ProcessStatus.PAUSED };


	
    /**
     * Struts dispatch method for the dashboard page; it always forwards to "ToDashBoard" after
     * populating the DashBoardForm passed in as the action form.
     */
    public ActionForward getDashBoard(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                       HttpServletResponse response) throws Exception {
    	long time = System.currentTimeMillis();
    	String strForward = "ToDashBoard";
    	DashBoardForm dashBoardStatus = (DashBoardForm) form;
    	int taskCount = 0;
    	int queuedTaskCount = 0;
    	
    	// Both task counts stay at 0 when the principal's name is null or blank, and the rest of
    	// the page is still built.
    	String userName = PrincipalFinder.current(request).getName();
    	logger.debug("The User Name from the User Principal in the Request!! : " + userName);
    	
    	if( userName != null && userName.trim().length() > 0 ) {
    		
    		ResourceManagement rm = (ResourceManagement) ServiceRegistry.getDefault().lookup( ResourceManagement.class );
    		
    		/* Fetch tasks assigned to user */
    		Resource resource = rm.getResourceByUser(userName);
    		if (resource != null) {
    			// Tasks assigned directly to the user come from the user's own Resource, if one
    			// exists.
    			taskCount = resource.getUserCount();
    		}
    			
    		Credentials credentials = getCredentials(request);
    		// Queued tasks are counted only for users whose credentials include the "Assign Task"
    		// section.
    		if (credentials.getSections().contains(ASSIGN_TASK_SECTION)) {
    			/* Fetch tasks in queue assigned to user */
    			List<ResourceGroup> groups = rm.getExternallyAcquiredResourceGroupsByUser(userName);
    			for (ResourceGroup group : groups) {
    				// Sums queue lengths over the groups the user acquired externally; for
    				// example, groups with 3 and 2 queued items give 5.
    				queuedTaskCount += group.getQueue().size();
    			}
    		}
    	}
    	
	   	dashBoardStatus.setUserTaskCount(taskCount);
    	dashBoardStatus.setQueuedUserTaskCount(queuedTaskCount);
    	logger.debug("Creating work order display section");
    	// Must run before createTokenStatisticsDisplay, which reads the branched count this call
    	// stores on the form.
    	createProcessStatisticsDisplay( request, dashBoardStatus );
    	createTokenStatisticsDisplay( request, dashBoardStatus );
    	    	
        logger.debug("Creating drive status display");
    	SANManagement sanManager = (SANManagement) ServiceRegistry.getDefault().lookup(SANManagement.class);
    	// If SAN management is not registered, the drive list on the form is left untouched; a
    	// null drive list from the service yields an empty display list.
    	if(sanManager != null) {
    		List<SANDrive> driveList = sanManager.getAllSANDrives();
    		List<SANDriveDisplay> displayDriveList = new ArrayList<SANDriveDisplay>();
    		if(driveList != null) {
    			for(SANDrive drive : driveList) {
    				displayDriveList.add(new SANDriveDisplay(drive));
    			}
    		}
    	  	dashBoardStatus.setSANDrives(displayDriveList);
    	}
    	
        logger.debug("Getting health status of system components");
        ResourceManagement resourceManager  = (ResourceManagement) ServiceRegistry.getDefault().lookup(ResourceManagement.class);
        ComponentHealthStatus rmStatus = resourceManager.getHealthStatus();
        dashBoardStatus.setResourceManagerHealthStatus(new HealthStatusDisplay(rmStatus));
        logger.debug("Creating resource group display");
        // Only visible groups are counted and displayed; each group is expanded into a display
        // with its queue and active usage.
        List<ResourceGroup> groupList = resourceManager.getVisibleResourceGroups();
        dashBoardStatus.setConfiguredResourceGroupCount(groupList.size());
        TableConfig tableConfig = TableConfig.getInstance();
       	dashBoardStatus.setQueueTable(tableConfig.getTable(QUEUE_TABLE_ID, TableConfigHelper.getTableConfigFile()));
        List<ResourceGroupDisplay> groupDisplayList = new ArrayList<ResourceGroupDisplay>();
        List<ResourceUsageDisplay> resourceUsageList = new ArrayList<ResourceUsageDisplay>();
    	for (ResourceGroup group : groupList) {
    		ResourceGroupDisplay rgDisplay = createResourceUsageDisplay(group);
    		groupDisplayList.add(rgDisplay);
    		// Usage rows from all groups are flattened into one list so they can be sorted
    		// together across groups.
    		resourceUsageList.addAll(rgDisplay.getResourceUsageList());
    	}
    	dashBoardStatus.setResourceGroupDisplayList(groupDisplayList);
    	
        ResourceUsageForm usageForm = new ResourceUsageForm();
        
        ResourceUsageDisplayComparator comparator = new ResourceUsageDisplayComparator();
        String sortKey = dashBoardStatus.getSortingColumnName();
        // A blank or missing sort column falls back to the usage table's configured default
        // column.
        if (sortKey == null || sortKey.trim().length() == 0) {
        	sortKey = usageForm.getTable().getDefaultSortingColumn();
        }
        SortingOrder sortType = getSortingOrder(dashBoardStatus.getSortingOrder());
        // getSortingOrder returns null for a missing or unrecognised order name, so the table's
        // default order is used instead.
        if (sortType == null) {
        	sortType = getSortingOrder(usageForm.getTable().getDefaultSortingOrder());
        }
        comparator.setSortKey(sortKey);
        comparator.setSortType(sortType);
        Collections.sort(resourceUsageList, comparator); 
        
        // Total records equals the full, unpaged number of usage rows.
        usageForm.setTotalRecords(resourceUsageList.size());
        usageForm.setSortingColumnName(sortKey);
        usageForm.setSortingOrder(sortType.toString());
        usageForm.setResourceUsageDisplayList(resourceUsageList);
        dashBoardStatus.setResourceUsageForm(usageForm);
        // The same usage form is exposed under this request attribute in addition to being set on
        // the dashboard form.
        request.setAttribute( "Search_Criteria", usageForm );
        
      	// Elapsed wall-clock time for the whole action, logged at debug level.
      	time = System.currentTimeMillis() - time;
      	logger.debug("The time to perform dashboard action: " + time + " ms.");
       	return mapping.findForward(strForward);
    }
    
    /**
     * Copies process counts from a statistics search into the form and, when a cut-off exists, the
     * formatted cut-off text.
     */
    private void createProcessStatisticsDisplay(HttpServletRequest request,
			DashBoardForm dashBoardStatus) {
    	
    	Date dashboardCutoffDate = getCutOffDate();
		IProcessMonitor statistics = getStatistics( request, dashboardCutoffDate );

		dashBoardStatus.setCancelled(statistics.getCancelled());
		dashBoardStatus.setStopped(statistics.getCompleted());
		dashBoardStatus.setError(statistics.getFailed());
		dashBoardStatus.setPaused(statistics.getPaused());
		dashBoardStatus.setQueued(statistics.getQueued());
		dashBoardStatus.setActive(statistics.getRunning());
		dashBoardStatus.setBranched(statistics.getBranched());
		// With no cut-off date the cut-off text is left unset and the statistics cover all
		// processes.
		if (dashboardCutoffDate != null) {
			dashBoardStatus.setCutOffDate(new SimpleDateFormat(DASHBOARD_CUT_OFF_DATE_FORMAT).format(dashboardCutoffDate));
		}
	}
    
    /**
     * Adds one TokenStatistics row per status in statuslist, with counts taken from a token search
     * for branched tokens.
     */
    private void createTokenStatisticsDisplay(HttpServletRequest request,
    		DashBoardForm form) {
    	// When no processes are branched, no token search runs and every row is added with count
    	// 0.
    	if (form.getBranched() == 0) {
        	for (ProcessStatus status : statuslist) {
        		form.addTokenStatistics(new TokenStatistics(status, 0));
        	}
        	return;
    	}
		ITokenSearchService service = (ITokenSearchService) ServiceRegistry.getDefault().lookup(ITokenSearchService.class);
		SearchCriteria criteria = new SearchCriteria();
		// Criteria pair a "child" value parameter with a status list holding only BRANCHED.
		criteria.addParameter(new ValueParameter("child", SearchType.STRING, true));
		ListParameter parameter = new ListParameter("status", SearchType.PROCESSSTATUS);
		parameter.addValue(ProcessStatus.BRANCHED);
		criteria.addParameter(parameter);
		Date cutOffDate = getCutOffDate();
		if (cutOffDate != null) {
			// The cut-off is formatted to day precision only, so the time of day is dropped from
			// the range start.
			String date = new SimpleDateFormat("yyyy-MM-dd").format(cutOffDate);
			criteria.addParameter(new RangeParameter("start", SearchType.DATE, date));
		}
		IProcessMonitor statistics = service.statistics(criteria);
		for (ProcessStatus status : statuslist) {
			int count = 0;
			// Each status maps to its counter on the returned monitor; any status without a case
			// keeps count 0.
			switch (status) {
			case ACTIVE: count = statistics.getRunning(); break;
			case BRANCHED: count = statistics.getBranched(); break;
			case CANCELLED: count = statistics.getCancelled(); break;
			case COMPLETED: count = statistics.getCompleted(); break;
			case ERROR: count = statistics.getFailed(); break;
			case PAUSED: count = statistics.getPaused(); break;
			case QUEUED: count = statistics.getQueued(); break;
			default:
				break;
			}
			form.addTokenStatistics(new TokenStatistics(status, count));
		}
	}

	/**
     * Returns the weakest status available in the given list. A status is weaker than another
     * if its ordinal is higher.
     * 
     * @param statusList The list of statuses from which to get the weakest status.
     * @return The weakest status in the given list; if there are two statuses that are equally weak, the first one will be 
     * returned. OK if all items are <code>null</code>; <code>null</code> if the given list is <code>null</code> or empty.
     */
    @SuppressWarnings("null")
	private ComponentHealthStatus getWeakestStatus(ComponentHealthStatus...statusList) {
    	if (statusList == null || statusList.length == 0) {
    		return null;
    	}
    	ComponentHealthStatus weakestStatus = ComponentHealthStatus.OK;
    	for (ComponentHealthStatus status : statusList) {
    		if (status != null) {
    			int weakestOrdinalValue = weakestStatus.ordinal();
    			int statusOrdinalValue = status.ordinal();
    			if (statusOrdinalValue > weakestOrdinalValue) {
    				weakestStatus = status;
    			}
    		}
    	}
    	return weakestStatus;
    }
    
    /**
     * Creates the resource usage display.
     * 
     * @param group The resource group to display.
     * 
     */
    private ResourceGroupDisplay createResourceUsageDisplay(ResourceGroup group) {
    	// Builds one group's display: its queued work orders and the resources currently in use by
    	// running tokens for this group.
    	IProgressTrackingStrategy progressTracker = (IProgressTrackingStrategy) ServiceRegistry.getDefault().lookup(IProgressTrackingStrategy.class);
    	IPersistenceService service = (IPersistenceService) ServiceRegistry.getDefault().lookup(IPersistenceService.class);
        ResourceGroupDisplay rgDisplay = new ResourceGroupDisplay(group);
        List<QueuedWorkOrderDisplay> queuedItems = new ArrayList<QueuedWorkOrderDisplay>();
        List<ResourceUsageDisplay> usageList = new ArrayList<ResourceUsageDisplay>();
        int queueSize = 0;
        
        // Build queued items list
        for (ResourceGroupQueueItem queueItem : group.getQueue()) {
        	// Each queue item is resolved to its token by loading the parent process and then
        	// finding the token by id.
        	WorkflowProcess process = service.get(queueItem.getResourceConsumerKey().getParentId());
        	CustomToken token = process.findToken(queueItem.getResourceConsumerKey().getId());
        	// Only tokens still QUEUED are counted; for example, 8 such items give queue size "8"
        	// but only the first 5 are listed.
        	if (token.getStatus() == ProcessStatus.QUEUED) {
        		queueSize++;
        		if (queuedItems.size() < MAX_RESOURCE_QUEUE_LIST_SIZE) {
        			queuedItems.add(new QueuedWorkOrderDisplay(queueItem, token));
        		}
        	}
        }
        rgDisplay.setQueueSize(Integer.toString(queueSize));
		rgDisplay.setQueuedItemList(queuedItems);

		// Build Resource usage (resources used by the processes in the group) list
		for (Resource resource : group.getResources()) {
			for (ResourceUser user : resource.getUsers()) {
				// A resource can be in several groups, so only users that hold it on behalf of
				// this group are shown.
				if (user.getResourceGroupId() == group.getId()) {
					WorkflowProcess process = service.get(user.getResourceConsumerKey().getParentId());
					CustomToken token = process.findToken(user.getId());
					// Only BUSY or RUNNING tokens produce a usage row; the row carries the percent
					// complete from the progress tracking strategy.
					if (token.getStatus() == ProcessStatus.BUSY || token.getStatus() == ProcessStatus.RUNNING) {
						String percentComplete = progressTracker.calculatePercentComplete(token);
						ResourceUsageDisplay ruDisplay = new ResourceUsageDisplay(resource, token);
						ruDisplay.setProgressStatus(percentComplete);
						usageList.add(ruDisplay);
					}
				}
			}
		}
		rgDisplay.setResourceUsageList(usageList);
        
        return rgDisplay;
    }
    

	/**
	 * Computes cut off date for the workorders. Only those workorders occurred
	 * after the cut off date will be considered for dashboard statistics.
	 * 
	 * @return The cutOff date.
	 */
	private static Date getCutOffDate() {
		// Returns now minus the configured number of days, keeping the current time of day; for
		// example, a duration of 7 gives the same time seven days ago. Any failure, such as a
		// missing key or a non-numeric value, is logged at debug level and yields null, which
		// disables the date filter.
		Date cutOffDate = null;
		int cutOffDuration = 0;

		ResourceBundle bundle = CommonUtils.getApplicationUIResourceBundle();
		try {
			cutOffDuration = Integer.parseInt(bundle
					.getString(DASHBOARD_CUT_OFF_DURATION));
			GregorianCalendar gregCal = new GregorianCalendar();
			gregCal.setTime(new Date());
			gregCal.add(Calendar.DATE, -1 * cutOffDuration);
			cutOffDate = gregCal.getTime();
		} catch (Exception e) {
			logger.debug("Could not evaluate cut off date from duration "
					+ cutOffDuration);
		}
		return cutOffDate;
	}
    
	/**
	 * Maps a name to a SortingOrder constant; null, or a name that is not a constant, makes
	 * valueOf throw, and that becomes null.
	 */
	private SortingOrder getSortingOrder(String sortingOrder) {
		SortingOrder result = null;
		try {
			result = SortingOrder.valueOf(sortingOrder); 
		} catch(Exception ex) {
			result = null;
		}
		return result;
	}
	
	/**
	 * Returns the statistics for the work orders occurred after the given
	 * cutOff date (if cutOff date is not <code>null</code>).
	 * 
	 * @param request	The http servlet request.
	 * @param cutOffDate	The cutOff date. Only those work orders occurred after this date will be considered. If this is <code>null</code>,
	 * all work orders will be considered.
	 * @return Process monitor that contains statistics.
	 */
	private IProcessMonitor getStatistics(HttpServletRequest request, Date cutOffDate) {
		// Runs a process statistics search optionally bounded by the cut-off, plus every filter
		// from SearchFilters.
		IProcessSearchService service = (IProcessSearchService) ServiceRegistry.getDefault().lookup(IProcessSearchService.class);
		SearchCriteria criteria = new SearchCriteria();
		if(cutOffDate!=null) {
			String from = new SimpleDateFormat("yyyy-MM-dd").format(cutOffDate);
			// The range gets only a lower bound, the cut-off day, so processes that started on or
			// after it are included.
			RangeParameter rangeParam = new RangeParameter(
					"start", SearchType.DATE, false);
			rangeParam.setFrom(from);
			criteria.addParameter(rangeParam);
		}
		criteria.setSearchDistinct(false);
		// Global search filters are added after the date range, so the dashboard counts follow the
		// same filtering.
		for (SearchParameterBase parameter : SearchFilters.getFilters()) {
			criteria.addParameter(parameter);
		}
		return service.statistics(criteria);
	}
	
	/**
	 * Returns credentials for authenticated user (if any) from the http session object that 
	 * was passed in, null otherwise.
	 * 
	 * @param request The http servlet request.
	 * @return Credentials for authenticated user (if any) from the http session object that 
	 * was passed in, null otherwise.
	 */
	private Credentials getCredentials( HttpServletRequest request ) {
		// Reads the "credentials" session attribute; getSession() creates a session when none
		// exists, and the attribute is null if it was never set.
		return (Credentials)request.getSession().getAttribute( "credentials" );
	}
}
