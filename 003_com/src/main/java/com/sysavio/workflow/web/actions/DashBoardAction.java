/*
 * Struts dispatch action that fills a DashBoardForm for the dashboard page and forwards to
 * ToDashBoard. It gathers, in order, the signed-in user's task count, process counts per status,
 * token counts per status, SAN drive displays, health of the resource manager and the alert
 * system, and per-group queue and usage displays for visible resource groups. Process and token
 * counts are limited to a cut-off window when the UI resource bundle supplies a duration in days.
 * The usage rows of every group are merged into one list, sorted by the form's column and order
 * (or the table defaults), and handed to a ResourceUsageForm that is also put on the request as
 * Search_Criteria. All data comes from the singletons EngineDriver, ResourceManager, SANManager,
 * AlertSystemHealthManager and TableConfig.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.health.ComponentHealthStatus;
import com.sysavio.workflow.driver.EngineDriver;
import com.sysavio.workflow.driver.IEngineDriver;
import com.sysavio.workflow.driver.IProgressTrackingStrategy;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.RangeParameter;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.ValueParameter;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.driver.service.ITokenSearchService;
import com.sysavio.workflow.monitor.AlertSystemHealthManager;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.ResourceManager;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroupQueueItem;
import com.sysavio.workflow.resourcemanager.entities.ResourceUser;
import com.sysavio.workflow.sanmanager.SANManagement;
import com.sysavio.workflow.sanmanager.SANManager;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
 * Action for the Dashboard page
 * 
 * 
 */
public class DashBoardAction extends BaseDispatchAction {

    private static final Logger logger = Logger.getLogger(DashBoardAction.class);
    /**
     * Bundle key whose integer value is the number of days back from now used by getCutOffDate.
     */
    private static final String DASHBOARD_CUT_OFF_DURATION = "dashboard.CutOffDuration";
    private static final String QUEUE_TABLE_ID = "DashboardQueueTable";
    /**
     * Not read; createProcessStatisticsDisplay keeps its cut-off in a local of the same name.
     */
    private Date DASHBOARD_CUT_OFF_DATE;
    /**
     * Display pattern for the cut-off shown on the page: full month name, two-digit day,
     * four-digit year.
     */
    private static final String DASHBOARD_CUT_OFF_DATE_FORMAT = "MMMM dd yyyy";
    /**
     * Caps how many queued work orders are listed per group; the group's queue size still counts
     * every queued token.
     */
    private static final int MAX_RESOURCE_QUEUE_LIST_SIZE = 5;
    /**
     * Statuses reported in the token statistics, in this order; ACTIVE is widened to several token
     * states in createTokenStatisticsDisplay.
     */
    private static final ProcessStatus [] statuslist = {ProcessStatus.ACTIVE,ProcessStatus.COMPLETED,ProcessStatus.ERROR,ProcessStatus.CANCELLED,ProcessStatus.QUEUED,ProcessStatus.PAUSED};  

