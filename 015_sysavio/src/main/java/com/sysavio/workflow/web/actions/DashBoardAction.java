/*
 * Builds the dashboard page model in a single dispatch method, getDashBoard, which fills a
 * DashBoardForm with the user's own and queued task counts, work-order statistics since a
 * configurable cut-off date, zero-valued token statistics, SAN drive entries, resource-manager
 * health and a per-resource-group view of queued and in-progress work. Every service is looked up
 * through the default ServiceRegistry on each request, and nothing is kept between requests. The
 * in-progress entries of all groups are merged into one list, sorted by the form's column and
 * order or by the usage table's defaults, and handed to the page through a ResourceUsageForm.
 */
package com.sysavio.workflow.web.actions;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.auth.Credentials;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.health.ComponentHealthStatus;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.monitor.IProcessMonitor;
import com.sysavio.workflow.driver.search.RangeParameter;
import com.sysavio.workflow.driver.search.SearchParameterBase;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.driver.service.IProgressTrackingStrategy;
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
import com.sysavio.workflow.web.util.CommonUtils;
import com.sysavio.workflow.web.util.PrincipalFinder;
import com.sysavio.workflow.web.util.SearchFilters;
import com.sysavio.workflow.web.util.TableConfigLoader;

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

public class DashBoardAction extends BaseDispatchAction {
    /**
     * Logger
     */
    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(DashBoardAction.class));
    
    /**
     * Key in the application UI resource bundle whose value is the cut-off as a whole number of
     * days; getCutOffDate reads it on every request.
     */
    private static final String DASHBOARD_CUT_OFF_DURATION = "dashboard.CutOffDuration";
    private final static String QUEUE_TABLE_ID = "DashboardQueueTable";
    private final static String DASHBOARD_CUT_OFF_DATE_FORMAT = "MMMM dd yyyy";
    /**
     * Caps how many queued items each group lists; the group's reported queue size still counts
     * every queued token.
     */
    private static final int MAX_RESOURCE_QUEUE_LIST_SIZE = 5; 
    private static final String ASSIGN_TASK_SECTION = "Assign Task";

    /**
     * Statuses that get a token-statistics entry, added to the form in this order, each with a
     * count of zero.
     */
    private static final ProcessStatus[] statuslist = {ProcessStatus.ACTIVE,
        ProcessStatus.COMPLETED, ProcessStatus.ERROR, ProcessStatus.CANCELLED, ProcessStatus.QUEUED, ProcessStatus.PAUSED};

    public ActionForward getDashBoard(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        long time = System.currentTimeMillis();
        String strForward = "ToDashBoard";
        final DashBoardForm dashBoardStatus = (DashBoardForm) form;

        int taskCount = 0;
        int queuedTaskCount = 0;

        // The name comes from the request's current principal and drives both task counts below.
        String userName = PrincipalFinder.current(request).getName();
        logger.debug("The User Name from the User Principal in the Request!! : " + userName);
        // A null or blank name skips both lookups, so the form shows zero for the own-task and
        // queued-task counts.
        if (null != userName && userName.trim().length() > 0) {
            ResourceManagement rm = (ResourceManagement) ServiceRegistry
            .getDefault().lookup(ResourceManagement.class);
            Resource resource = rm.getResourceByUser(userName);
            if (resource != null) {
                // A user with no matching resource also keeps an own-task count of 0.
                taskCount = resource.getUserCount();
            }   
        
            Credentials credentials = getCredentials(request);
            // Queued tasks are counted only when the session credentials include the "Assign Task"
            // section. The sum takes every item in each externally acquired group's queue,
            // whatever its token status, unlike the group display below, which counts only QUEUED
            // tokens.
            if (credentials.getSections().contains(ASSIGN_TASK_SECTION)){
                List<ResourceGroup> groups = rm.getExternallyAcquiredResourceGroupsByUser(userName);
                for (ResourceGroup group : groups) {
                    queuedTaskCount += group.getQueue().size();
                }
            }
        }
        dashBoardStatus.setUserTaskCount(taskCount);
        dashBoardStatus.setQueuedUserTaskCount(queuedTaskCount);
        
        logger.debug("Creating work order display section");
        createProcessStatisticsDisplay(request,dashBoardStatus);
        createTokenStatisticsDisplay(dashBoardStatus);
        logger.debug("Creating drive status display");
        SANManagement sanManager = (SANManagement) ServiceRegistry.getDefault().lookup(SANManagement.class);
        // Without a registered SAN manager the drive list is never set on the form; a null list
        // from the manager gives an empty display list instead.
        if (sanManager!=null){
            List<SANDrive> driveList = sanManager.getAllSANDrives();
            List<SANDriveDisplay> displayDriveList=new ArrayList<SANDriveDisplay>();
            if (driveList!=null){
                for (SANDrive drive:driveList){
                    displayDriveList.add(new SANDriveDisplay(drive));
                }
            }
            dashBoardStatus.setSANDrives(displayDriveList);
        }
        
        logger.debug("Getting health status of system components");
        ResourceManagement resourceManager = (ResourceManagement) ServiceRegistry.getDefault().lookup(ResourceManagement.class);
        ComponentHealthStatus rmStatus = resourceManager.getHealthStatus(); 

        dashBoardStatus.setResourceManagerHealthStatus(new HealthStatusDisplay(rmStatus));
                
        logger.debug("Creating resource group display");
        List<ResourceGroup> groupList = resourceManager.getVisibleResourceGroups();
        dashBoardStatus.setConfiguredResourceGroupCount(groupList.size());
        
        dashBoardStatus.setQueueTable( TableConfigLoader.getConfigTable(QUEUE_TABLE_ID) );

        List<ResourceGroupDisplay> groupDisplayList = new ArrayList<ResourceGroupDisplay>();
        List<ResourceUsageDisplay> resourceUsageList = new ArrayList<ResourceUsageDisplay>();

        // Each group display carries its own in-progress entries; they are also gathered into one
        // flat list so the usage table can sort across all groups.
        for (ResourceGroup group : groupList) {
            ResourceGroupDisplay rgDisplay = createResourceUsageDisplay(group);                
            groupDisplayList.add(rgDisplay);
            resourceUsageList.addAll(rgDisplay.getResourceUsageList());
        }            
        
        dashBoardStatus.setResourceGroupDisplayList(groupDisplayList);
        
        ResourceUsageForm usageForm = new ResourceUsageForm();
        
        ResourceUsageDisplayComparator comparator = new ResourceUsageDisplayComparator();        
        String sortKey = dashBoardStatus.getSortingColumnName();
        // A null or blank column name from the form falls back to the usage table's default
        // sorting column.
        if (sortKey == null || sortKey.trim().length() == 0) {
            sortKey = usageForm.getTable().getDefaultSortingColumn();
        }
        // getSortingOrder yields null for a missing or unrecognised order string, and that null
        // triggers the fallback to the table's default order.
        SortingOrder sortType = getSortingOrder(dashBoardStatus.getSortingOrder());
        if (sortType == null) {
            sortType = getSortingOrder(usageForm.getTable().getDefaultSortingOrder());
        }
        comparator.setSortKey(sortKey);
        comparator.setSortType(sortType);
        
        Collections.sort(resourceUsageList, comparator);
        
        usageForm.setTotalRecords(resourceUsageList.size());
        // The resolved key and order are written back so the page shows the sort that was actually
        // applied.
        usageForm.setSortingColumnName(sortKey);
        usageForm.setSortingOrder(sortType.toString());
        
        usageForm.setResourceUsageDisplayList(resourceUsageList);
        
        dashBoardStatus.setResourceUsageForm( usageForm );
        
        // The same usage form is also placed on the request under "Search_Criteria", besides being
        // set on the dashboard form.
        request.setAttribute("Search_Criteria", usageForm);
        
        time = System.currentTimeMillis() - time;
        logger.debug("The time to perform dashboard action: " + time +" ms.");
        
        return mapping.findForward(strForward);
    }
    
    private void createProcessStatisticsDisplay(HttpServletRequest request,DashBoardForm dashBoardStatus) {
        // A null cut-off date, from a missing or bad setting, leaves the statistics unfiltered by
        // date and sets no cut-off text on the form.
        Date dashboardCutoffDate = getCutOffDate();
        IProcessMonitor statistics = getStatistics(request,dashboardCutoffDate);
        dashBoardStatus.setCancelled(statistics.getCancelled());
        dashBoardStatus.setStopped(statistics.getCompleted());
        dashBoardStatus.setError(statistics.getFailed());
        dashBoardStatus.setPaused(statistics.getPaused());
        dashBoardStatus.setQueued(statistics.getQueued());
        dashBoardStatus.setActive(statistics.getRunning());
        dashBoardStatus.setBranched(statistics.getBranched());
        
        if (dashboardCutoffDate != null) {
            // Rendered as the full month name, a two-digit day and a four-digit year.
            String cutOffDate = new SimpleDateFormat(DASHBOARD_CUT_OFF_DATE_FORMAT).format(dashboardCutoffDate);
             dashBoardStatus.setCutOffDate(cutOffDate);
        }
    }
    
    // Adds zero-count token statistics for each listed status
    private void createTokenStatisticsDisplay(DashBoardForm form) {
        for(ProcessStatus status: statuslist){
            form.addTokenStatistics(new TokenStatistics(status,0));
        }

    }

    /**
     * Returns the status with the highest ordinal among the non-null arguments, starting from OK,
     * so a constant declared later counts as weaker. A null or empty array returns null, while an
     * array holding only nulls returns OK.
     */
    private ComponentHealthStatus getWeakestStatus(ComponentHealthStatus... statusList){
        if(statusList == null || statusList.length == 0){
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

    

    private ResourceGroupDisplay createResourceUsageDisplay(ResourceGroup group) {
    	IProgressTrackingStrategy progressTracker;
        IPersistenceService service;
        
        progressTracker = (IProgressTrackingStrategy) ServiceRegistry.getDefault().lookup(IProgressTrackingStrategy.class);
        service = (IPersistenceService) ServiceRegistry.getDefault().lookup(IPersistenceService.class);     
        
        ResourceGroupDisplay rgDisplay = new ResourceGroupDisplay(group);
        List<QueuedWorkOrderDisplay> queuedItems = new ArrayList<QueuedWorkOrderDisplay>();
        List<ResourceUsageDisplay> usageList = new ArrayList<ResourceUsageDisplay>();
        
        // Get the Queued Items
        int queueSize = 0;
        // Each queue item's process is loaded by the consumer key's parent id, and its token by
        // the key's own id. Only tokens still in QUEUED count, so with 8 queued items the size
        // reads "8" while only the first 5, in queue order, are listed.
        for (ResourceGroupQueueItem queueItem : group.getQueue()) {
            WorkflowProcess process = service.get(queueItem.getResourceConsumerKey().getParentId());
                                
            CustomToken token = process.findToken(queueItem.getResourceConsumerKey().getId());
            
            if(token.getStatus() == ProcessStatus.QUEUED) {
                queueSize++;
                
                if (queuedItems.size() < MAX_RESOURCE_QUEUE_LIST_SIZE) {
                    queuedItems.add(new QueuedWorkOrderDisplay(queueItem, token));
                }
            }
        }
        // The count is stored as a string on the display object.
        rgDisplay.setQueueSize(Integer.toString(queueSize));
        rgDisplay.setQueuedItemList(queuedItems);

        // Get the usage
        for (Resource resource : group.getResources()) {
            for (ResourceUser user : resource.getUsers()) {
                // Only users booked under this group count, so a resource shared by several groups
                // is shown under each group just for that group's own users.
                if (user.getResourceGroupId() == group.getId()) {
                    WorkflowProcess process = service.get(user.getResourceConsumerKey().getParentId());
                    CustomToken token = process.findToken(user.getId());
                    
                    // Only BUSY or RUNNING tokens become usage entries, each carrying the progress
                    // tracker's percent-complete string.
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
     * Get the cut off date for dashboard work order summary
     * @return The cut off Date
     */
    private static Date getCutOffDate() {
        Date cutOffDate = null;
        int cutOffDuration = 0;
        ResourceBundle bundle = CommonUtils.getApplicationUIResourceBundle();
        try {
            // With a setting of 7, the calendar moves back seven days from now and keeps the
            // current time of day. A missing key or a non-numeric value throws, is caught, and
            // leaves the result null.
            cutOffDuration = Integer.parseInt(bundle.getString(DASHBOARD_CUT_OFF_DURATION));
            GregorianCalendar gregCal = new GregorianCalendar();
            gregCal.setTime(new Date());
            gregCal.add(Calendar.DATE, -1 * cutOffDuration);

            cutOffDate = gregCal.getTime();

        } catch (Exception e) {
           // When parsing fails, cutOffDuration is still 0 here, so the log shows 0 rather than
           // the bad setting.
           logger.debug("Could not evaluate cut off date from duration " + cutOffDuration);
        }
        return cutOffDate;
    }

    /**
     * Convert the sortingOrder string into the enum value
     * @param sortingOrder A valid For String of the SortingOrder Enumeration
     * @return The SortingOrder enumeration specified by the sortingOrder string
     */
    private SortingOrder getSortingOrder(String sortingOrder) {
        SortingOrder result;
        try {
            // Enum.valueOf is case-sensitive and throws on null or on any unknown name; both cases
            // turn into a null result.
            result = SortingOrder.valueOf(sortingOrder);
        }
        catch (Exception ex) {
            result = null;
        }
        return result;
    }
    
    /**
     * Get the statistics using the IProcessSearchService
     * @param request HttpServletRequest
     * @param date from Clause 
     * @return IProcessMonitor
     */
    private IProcessMonitor getStatistics(HttpServletRequest request,Date date){
        IProcessSearchService service = (IProcessSearchService)ServiceRegistry.getDefault().lookup(IProcessSearchService.class);
        SearchCriteria criteria = new SearchCriteria();
        if(date != null){
            // Only the calendar day of the cut-off goes into the from bound of the startTime
            // range; the time of day is dropped.
            String from = new SimpleDateFormat("yyyy-MM-dd").format(date);
            RangeParameter rangeParam = new RangeParameter("startTime",SearchType.DATE,false);
            rangeParam.setFrom(from);
            criteria.addParameter(rangeParam);
        }
        criteria.setSearchDistinct(false);
        
        // Filters taken from the request are added after the date range, so the counts reflect
        // both.
        for(SearchParameterBase parameter:SearchFilters.getFilters(request)){
            criteria.addParameter(parameter);
        }
        return service.statistics(criteria);
    }
    
    /**
     * @param request HTTPServletRequest
     * @return Credentials for the current active role
     */
    private Credentials getCredentials(HttpServletRequest request) {
        // Read from the "credentials" session attribute, which holds the credentials of the
        // current active role.
        return (Credentials) request.getSession().getAttribute("credentials");
    }   

}
