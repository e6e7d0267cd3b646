/*
 * Fills a DashBoardForm with everything the dashboard page shows and forwards to "ToDashBoard".
 * getDashBoard collects the current user's task counts, process statistics since a configured
 * cut-off date, a fixed set of token statistics, SAN drives, resource manager health and per-group
 * queue and usage displays. The usage entries of all groups are then merged into one list and
 * sorted by the form's sort column and order, falling back to the defaults of the
 * ResourceUsageForm table. Every service is looked up from the default ServiceRegistry on each
 * call; the class keeps no state beyond its static constants.
 */
package com.sysavio.workflow.web.actions;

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
import com.sysavio.workflow.web.table.TableConfig;
import com.sysavio.workflow.web.util.CommonUtils;
import com.sysavio.workflow.web.util.PrincipalFinder;
import com.sysavio.workflow.web.util.SearchFilters;
import com.sysavio.workflow.web.util.TableConfigHelper;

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
 * Builds the dashboard view.
 */
public class DashBoardAction extends BaseDispatchAction
{
    private final static Logger          logger                   = Logger.getLogger(DashBoardAction.class);
    /**
     * Key in the application UI resource bundle whose value is the cut-off in whole days, parsed
     * by getCutOffDate.
     */
    private static final String          DASHBOARD_CUT_OFF_DURATION = "dashboard.CutOffDuration";
    private static final String          QUEUE_TABLE_ID           = "DashboardQueueTable";

	/**
	 * Pattern for the cut-off text shown on the form: full month name, two-digit day, four-digit
	 * year.
	 */
	private static final String DASHBOARD_CUT_OFF_DATE_FORMAT = "MMMM dd yyyy";
	/**
	 * Limits how many queued items are listed per resource group; the group's queue size still
	 * counts every queued token.
	 */
	private static final int MAX_RESOURCE_QUEUE_LIST_SIZE = 5;
	/**
	 * Only users whose credentials include this section get a queued task count.
	 */
	private static final String ASSIGN_TASK_SECTION = "Assign Task";

    /**
     * Statuses for which token statistics are added to the form, in this order.
     */
    private static final ProcessStatus[] statuslist = {ProcessStatus.ACTIVE, ProcessStatus.COMPLETED, ProcessStatus.ERROR, ProcessStatus.CANCELLED, ProcessStatus.QUEUED, ProcessStatus.PAUSED};
    // ----------------------------------- public methods ------------------------------------------------------------

