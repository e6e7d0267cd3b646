/*
 * Builds the dashboard page for a Struts dispatch request by filling a DashBoardForm with the
 * current user's task count, process and token status counts since a configured cut-off, storage
 * drive displays, two health statuses, and queue and usage displays for each visible resource
 * group. Process counts must be set before token counts, because createTokenStatisticsDisplay
 * reads the branched count back from the form to decide whether a token search is needed. Usage
 * entries from all groups are merged into one list, sorted by the requested or default column and
 * order, and wrapped in a ResourceUsageForm that is also put on the request. Services are looked
 * up from the default ServiceRegistry on every call, and only constants are held in fields, so
 * nothing is shared between requests.
 */
package com.sysavio.workflow.web.actions;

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
import com.sysavio.workflow.monitor.AlertSystemHealthManager;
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
 * Action responsible for accessing the process statistics and other health
 * related metrics and displaying them in the dashboard UI.
 */
public class DashBoardAction extends BaseDispatchAction {

    private static final Logger logger = Logger.getLogger(DashBoardAction.class);

    /**
     * Key in the application UI resource bundle whose value is the number of days to look back;
     * getCutOffDate parses it as an int.
     */
    private static final String DASHBOARD_CUT_OFF_DURATION = "dashboard.CutOffDuration";

    /**
     * Table id used to fetch the queue table layout from the table config file.
     */
    private static final String QUEUE_TABLE_ID = "DashboardQueueTable";

    /**
     * Display pattern for the cut-off label: full month name, two-digit day, four-digit year,
     * separated by spaces.
     */
    private static final String DASHBOARD_CUT_OFF_DATE_FORMAT = "MMMM dd yyyy";

    // This represents the length of the queue portion of the display, this is where we want to show how many work
    // orders are in the queue but do not show the work order data for every queued work order.
    private static final int MAX_RESOURCE_QUEUE_LIST_SIZE = 5;

    /**
     * Fixes both the set and the order of token statistics entries: six statuses, with BRANCHED
     * not among them.
     */
    private static final ProcessStatus[] statuslist = {ProcessStatus.ACTIVE, ProcessStatus.COMPLETED, ProcessStatus.ERROR, ProcessStatus.CANCELLED, ProcessStatus.QUEUED, ProcessStatus.PAUSED};