    public ActionForward getDashBoard(ActionMapping mapping, ActionForm form, HttpServletRequest request,
	    HttpServletResponse response) throws Exception {

	String strForward = "ToDashBoard";
	DashBoardForm dashBoardStatus = (DashBoardForm) form;

	IEngineDriver engineDriver = EngineDriver.getInstance();

	// Get work order for User
	int taskCount = 0;
		String userName = null;
		// Without a principal or with a blank name the task count stays 0, and so does a user with
		// no matching resource.
		if (request.getUserPrincipal() != null) {
			userName = request.getUserPrincipal().getName();
		}
		logger.debug("The User Name from the User Principal in the Request!! : " + userName);
		if ((userName != null && userName.trim().length() > 0)) {
	Resource resource = ResourceManager.getInstance().getResourceByUser(userName);
	if (resource != null) {
	    // Counts through the process search service keyed by the id of the resource bound to this
	    // user.
	    taskCount = engineDriver.getSearchService().count(Long.valueOf(resource.getId()));
	}
		}
	dashBoardStatus.setUserTaskCount(taskCount);

	logger.debug("Creating work order display section");
	createProcessStatisticsDisplay(dashBoardStatus);
	createTokenStatisticsDisplay(dashBoardStatus);			

	// Create System Drive Status
	
	logger.debug("Creating drive status display");
	SANManagement sanManager = SANManager.getInstance();
	List<SANDrive> driveList = sanManager.getAllSANDrives();
	List<SANDriveDisplay> displayDriveList = new ArrayList<SANDriveDisplay>();
	// A null drive list yields an empty display list rather than leaving the form's drives unset.
	if (driveList != null) {
	    for (SANDrive drive : driveList) {
		displayDriveList.add(new SANDriveDisplay(drive));
	    }
	}
	dashBoardStatus.setSANDrives(displayDriveList);

	// Get health status of system components

	logger.debug("Getting health status of system components");
	ResourceManagement resourceManager = ResourceManager.getInstance();
	ComponentHealthStatus rmStatus = resourceManager.getHealthStatus();
	dashBoardStatus.setResourceManagerHealthStatus(new HealthStatusDisplay(rmStatus));

	AlertSystemHealthManager alertManager = AlertSystemHealthManager.getInstance();
	ComponentHealthStatus systemHealthStatus = alertManager.getHealthStatus();
	dashBoardStatus.setSystemHealthStatus(new HealthStatusDisplay(systemHealthStatus));

	// Resource Usage

	logger.debug("Creating resource group display");
	// Only visible, non-null groups are counted and displayed.
	List<ResourceGroup> groupList = getVisibleResourceGroups();
	dashBoardStatus.setConfiguredResourceGroupCount(groupList.size());

	TableConfig tableConfig = TableConfig.getInstance();
	dashBoardStatus.setQueueTable(tableConfig.getTable(QUEUE_TABLE_ID));

	List<ResourceGroupDisplay> groupDisplayList = new ArrayList<ResourceGroupDisplay>();
	List<ResourceUsageDisplay> resourceUsageList = new ArrayList<ResourceUsageDisplay>();

	// Each group's usage rows are also collected into one combined list so they can be sorted
	// across groups.
	for (ResourceGroup group : groupList) {
	    // Create ResourceUsageDisplay
	    ResourceGroupDisplay rgDisplay = createResourceUsageDisplay(group);
	    groupDisplayList.add(rgDisplay);
	    resourceUsageList.addAll(rgDisplay.getResourceUsageList());
	}
	dashBoardStatus.setResourceGroupDisplayList(groupDisplayList);

	// Part for sorting Resource Usage List and initializing
	// ResourceUsage Form
	ResourceUsageForm usageForm = new ResourceUsageForm();
	ResourceUsageDisplayComparator comparator = new ResourceUsageDisplayComparator();
	// A missing or blank sort column falls back to the usage table's default column.
	String sortKey = dashBoardStatus.getSortingColumnName();
	if (sortKey == null || sortKey.trim().length() == 0) {
	    sortKey = usageForm.getTable().getDefaultSortingColumn();
	}
	// getSortingOrder yields null for a null or unrecognised name, which triggers the fallback to
	// the table's default order.
	SortingOrder sortType = getSortingOrder(dashBoardStatus.getSortingOrder());
	if (sortType == null) {
	    sortType = getSortingOrder(usageForm.getTable().getDefaultSortingOrder());
	}
	comparator.setSortKey(sortKey);
	comparator.setSortType(sortType);
	// Sorting happens before the list is stored, so the form and the request attribute see the
	// same ordering.
	Collections.sort(resourceUsageList, comparator);
	usageForm.setTotalRecords(resourceUsageList.size());
	usageForm.setSortingColumnName(sortKey);
	usageForm.setSortingOrder(sortType.toString());
	usageForm.setResourceUsageDisplayList(resourceUsageList);
	dashBoardStatus.setResourceUsageForm(usageForm);

	// Add ResourceUsage form to Request attributes
	request.setAttribute("Search_Criteria", usageForm);

	return mapping.findForward(strForward);
    }
	