    public ActionForward getDashBoard(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
    	long time = System.currentTimeMillis();
        String strForward = "ToDashBoard";

        // The mapping must configure a DashBoardForm for this action, or the cast fails.
        DashBoardForm dashBoardStatus = (DashBoardForm) form;
        
        int taskCount = 0;
        int queuedTaskCount = 0;

        // obtain the current user the current application (if logged in).
        String userName = PrincipalFinder.current(request).getName();
        logger.debug("The User Name from the User Principal in the Request!! : " +userName) ;
        // With a blank or null user name both counts stay 0.
        if (userName != null && userName.trim().length() > 0)
        {
            // get the current user's resource by user id
            ResourceManagement rm = ServiceRegistry.getDefault().lookup(ResourceManagement.class);
            Resource resource = rm.getResourceByUser(userName);
            if (resource != null)
            {
                // extract the current user's task count
                taskCount = resource.getUserCount();
            }            

            // The session must hold a Credentials object under "credentials" at this point.
            Credentials credentials = getCredentials(request) ;
            if (credentials.getSections().contains(ASSIGN_TASK_SECTION)) {
            	List<ResourceGroup> groups = rm.getExternallyAcquiredResourceGroupsByUser(userName);
            	for (ResourceGroup group : groups) {
            		// Adds raw queue lengths whatever the token status, unlike
            		// createResourceUsageDisplay, which counts only QUEUED tokens; groups with
            		// queues of 2 and 3 give 5.
            		queuedTaskCount += group.getQueue().size();
            	}
            }            
        }
        dashBoardStatus.setUserTaskCount(taskCount);
        dashBoardStatus.setQueuedUserTaskCount(queuedTaskCount);
        
        logger.debug("Creating work order display section");
        // The statistics are limited by the cut-off date and by the search filters carried in the
        // request.
        createProcessStatisticsDisplay(request, dashBoardStatus);
        createTokenStatisticsDisplay(request, dashBoardStatus);

        // SAN DRIVE STATUS SECTION

        logger.debug("Creating drive status display");
        // retrieve SAN drives from db and insert into display object
        SANManagement sanManager = ServiceRegistry.getDefault().lookup(SANManagement.class);
        // If no SAN service is registered, the form's SAN drive list is left as it was.
        if (sanManager != null)
        {
            List<SANDrive> driveList = sanManager.getAllSANDrives();
            List<SANDriveDisplay> displayDriveList = new ArrayList<SANDriveDisplay>();
            // A null drive list still yields an empty display list on the form.
            if (driveList != null)
            {
                for (SANDrive drive : driveList)
                {
                    displayDriveList.add(new SANDriveDisplay(drive));
                }
            }
            dashBoardStatus.setSANDrives(displayDriveList);
        }

        logger.debug("Getting health status of system components");
        // RESOURCE MANAGER COMPONENT HEALTH
        ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(ResourceManagement.class);
        ComponentHealthStatus rmStatus = resourceManager.getHealthStatus();
        dashBoardStatus.setResourceManagerHealthStatus(new HealthStatusDisplay(rmStatus));
        

        logger.debug("Creating resource group display");
        // RESOURCE GROUP and RESOURCE USAGE SECTION
        List<ResourceGroup> groupList = resourceManager.getVisibleResourceGroups();
        dashBoardStatus.setConfiguredResourceGroupCount(groupList.size()) ;

        TableConfig           tableConfig       = TableConfig.getInstance();
        dashBoardStatus.setQueueTable(tableConfig.getTable(QUEUE_TABLE_ID, TableConfigHelper.getTableConfigFile()));
        
        List<ResourceGroupDisplay> groupDisplayList = new ArrayList<ResourceGroupDisplay>();
        List<ResourceUsageDisplay> resourceUsageList = new ArrayList<ResourceUsageDisplay>();

        // Each group gets its own display, and its usage entries are also copied into one flat
        // list that feeds the sorted usage table.
        for (ResourceGroup group : groupList)
        {
            ResourceGroupDisplay rgDisplay = createResourceUsageDisplay(group);
            groupDisplayList.add(rgDisplay);
            resourceUsageList.addAll(rgDisplay.getResourceUsageList());
        }
        dashBoardStatus.setResourceGroupDisplayList(groupDisplayList);
        
        ResourceUsageForm usageForm = new ResourceUsageForm();
        ResourceUsageDisplayComparator comparator = new ResourceUsageDisplayComparator();
        String sortKey = dashBoardStatus.getSortingColumnName();
        // A blank or missing column on the form falls back to the usage table's default sorting
        // column.
        if (sortKey == null || sortKey.trim().length() == 0) {
            sortKey = usageForm.getTable().getDefaultSortingColumn();
        }
        SortingOrder sortType = getSortingOrder(dashBoardStatus.getSortingOrder());
        // An empty or unknown order name becomes null in getSortingOrder; the table's default
        // order must then be a valid SortingOrder name, since sortType is dereferenced below.
        if (sortType == null) {
           	sortType = getSortingOrder(usageForm.getTable().getDefaultSortingOrder());
        }
        comparator.setSortKey(sortKey);
        comparator.setSortType(sortType);
        // Sorting happens before the list is stored, so the page shows it in this order.
        Collections.sort(resourceUsageList, comparator);
        
        usageForm.setTotalRecords(resourceUsageList.size()) ;
        usageForm.setSortingColumnName(sortKey) ;
        usageForm.setSortingOrder(sortType.toString()) ;
        usageForm.setResourceUsageDisplayList(resourceUsageList);
        dashBoardStatus.setResourceUsageForm(usageForm);
        // The same usage form is also exposed to the page under the request attribute
        // "Search_Criteria".
        request.setAttribute("Search_Criteria", usageForm);
        
        time = System.currentTimeMillis()-time;
        logger.debug("The time to perform dashboard action: " + time + " ms.");
        return mapping.findForward(strForward);
    }