    /**
     * The method fetches the process status information to display on the
     * dashboard.
     * @param mapping the mapping
     * @param form query form
     * @param request the http request
     * @param response the http response
     * @return the resulting {@link ActionForward}
     * @throws Exception if dashboard fetch fails
     */
    public ActionForward getDashBoard(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        final String strForward = "ToDashBoard";

        // The cast assumes the mapping binds this action to a DashBoardForm; any other form type
        // throws ClassCastException.
        DashBoardForm dashBoardStatus = (DashBoardForm) form;

        //method to obtain the user task count
        int taskCount = 0;
        final java.security.Principal userId = PrincipalFinder.current(request);
        final String userName = userId.getName();
        logger.debug("The User Name from the User Principal in the Request!! : " + userName);

        // A null or blank user name, or a name with no matching resource, leaves the task count at
        // 0.
        if (userName != null && userName.trim().length() > 0) {
            final ResourceManagement rm = ServiceRegistry.getDefault().lookup(ResourceManagement.class);
            final Resource resource = rm.getResourceByUser(userName);
            if (resource != null) {
                taskCount = resource.getUserCount();
            }
        }

        dashBoardStatus.setUserTaskCount(taskCount);

        // first section - work orders
        logger.debug("Creating work order display section");
        // Must run before the token section, which decides from the branched count set here
        // whether to search tokens at all.
        createProcessStatisticsDisplay(request, dashBoardStatus);
        createTokenStatisticsDisplay(request, dashBoardStatus);

        // second section - storage drives
        logger.debug("Creating drive status display");
        final SANManagement sanManager = ServiceRegistry.getDefault().lookup(SANManagement.class);
        // With no SANManagement service the form's drive list is not set; a null drive list from
        // the service becomes an empty display list instead.
        if (sanManager != null) {
            final List<SANDrive> driveList = sanManager.getAllSANDrives();
            final List<SANDriveDisplay> displayDriveList = new ArrayList<SANDriveDisplay>();
            if (driveList != null) {
                for (SANDrive drive : driveList) {
                    displayDriveList.add(new SANDriveDisplay(drive));
                }
            }
            dashBoardStatus.setSANDrives(displayDriveList);
        }

        // third section - resource health status
        logger.debug("Getting health status of system components");
        final ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(ResourceManagement.class);
        final ComponentHealthStatus rmStatus = resourceManager.getHealthStatus();
        // Each health status is wrapped in a HealthStatusDisplay for the page; the resource
        // manager and the alert system are reported separately.
        dashBoardStatus.setResourceManagerHealthStatus(new HealthStatusDisplay(rmStatus));

        final AlertSystemHealthManager alertManager = AlertSystemHealthManager.getInstance();
        final ComponentHealthStatus systemHealthStatus = alertManager.getHealthStatus();
        dashBoardStatus.setSystemHealthStatus(new HealthStatusDisplay(systemHealthStatus));

        // fourth section - resource groups
        logger.debug("Creating resource group display");
        final List<ResourceGroup> groupList = resourceManager.getVisibleResourceGroups();
        // Counts every visible group, including groups with no queued work or active usage.
        dashBoardStatus.setConfiguredResourceGroupCount(groupList.size());

        final TableConfig tableConfig = TableConfig.getInstance();
        dashBoardStatus.setQueueTable(tableConfig.getTable(QUEUE_TABLE_ID, TableConfigHelper.getTableConfigFile()));

        final List<ResourceGroupDisplay> groupDisplayList = new ArrayList<ResourceGroupDisplay>();
        final List<ResourceUsageDisplay> resourceUsageList = new ArrayList<ResourceUsageDisplay>();

        // Each group costs one display build, which loads the process of every queued item and
        // every resource user, so the page's cost grows with queue and user counts.
        for (ResourceGroup group : groupList) {
            final ResourceGroupDisplay rgDisplay = createResourceUsageDisplay(group);
            groupDisplayList.add(rgDisplay);

            // resource usage display
            resourceUsageList.addAll(rgDisplay.getResourceUsageList());
        }
        dashBoardStatus.setResourceGroupDisplayList(groupDisplayList);

        //Resource usage data is saved in ResourceUsageForm and this form is set in Dashboard Form
        final ResourceUsageForm resourceUsageForm = new ResourceUsageForm();
        final ResourceUsageDisplayComparator comparator = new ResourceUsageDisplayComparator();

        //Sorted resourceUsageDisplayList is set in ResourceUsageForm
        String sortKey = dashBoardStatus.getSortingColumnName();
        // An absent or blank column name from the form falls back to the usage table's default
        // sorting column.
        if (sortKey == null || sortKey.trim().length() == 0) {
            sortKey = resourceUsageForm.getTable().getDefaultSortingColumn();
        }
        // getSortingOrder returns null for a missing or unrecognised name, which triggers the
        // fallback to the table's default order.
        SortingOrder sortType = getSortingOrder(dashBoardStatus.getSortingOrder());
        if (sortType == null) {
            sortType = getSortingOrder(resourceUsageForm.getTable().getDefaultSortingOrder());
        }
        comparator.setSortKey(sortKey);
        comparator.setSortType(sortType);
        // Sorting happens in place before the list is stored, so the form receives the already
        // ordered list and its size.
        Collections.sort(resourceUsageList, comparator);

        resourceUsageForm.setTotalRecords(resourceUsageList.size());
        resourceUsageForm.setSortingColumnName(sortKey);
        resourceUsageForm.setSortingOrder(sortType.toString());
        resourceUsageForm.setResourceUsageDisplayList(resourceUsageList);
        dashBoardStatus.setResourceUsageForm(resourceUsageForm);

        // Exposes the same usage form under "Search_Criteria" so the page can read the sort column
        // and order from the request.
        request.setAttribute("Search_Criteria", resourceUsageForm);

        return mapping.findForward(strForward);
    }

    private void createProcessStatisticsDisplay(HttpServletRequest request, DashBoardForm dashBoardStatus) {
        // The cut-off is computed once here and used both for the search range and for the label,
        // so they agree; a null cut-off means no date filter and no label.
        final Date dashboardCutoffDate = getCutOffDate();
        //Returns Process statistics
        final IProcessMonitor statistics = getStatistics(request, dashboardCutoffDate);

        dashBoardStatus.setCancelled(statistics.getCancelled());
        // Monitor and form names differ: completed goes to stopped, failed to error, and running
        // to active.
        dashBoardStatus.setStopped(statistics.getCompleted());
        dashBoardStatus.setError(statistics.getFailed());
        dashBoardStatus.setPaused(statistics.getPaused());
        dashBoardStatus.setQueued(statistics.getQueued());
        dashBoardStatus.setActive(statistics.getRunning());
        dashBoardStatus.setBranched(statistics.getBranched());

        if (dashboardCutoffDate != null) {
            dashBoardStatus.setCutOffDate(new SimpleDateFormat(DASHBOARD_CUT_OFF_DATE_FORMAT)
                    .format(dashboardCutoffDate));
        }
    }