    /**
     * Fills one count per status; with a cut-off the two-argument count is used and the formatted
     * cut-off is shown, otherwise counts are unbounded and the form's cut-off text is left unset.
     */
    private void createProcessStatisticsDisplay(DashBoardForm dashBoardStatus) {
	IProcessSearchService service = EngineDriver.getInstance().getSearchService();
	// This local shadows the field of the same name; the field is never assigned.
	Date DASHBOARD_CUT_OFF_DATE = getCutOffDate();
	if (DASHBOARD_CUT_OFF_DATE == null) {
	    dashBoardStatus.setCancelled(service.count(ProcessStatus.CANCELLED));
	    dashBoardStatus.setStopped(service.count(ProcessStatus.COMPLETED));
	    dashBoardStatus.setError(service.count(ProcessStatus.ERROR));
	    dashBoardStatus.setPaused(service.count(ProcessStatus.PAUSED));
	    dashBoardStatus.setQueued(service.count(ProcessStatus.QUEUED));
	    dashBoardStatus.setActive(service.count(ProcessStatus.ACTIVE));
	    dashBoardStatus.setBranched(service.count(ProcessStatus.BRANCHED));
	} else {
	    dashBoardStatus.setCutOffDate((new SimpleDateFormat(DASHBOARD_CUT_OFF_DATE_FORMAT))
		    .format(DASHBOARD_CUT_OFF_DATE));
	    dashBoardStatus.setCancelled(service.count(ProcessStatus.CANCELLED, DASHBOARD_CUT_OFF_DATE));
	    dashBoardStatus.setStopped(service.count(ProcessStatus.COMPLETED, DASHBOARD_CUT_OFF_DATE));
	    dashBoardStatus.setError(service.count(ProcessStatus.ERROR, DASHBOARD_CUT_OFF_DATE));
	    dashBoardStatus.setPaused(service.count(ProcessStatus.PAUSED, DASHBOARD_CUT_OFF_DATE));
	    dashBoardStatus.setQueued(service.count(ProcessStatus.QUEUED, DASHBOARD_CUT_OFF_DATE));
	    dashBoardStatus.setActive(service.count(ProcessStatus.ACTIVE, DASHBOARD_CUT_OFF_DATE));
	    dashBoardStatus.setBranched(service.count(ProcessStatus.BRANCHED, DASHBOARD_CUT_OFF_DATE));
	}
    }

	/**
	 * Builds one criteria set with child equal to TRUE, status BRANCHED and, when a cut-off
	 * exists, a start range from that date, then counts tokens once per entry in statuslist,
	 * adding one TokenStatistics each.
	 */
	private void createTokenStatisticsDisplay(DashBoardForm form) {
		ITokenSearchService service = EngineDriver.getInstance().getTokenSearchService();
		SearchCriteria criteria = new SearchCriteria();
		criteria.addParameter(new ValueParameter("child", SearchType.STRING, Boolean.TRUE));
		ListParameter parameter = new ListParameter("status", SearchType.PROCESSSTATUS);
		parameter.addValue(ProcessStatus.BRANCHED);
		criteria.addParameter(parameter);

		Date cutOffDate = getCutOffDate();
		if (cutOffDate != null) {
			// The search takes the cut-off as a yyyy-MM-dd string, unlike the longer display
			// format.
			String date = (new SimpleDateFormat("yyyy-MM-dd")).format(cutOffDate);
			criteria.addParameter(new RangeParameter("start", SearchType.DATE, date));
		}
		
		for (ProcessStatus status : statuslist) {
			// The previous iteration's tokenstatus parameter must go first; otherwise each count
			// would also carry the earlier statuses.
			criteria.removeParameter("tokenstatus");
			parameter = new ListParameter("tokenstatus", SearchType.PROCESSSTATUS);
			// ACTIVE is counted as the sum of tokens in CREATED, RUNNING or BUSY, because those
			// are the token states it stands for here.
			if (status == ProcessStatus.ACTIVE) {
				parameter.addValues(ProcessStatus.CREATED, ProcessStatus.RUNNING, ProcessStatus.BUSY);
			}
			else {
				parameter.addValue(status);
			}
			criteria.addParameter(parameter);
			form.addTokenStatistics(new TokenStatistics(status, service.count(criteria)));
		} 
			

	}