    /**
     * Copies the monitor's counts into the form; note the mapping: completed goes to stopped,
     * failed to error and running to active.
     */
    private void createProcessStatisticsDisplay(HttpServletRequest request, DashBoardForm dashBoardStatus) {
        Date dashboardCutoffDate = getCutOffDate() ;
        IProcessMonitor statistics = getStatistics(request, dashboardCutoffDate);
        dashBoardStatus.setCancelled(statistics.getCancelled());
        dashBoardStatus.setStopped(statistics.getCompleted());
        dashBoardStatus.setError(statistics.getFailed());
        dashBoardStatus.setPaused(statistics.getPaused());
        dashBoardStatus.setQueued(statistics.getQueued());
        dashBoardStatus.setActive(statistics.getRunning());
        dashBoardStatus.setBranched(statistics.getBranched());
        // Without a cut-off date the counts cover all processes and no cut-off text is set.
        if(dashboardCutoffDate != null) {
        	dashBoardStatus.setCutOffDate(new SimpleDateFormat(DASHBOARD_CUT_OFF_DATE_FORMAT).format(
        			dashboardCutoffDate));
        }
    }

    private void createTokenStatisticsDisplay(HttpServletRequest request, DashBoardForm form) {
    	for (ProcessStatus status : statuslist) {
    		// Every status is added with a count of 0.
    		TokenStatistics tsd = new TokenStatistics(status, 0);
    		form.addTokenStatistics(tsd);
    	}
    }

    /**
     * Returns the argument with the highest ordinal, starting from OK, so any status declared
     * after OK replaces it. Null or empty input returns null; null entries are skipped, so only
     * nulls return OK.
     */
    private ComponentHealthStatus getWeakestStatus(ComponentHealthStatus ... statusList)
    {
        // handle invalid parameters
        if (statusList == null || statusList.length == 0)
        {
            return null;
        }

        ComponentHealthStatus weakestStatus = ComponentHealthStatus.OK;
        for (ComponentHealthStatus status : statusList)
        {
            if (status != null)
            {
                int weakestOrdinalValue = weakestStatus.ordinal();
                int statusOrdinalValue = status.ordinal();
                if (statusOrdinalValue > weakestOrdinalValue)
                {
                    weakestStatus = status;
                }
            }
        }
        return weakestStatus;
    }