    private void createTokenStatisticsDisplay(HttpServletRequest request, DashBoardForm form) {
        // When no processes are branched, six zero-count entries are added in statuslist order and
        // the token search service is never looked up.
        if(form.getBranched() == 0) {
            for(final ProcessStatus status : statuslist ) {
                form.addTokenStatistics(new TokenStatistics(status, 0));
            }
            return;
        }

        final ITokenSearchService service = ServiceRegistry.getDefault().lookup(ITokenSearchService.class);

        //Creating SearchCriteria covering child token and branched status for cutoff date
        final SearchCriteria criteria = new SearchCriteria();
        // Restricts the search to child tokens whose status is BRANCHED.
        criteria.addParameter(new ValueParameter("child", SearchType.STRING, Boolean.TRUE));
        final ListParameter parameter = new ListParameter("status", SearchType.PROCESSSTATUS);
        parameter.addValue(ProcessStatus.BRANCHED);
        criteria.addParameter(parameter);

        // The cut-off is read from the bundle again and measured from the current time, so it is
        // recomputed rather than shared with the process section.
        final Date cutOffDate = getCutOffDate();
        if (cutOffDate != null) {
            // Only the calendar day is passed, so the time of day of the cut-off is dropped.
            final String date = new SimpleDateFormat("yyyy-MM-dd").format(cutOffDate);
            criteria.addParameter(new RangeParameter("start", SearchType.DATE, date));
        }

        //Returns Token statistics
        final IProcessMonitor statistics = service.statistics(criteria);

        // Adds one entry per statuslist element in array order; each count starts at 0 and is
        // replaced by the matching monitor value.
        for (final ProcessStatus status : statuslist) {
            int count = 0;
            switch (status) {
                case ACTIVE:
                    count = statistics.getRunning();
                    break;
                case BRANCHED:
                    count = statistics.getBranched();
                    break;
                case CANCELLED:
                    count= statistics.getCancelled();
                    break;
                case COMPLETED:
                    count = statistics.getCompleted();
                    break;
                case ERROR:
                    count = statistics.getFailed();
                    break;
                case PAUSED:
                    count = statistics.getPaused();
                    break;
                case QUEUED:
                    count = statistics.getQueued();
                    break;
            }
            form.addTokenStatistics(new TokenStatistics(status, count));
        }
    }

    /**
     * Given an array of component health statuses, find the highest ordinal status, which
     * represents the worst status by this implementation.
     */
    @SuppressWarnings("unused")
    private ComponentHealthStatus getWeakestStatus(final ComponentHealthStatus... statusList) {
        // no statuses given
        if (statusList == null || statusList.length == 0) {
            return null;
        }

        ComponentHealthStatus weakestStatus = ComponentHealthStatus.OK;

        for (final ComponentHealthStatus status : statusList) {
            // null status
            if (status == null) {
                continue;
            }
            final int weakestOrdinalValue = weakestStatus.ordinal();
            final int statusOrdinalValue = status.ordinal();
            if (statusOrdinalValue > weakestOrdinalValue) {
                weakestStatus = status;
            }
        }

        return weakestStatus;
    }