    /**
     * Evaluates the least healthy state from the set of passed component
     * statuses
     * 
     * @param statusList
     * @return The lowest ComponentHealthStatus found in the set or null
     */
    private ComponentHealthStatus getWeakestStatus(ComponentHealthStatus... statusList) {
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
     * Creates the ResourceGroupDisplay, with its queue and resource usage, for a group
     * 
     * @param group
     * @return ResourceGroupDisplay
     */
    private ResourceGroupDisplay createResourceUsageDisplay(ResourceGroup group) {
	// Builds the display for one group: a queue section and a list of resources currently doing
	// work for this group.
	ResourceUsageDisplay ruDisplay = null;

	EngineDriver engineDriver = EngineDriver.getInstance();

	IProgressTrackingStrategy progressTracker = engineDriver.getProgressTrackingStrategy();

	ResourceGroupDisplay rgDisplay = new ResourceGroupDisplay(group);
	List<QueuedWorkOrderDisplay> queuedItems = new ArrayList<QueuedWorkOrderDisplay>();
	List<ResourceUsageDisplay> usageList = new ArrayList<ResourceUsageDisplay>();

	int queueSize = 0;

	// Walks the group queue in order, counting only tokens still QUEUED and keeping the first five
	// of them; for example, eight queued tokens give size 8 with five listed.
	for (ResourceGroupQueueItem queueItem : group.getQueue().getQueuedItems()) {
	    long tokenId = queueItem.getTokenId();
	    CustomToken token = engineDriver.getToken(tokenId);
	    if (token.getStatus() == ProcessStatus.QUEUED) {
		queueSize++;
		if (queuedItems.size() < MAX_RESOURCE_QUEUE_LIST_SIZE) {
		    queuedItems.add(new QueuedWorkOrderDisplay(queueItem, token));
		}
	    }
	}
	rgDisplay.setQueueSize(Integer.toString(queueSize));
	rgDisplay.setQueuedItemList(queuedItems);

	// A resource user contributes a row only if it belongs to this group and its token, looked up
	// by the user's id, is BUSY or RUNNING, with its progress from the engine's tracking strategy.
	for (Resource resource : group.getResources()) {
	    for (ResourceUser user : resource.getUsers()) {
		if (user.getResourceGroupId() == group.getId()) {
		    CustomToken token = engineDriver.getToken(user.getId());
		    if (token.getStatus() == ProcessStatus.BUSY || token.getStatus() == ProcessStatus.RUNNING) {
			String percentComplete = progressTracker.calculatePercentComplete(token);
			ruDisplay = new ResourceUsageDisplay(resource, token);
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
     * Subtracts the configured number of days from the current moment, keeping the time of day;
     * for example, a duration of 7 gives exactly seven days before now. A missing key or a
     * non-numeric value is caught and returns null, which callers take as no cut-off.
     */
    private static Date getCutOffDate() {
	Date cutOffDate = null;
	int cutOffDuration = 0;
	ResourceBundle bundle = CommonUtils.getApplicationUIResourceBundle();
	try {
	    cutOffDuration = Integer.parseInt(bundle.getString(DASHBOARD_CUT_OFF_DURATION));

	    GregorianCalendar gregCal = new GregorianCalendar();
	    gregCal.setTime(new Date());
	    gregCal.add(GregorianCalendar.DATE, -1 * cutOffDuration);
	    cutOffDate = gregCal.getTime();
	} catch (Exception e) {
	    logger.debug("Could not evaluate cut off date from duration " + cutOffDuration);
	}
	return cutOffDate;
    }

    /**
     * Skips null entries and groups not marked visible; a null group list gives an empty result.
     */
    private List<ResourceGroup> getVisibleResourceGroups() {
	List<ResourceGroup> visibleResourceGroups = new ArrayList<ResourceGroup>();
	List<ResourceGroup> resGrpList = ResourceManager.getInstance().getAllResourceGroups();
	if (resGrpList != null) {
	    for (ResourceGroup resGrp : resGrpList) {
		if (resGrp != null) {
		    if (resGrp.isVisible()) {
			logger.debug("Visible Resource Group Name: " + resGrp.getName());
			visibleResourceGroups.add(resGrp);
		    }

		}
	    }
	}
	return visibleResourceGroups;
    }

    /**
     * Maps a name onto the SortingOrder enum; any failure, including a null name, returns null for
     * the caller to replace with a default.
     */
    private SortingOrder getSortingOrder(String sortingOrder) {
	SortingOrder result = null;
	try {
	    result = SortingOrder.valueOf(sortingOrder);
	} catch (Exception ex) {
	    result = null;
	}
	return result;
    }

}