    /**
     * Builds one group's display in two passes: the queue, counting QUEUED tokens, and the
     * resources' users, whose BUSY or RUNNING tokens become usage rows. Each queue item and each
     * matching user loads its process through the persistence service.
     */
    private ResourceGroupDisplay createResourceUsageDisplay(ResourceGroup group) {
        IProgressTrackingStrategy progressTracker = ServiceRegistry.getDefault().lookup(IProgressTrackingStrategy.class);
        IPersistenceService service = ServiceRegistry.getDefault().lookup(IPersistenceService.class);
        ResourceGroupDisplay rgDisplay = new ResourceGroupDisplay(group);
        List<QueuedWorkOrderDisplay> queuedItems =  new ArrayList<QueuedWorkOrderDisplay>();
        List<ResourceUsageDisplay> usageList = new ArrayList<ResourceUsageDisplay>();
        int queueSize = 0;
        for (ResourceGroupQueueItem queueItem : group.getQueue()) {
        	// The consumer key's parent id names the process and its id names the token within it.
        	WorkflowProcess process = service.get(queueItem.getResourceConsumerKey().getParentId());      
        	CustomToken token = process.findToken(queueItem.getResourceConsumerKey().getId());
        	if (token.getStatus() == ProcessStatus.QUEUED) {
        		queueSize++;
        		// With 7 queued tokens the size is 7 but only the first 5 in queue order are
        		// listed.
        		if (queuedItems.size() < MAX_RESOURCE_QUEUE_LIST_SIZE) {
        			queuedItems.add(new QueuedWorkOrderDisplay(queueItem, token));
        		}
        	}
        }
        
        // The queue size is stored as text.
        rgDisplay.setQueueSize(Integer.toString(queueSize));
        rgDisplay.setQueuedItemList(queuedItems);
        for (Resource resource : group.getResources()) {
        	for (ResourceUser user : resource.getUsers()) {
        		// A resource can hold users from several groups; only those acquired through this
        		// group are shown here.
        		if (user.getResourceGroupId() == group.getId()) {
        			WorkflowProcess process = service.get(user.getResourceConsumerKey().getParentId());
        			// Here the token is found by the user's own id, not by the consumer key's id
        			// as in the queue pass.
        			CustomToken token = process.findToken(user.getId());
        			if (token.getStatus() == ProcessStatus.BUSY || token.getStatus() == ProcessStatus.RUNNING) {
        				// The progress value comes from the registered IProgressTrackingStrategy
        				// and is stored on the row as given.
        				String percentComplete = progressTracker.calculatePercentComplete(token) ;  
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
     * Returns now minus the configured number of days, keeping the time of day; 7 gives the same
     * moment one week ago. A missing or non-numeric value is logged at debug level and gives null.
     */
    private static Date getCutOffDate()
    {
    	Date cutOffDate = null;
   		int cutOffDuration = 0;
        ResourceBundle bundle = CommonUtils.getApplicationUIResourceBundle();
        try  {
        	cutOffDuration = Integer.parseInt(bundle.getString(DASHBOARD_CUT_OFF_DURATION));
        	GregorianCalendar gregCal = new GregorianCalendar();
        	gregCal.setTime(new Date());
        	// A negative configured value moves the date into the future.
        	gregCal.add(GregorianCalendar.DAY_OF_MONTH, -1 * cutOffDuration);
        	cutOffDate = gregCal.getTime();
        } catch (Exception e) {
            logger.debug("Could not evaluate cut off date from duration " + cutOffDuration);
        }
       return cutOffDate;    	
    }

    /**
     * valueOf needs the exact constant name; null or an unknown name yields null instead of an
     * exception.
     */
    private SortingOrder getSortingOrder(String sortingOrder) {
    	SortingOrder result;
    	try {
    		result = SortingOrder.valueOf(sortingOrder);
    	} catch (Exception ex) {
    		result = null;
    	}
    	return result;
    }

    /**
     * Builds criteria with an optional lower bound on "start" and all request filters, then asks
     * the search service for the counts.
     */
    private  IProcessMonitor  getStatistics(HttpServletRequest request, Date date) {
        IProcessSearchService service = ServiceRegistry.getDefault().lookup(IProcessSearchService.class);
        SearchCriteria criteria = new SearchCriteria();
        if(date != null) {
        	 // Only the day part of the cut-off is used, so the bound falls on that date's start.
        	 String from = new SimpleDateFormat("yyyy-MM-dd").format(date);
        	 RangeParameter rangeParam = new RangeParameter("start", SearchType.DATE, false);
        	 rangeParam.setFrom(from);
        	 criteria.addParameter(rangeParam);
        }
        criteria.setSearchDistinct(false);

        for (SearchParameterBase parameter : SearchFilters.getFilters(request)) {
        	criteria.addParameter(parameter);
        }
        return service.statistics(criteria);
    }

    private Credentials getCredentials(HttpServletRequest request) {
    	// Returns null when the session has no such attribute.
    	return (Credentials) request.getSession().getAttribute("credentials");		
	}
}