    /**
     * This method prepares {@link ResourceGroupDisplay} object for a given {@link ResourceGroup}
     * @param group {@link ResourceGroup} object.
     * @return represent the Display Object of a given Resource Group.
     */
    private ResourceGroupDisplay createResourceUsageDisplay(final ResourceGroup group) {
        final IProgressTrackingStrategy progressTracker = ServiceRegistry.getDefault().lookup(
                IProgressTrackingStrategy.class);

        final IPersistenceService service = ServiceRegistry.getDefault().lookup(IPersistenceService.class);

        // Group display starts from the group itself; queue size, queued items and usage list are
        // filled in below.
        final ResourceGroupDisplay rgDisplay = new ResourceGroupDisplay(group);
        final List<QueuedWorkOrderDisplay> queuedItems = new ArrayList<QueuedWorkOrderDisplay>();
        final List<ResourceUsageDisplay> usageList = new ArrayList<ResourceUsageDisplay>();

        // get queue information first
        int queueSize = 0;
        // Every queue item loads its parent process to find its token, but only tokens still in
        // QUEUED status are counted.
        for (final ResourceGroupQueueItem queueItem : group.getQueue()) {
            final WorkflowProcess process = service.get(queueItem.getResourceConsumerKey().getParentId());
            final CustomToken token = process.findToken(queueItem.getResourceConsumerKey().getId());
            if (token.getStatus() == ProcessStatus.QUEUED) {
                queueSize++;
                // Queue size counts all queued tokens, while the listed items stop at
                // MAX_RESOURCE_QUEUE_LIST_SIZE; with 8 queued tokens the size shows "8" and only
                // the first 5 in queue order are listed.
                if (queuedItems.size() < MAX_RESOURCE_QUEUE_LIST_SIZE) {
                    queuedItems.add(new QueuedWorkOrderDisplay(queueItem, token));
                }
            }
        }
        rgDisplay.setQueueSize(Integer.toString(queueSize));
        rgDisplay.setQueuedItemList(queuedItems);

        for (final Resource resource : group.getResources()) {
            for (final ResourceUser user : resource.getUsers()) {
                // A resource can hold users from several groups, so only users whose group id
                // matches this group are reported under it.
                if (user.getResourceGroupId() == group.getId()) { // user is associated with this group
                    final WorkflowProcess process = service.get(user.getResourceConsumerKey().getParentId());
                    final CustomToken token = process.findToken(user.getId());
                    // not all of them are valid items in order to show in a resource usage list
                    if (token.getStatus() == ProcessStatus.BUSY || token.getStatus() == ProcessStatus.RUNNING) {
                        final String percentComplete = progressTracker.calculatePercentComplete(token);
                        final ResourceUsageDisplay ruDisplay = new ResourceUsageDisplay(resource, token);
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
     * This method gets cut off date from the application UI resource bundle
     * @return Date
     */
    private static Date getCutOffDate() {
        // Any failure, such as a missing key or a non-numeric value, is caught and leaves the date
        // null, which turns off date filtering and the cut-off label.
        Date cutOffDate = null;
        int cutOffDuration = 0;
        final ResourceBundle bundle = CommonUtils.getApplicationUIResourceBundle();
        try {
            cutOffDuration = Integer.parseInt(bundle.getString(DASHBOARD_CUT_OFF_DURATION));
            final GregorianCalendar gregCal = new GregorianCalendar();
            gregCal.setTime(new Date());
            // Subtracts whole days from the current moment and keeps its time of day; a duration
            // of 7 gives the same time seven days earlier, and a negative duration moves the date
            // forward.
            gregCal.add(Calendar.DATE, -1 * cutOffDuration);
            cutOffDate = gregCal.getTime();
        } catch (Exception e) {
            logger.debug("Could not evaluate cut off date from duration " + cutOffDuration);
        }
        return cutOffDate;
    }

    /**
     * Converts String to SortingOrder object
     * @param sortingOrder the order String
     * @return SortingOrder object
     */
    private SortingOrder getSortingOrder(final String sortingOrder) {
        // Enum valueOf matches the exact constant name, is case-sensitive, and throws for null as
        // well as for unknown names, so both cases yield null.
        SortingOrder result;
        try {
            result = SortingOrder.valueOf(sortingOrder);
        } catch (Exception ex) {
            result = null;
        }
        return result;
    }

    /**
     * Returns the status statistics from the process search service.
     * @param request the http request
     * @param cutOffDate the cutoff date
     * @return the process statistics
     */
    private IProcessMonitor getStatistics(HttpServletRequest request, Date cutOffDate) {
        final IProcessSearchService service = ServiceRegistry.getDefault().lookup(IProcessSearchService.class);
        final SearchCriteria criteria = new SearchCriteria();

        if (cutOffDate != null) {
            final String from = new SimpleDateFormat("yyyy-MM-dd").format(cutOffDate);
            // A range with only a lower bound: processes whose start falls on or after the cut-off
            // day, formatted yyyy-MM-dd without a time.
            final RangeParameter rangeParam = new RangeParameter("start", SearchType.DATE, false);
            rangeParam.setFrom(from);
            criteria.addParameter(rangeParam);
        }
        // Turns off distinct results so the statistics count every matching row.
        criteria.setSearchDistinct(false);

        // Shared search filters from SearchFilters are added on top of the date range, so the
        // dashboard counts follow the same filtering as other searches.
        for (final SearchParameterBase parameter : SearchFilters.getFilters()) {
            criteria.addParameter(parameter);
        }

        return service.statistics(criteria);
    }
}
