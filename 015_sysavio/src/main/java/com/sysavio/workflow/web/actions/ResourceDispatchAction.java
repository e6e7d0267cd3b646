package com.sysavio.workflow.web.actions;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.auth.IUserProvider;
import com.sysavio.workflow.auth.User;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.core.settings.ISettingsProvider;
import com.sysavio.workflow.core.settings.SettingsPluginLoader;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProgressTrackingStrategy;
import com.sysavio.workflow.resourcemanager.ActionException;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.IInternalResourceService;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.ValidationException;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceConnectionType;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroupQueueItem;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.entities.ResourceUser;
import com.sysavio.workflow.resourcemanager.mgmt.heartbeat.ResourceHeartBeatEventLogger;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.util.SortingOrder;
import com.sysavio.workflow.web.entities.QueuedWorkOrderDisplay;
import com.sysavio.workflow.web.entities.ResourceDisplay;
import com.sysavio.workflow.web.entities.ResourceFormComparator;
import com.sysavio.workflow.web.entities.ResourceGroupDisplay;
import com.sysavio.workflow.web.entities.ResourceStatusHistory;
import com.sysavio.workflow.web.entities.ResourceUsageDisplay;
import com.sysavio.workflow.web.entities.ResourceUsageDisplayComparator;
import com.sysavio.workflow.web.formbeans.AllResourcesForm;
import com.sysavio.workflow.web.formbeans.PaginationAndSortingForm;
import com.sysavio.workflow.web.formbeans.ResourceForm;
import com.sysavio.workflow.web.formbeans.ResourceGroupQueueForm;
import com.sysavio.workflow.web.formbeans.ResourceGroupStatusHistoryForm;
import com.sysavio.workflow.web.formbeans.ResourceUsageForm;
import com.sysavio.workflow.web.formbeans.ResourcesListForm;
import com.sysavio.workflow.web.metrics.ResourceGroupMetricsLoader;
import com.sysavio.workflow.web.neptune.exception.NeptuneException;
import com.sysavio.workflow.web.table.Table;
import com.sysavio.workflow.web.util.CommonUtils;
import com.sysavio.workflow.web.util.HttpFileExporter;
import com.sysavio.workflow.web.util.ImageLoader;
import com.sysavio.workflow.web.util.PageSizeHandler;
import com.sysavio.workflow.web.util.PrincipalFinder;
import com.sysavio.workflow.web.util.TableConfigLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.java.plugin.PluginLifecycleException;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.registry.PluginRegistry;

/**
 * Dispatch action for resources and resource group queues.
 */
public class ResourceDispatchAction extends BaseDispatchAction {
    
    private static final String DISPLAY_ERRORS_CANT_ONLINE_ONLINE_ALREADY = "resource.update.errors.cantOnline.onlineAlready";
    private static final String DISPLAY_MESSAGES_ONLINED = "resource.update.messages.onlined";
    private static final String DISPLAY_ERRORS_CANT_ONLINE = "resource.update.errors.cantOnline";
    private static final String DISPLAY_ERRORS_CANT_OFFLINE = "resource.update.errors.cantOffline";
    private static final String DISPLAY_MESSAGES_OFFLINED = "resource.update.messages.offlined";
    private static final String DISPLAY_ERRORS_WO_CANT_RELEASE = "resource.update.errors.woCantRelease";
    private static final String DISPLAY_MESSAGES_WO_RELEASED = "resource.update.messages.woReleased";
    private static final String DISPLAY_ERRORS_USER_INVALID = "resource.update.errors.userInvalid";
    private static final String DISPLAY_ERRORS_CANT_DELETE = "resource.update.errors.cantDelete";
    private static final String DISPLAY_MESSAGE_DELETED = "resource.update.messages.deleted";
    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(ResourceDispatchAction.class));
    private static final String DISPLAY_MESSAGE = "resource.update.messages";
    private static final String DISPLAY_ERRORS = "resource.update.errors";
    private static final String QUEUE_TABLE_ID = "ResourceGroupQueueTable";
    private static final String RG_Q_SHOWINDASHBOARD_CHECKED = "resourceGroupQueue.showInDashboard.checked";
    private static final String RG_Q_SHOWINDASHBOARD_UNCHECKED = "resourceGroupQueue.showInDashboard.unChecked";
    private static final String RG_Q_ALLOCATABLE_CHECKED = "resourceGroupQueue.allocatable.checked";
    private static final String RG_Q_ALLOCATABLE_UNCHECKED = "resourceGroupQueue.allocatable.unChecked";
    private static final String WORKFLOW_MESSAGE_RESOURCES_FILE_NAME = "WorkFlowMessageResources";
    /**
     * Largest value at which the queue chart's y-axis is fixed to this many lines instead of
     * scaling itself.
     */
    private static final int MAX_HORIZONTAL_LINES_IN_JQPLOT = 6;

    private static final String SETTINGS_GROUP = "com.sysavio.workflow.application";
    /**
     * This is the settings key for the number of history days; 7 is used when it is absent.
     */
    private static final String PERIOD = "history.resourceEvent.retention.days";
    private static final int DEFAULT_HISTORY_PERIOD = 7;
    private static final String UI_PLUGIN_NAME = "com.sysavio.workflow.ui";
    private static final String USER_PROVIDER_EXTENSION_POINT = "users";
    private static final Table table = TableConfigLoader.getConfigTable("ResourceGroupResourcesTable");
    /**
     * This holds the form last passed through populateForm. The field lives on the action instance
     * rather than the request. getResourceGroupStatusHistory reads the group's id from the session,
     * so it shows the group this user viewed last.
     */
    private ResourceGroupQueueForm resourceGroupQueueForm = new ResourceGroupQueueForm();
    private IUserProvider userProvider;

    private ResourceManagement resourceManager;

    /**
     * This method takes care creating a resource record into the database
     * 
     * @param actionMapping
     *            the instance of ActionMapping
     * @param actionForm
     *            the instance of ActionForm
     * @param request
     *            the instance of HttpServletRequest
     * @param response
     *            the instance of HttpServletResponse
     * @return the instance of ActionForward
     * @throws Exception
     *             if any error occurs
     */
    public ActionForward createResource(ActionMapping actionMapping, ActionForm actionForm,
        HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.debug("Starting------>");
        ResourceManagement resourceManagerService = getResourceManager();

        try {
            // Retrieve Form elements
            ResourceForm resourceForm = (ResourceForm) actionForm;

            Resource resource = new Resource();

            // Construct Resource object which is to be persisted
            resource = prepareResource(resourceForm, resource, request);

            // Fire Resource Creation call to Resource Manager service
            resource = resourceManagerService.createResource(resource);

            // Set resource id in Form to re-construct page with details
            resourceForm.setId(String.valueOf(resource.getId()));
            request.setAttribute("resourceCreated", "resourceCreated");
            request.setAttribute("OUTPUT", resourceForm);
            logRequest(request, resource, "created");
        }
        catch (ValidationException validationException) {
            List<String> alErrorCodes = validationException.getErrorCodes();
            if (alErrorCodes != null && !alErrorCodes.isEmpty()) {
                ActionMessages actionMessages = new ActionMessages();
                for (String errorCode : alErrorCodes) {
                    actionMessages.add(ActionMessages.GLOBAL_MESSAGE,
                        new ActionMessage(errorCode, true));
                }
                saveMessages(request, actionMessages);
                return actionMapping.findForward("createResource");
            }
        }

        logger.debug("Ending------>");
        return actionMapping.findForward("postCreateResource");
    }

    /**
     * This method persists the resource modified details into a database
     * 
     * @param actionMapping
     *            the instance of ActionMapping
     * @param actionForm
     *            the instance of ActionForm
     * @param request
     *            the instance of HttpServletRequest
     * @param response
     *            the instance of HttpServletResponse
     * @return the instance of ActionForward
     * @throws Exception
     *             if any error occurs
     */
    public ActionForward updateResource(ActionMapping actionMapping, ActionForm actionForm,
        HttpServletRequest request, HttpServletResponse response) throws Exception {

        ResourceManagement resourceManagerService = getResourceManager();

        try {
            // Retrieve form elements
            ResourceForm resourceForm = (ResourceForm) actionForm;

            // Retrieve existing resource object. This to be updated with existing modified details.
            Resource resource = resourceManagerService.getResource(Long.parseLong(resourceForm.getId()));

        		// Construct Resource with modified details
            resource = prepareResource(resourceForm, resource, request);

            // Invoke Resource Manager
            resource = resourceManagerService.updateResource(resource);

            // Set resource id in Form object to re-construct page with retrieved details
            resourceForm.setId(String.valueOf(resource.getId()));
            request.setAttribute("resourceUpdated", "resourceUpdated");
            request.setAttribute("OUTPUT", resourceForm);
            logRequest(request, resource, "updated");
        }
        catch (ValidationException validationException) {
            ArrayList<String> alErrorCodes = (ArrayList<String>) validationException.getErrorCodes();
            logger.debug("Error codes-->" + alErrorCodes);

            // As in createResource, an exception without codes falls through to the normal
            // forward.
            if (alErrorCodes != null && !alErrorCodes.isEmpty()) {
                ActionMessages actionMessages = new ActionMessages();
                for (String errorCode : alErrorCodes) {
                    actionMessages.add(ActionMessages.GLOBAL_MESSAGE,
                        new ActionMessage(errorCode, true));
                }
                saveMessages(request, actionMessages);
                return actionMapping.findForward("createResource");
            }
        }
        return actionMapping.findForward("postCreateResource");
    }

    /**
     * This method deletes the resources from a database.
     * 
     * @param actionMapping
     *            the instance of ActionMapping
     * @param actionForm
     *            the instance of ActionForm
     * @param request
     *            the instance of HttpServletRequest
     * @param response
     *            the instance of HttpServletResponse
     * @return the instance of ActionForward
     * @throws Exception
     *             if any error occurs
     */
    public ActionForward deleteResources(ActionMapping actionMapping, ActionForm actionForm,
        HttpServletRequest request, HttpServletResponse response) throws Exception {
        ResourceManagement resourceManagerService = getResourceManager();

        // Retrieve Form elements
        ResourceForm resourceForm = (ResourceForm) actionForm;

        // Get the list of selected resources for deletion
        String[] strResourceIds = resourceForm.getSelectedResources();
        logger.debug("Total Resources selected for delete --> " + strResourceIds.length);

        ActionMessages messages = new ActionMessages();

        // Each resource is deleted on its own; a failed lookup or delete adds an error message and
        // the loop carries on with the next id.
        for (int i = 0; i < strResourceIds.length; i++) {
	      Resource resource = null;
	      try {
		      // Get the resource to be deleted
		      resource = resourceManagerService.getResource(Long.parseLong(strResourceIds[i]));
		      // Invoke Resource Manager to delete the resource
		      boolean isDeleted = resourceManagerService.deleteResource(Long.parseLong(strResourceIds[i]));
		      logRequest(request, resource, "deleted");
		      logger.debug("The resource [" + strResourceIds[i] + "] is deleted -->" + isDeleted);

		      messages.add("infoMessages",
		              new ActionMessage(DISPLAY_MESSAGE, getLocalizedMessage(request, DISPLAY_MESSAGE_DELETED, resource.getId(), resource.getName())));
	      }
	      catch (Exception exception) {
	          messages.add("errorMessages",
	              new ActionMessage(DISPLAY_ERRORS,getLocalizedMessage(request, DISPLAY_ERRORS_CANT_DELETE, strResourceIds[i], (resource != null ? resource.getName() : ""))));
	      }
        }
        // The same collection is saved as both errors and messages. The page tells them apart by
        // the "infoMessages" and "errorMessages" properties.
        saveErrors(request, messages);
        saveMessages(request, messages);
        return actionMapping.findForward("deleteResources");
    }

    /**
    * This method is to get the list of all resources,
    * which are not yet deleted from the database.
    *
    * @param actionMapping
    *            the instance of ActionMapping
    * @param actionForm
    *            the instance of ActionForm
    * @param request
    *            the instance of HttpServletRequest
    * @param response
    *            the instance of HttpServletResponse
    * @return the instance of ActionForward
    * @throws Exception
    *             if any error occurs
    */
    public ActionForward getResourcesList(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        // Retrieve Search Criteria
        ResourcesListForm resourcesListForm = (ResourcesListForm) actionForm;
        updatePageSize(resourcesListForm, request, response);
        SearchCriteria searchCriteria = resourcesListForm.getSearchCriteria();
        logger.debug("The Search Criteria--->" + searchCriteria);

        List<ResourceForm> resources = new ArrayList<ResourceForm>();
        // An export always starts at record 0 and takes every match, whatever page is shown.
        if (isExportData(request)) {
            // When Export button is selected, need to export all records
            searchCriteria.setStartingRecordNumber(0);
            searchCriteria.setRecordsCount(Integer.MAX_VALUE);
        }

        List<Resource> lsResources = getResourceManager().getResourcesBySearchCriteria(searchCriteria);
        ResourceForm resourceForm = null;
        // The user list is fetched at most once per request. After a NeptuneException, canGetUser
        // stays false, so the remaining user-task resources keep their valid flag without another
        // call.
        Collection<String> usernames = null;
        boolean canGetUser = true;
        for (Resource resource : lsResources) {
              logger.debug("Resource Name is---->" + resource.getName());
              resourceForm = new ResourceForm();
              prepareResourceForm(resource, resourceForm);
              // user task resources must belong to a valid user
              if ("04".equals(resource.getResourceType().getSystemId()) && canGetUser) {
                  try {
                      if (usernames == null) {
                          usernames = getValidUsers();
                      }
                      if (!usernames.contains(resource.getUserName())) {
                          resourceForm.setValid(false);
                      }
                  } catch (NeptuneException e) {
                      canGetUser= false;
                      logger.warn("fail to get user from neptune, " + e.getLocalizedMessage());
                  }
              }
              resources.add(resourceForm);
        }

        // The total is the count of all active resources, not the size of this page, so pagination
        // can span every page.
        int iTotalRecords = getResourceManager().getActiveResourcesCount();
        logger.debug("Total number of records -->" + iTotalRecords);
        resourcesListForm.setTotalRecords(iTotalRecords);
        resourcesListForm.setResourcesList(resources);
        // The export writes straight to the response; returning null tells Struts not to forward.
        if (isExportData(request)) {
            new HttpFileExporter().exportDataToExcel(request,
                    response, resourcesListForm, resources,
                    WORKFLOW_MESSAGE_RESOURCES_FILE_NAME);
            return null;
        }

        // Set the search criteria page fields with the appropriate values.
        PaginationAndSortingForm paginationAndSortingForm = resourcesListForm;
        request.setAttribute("Search_Criteria", paginationAndSortingForm);
        return actionMapping.findForward("resourcesList");
    }

    /**
    * This method brings the resource offline.
    *
    * @param actionMapping
    *            the instance of ActionMapping
    * @param actionForm
    *            the instance of ActionForm
    * @param request
    *            the instance of HttpServletRequest
    * @param response
    *            the instance of HttpServletResponse
    * @return the instance of ActionForward
    * @throws Exception
    *             if any error occurs
    */
    public ActionForward setResourceOffline(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        ResourceManagement resourceManagerService = getResourceManager();
        logger.debug("makeResourceOffline()----> Starting");

        // Retrieve Form elements
        ResourceForm resourceForm = (ResourceForm) actionForm;

        // Invoke Resource Manager setResourceOffline
        Resource resource = resourceManagerService.setResourceOffline(Long.parseLong(resourceForm.getId()));

        request.setAttribute("Offline", "Offline");
        request.setAttribute("OUTPUT", resourceForm);
        logger.debug("makeResourceOffline()----> Ending");

        logRequest(request, resource, "set offline");
        return actionMapping.findForward("postCreateResource");
    }

    /**
     * This method is to construct the ResourceForm object with a Resource object
     * 
     * @param resource
     *            the instance of Resource
     * @param resourceForm
     *            the instance of ResourceForm
     * @return the instance of ResourceForm
     */
    private ResourceForm prepareResourceForm(Resource resource, ResourceForm resourceForm) {
        logger.debug("Starting----->");
        resourceForm.setId(String.valueOf(resource.getId()));
        resourceForm.setName(resource.getName());
        resourceForm.setConnectionString(resource.getConnectionString());
        resourceForm.setFunctionalType(resource.getFunctionalType()!=null?resource.getFunctionalType():"");
        resourceForm.setOperationalStatus(resource.getOperationalState().getStateName());
        resourceForm.setHeartBeatConnectionString(resource.getHeartbeatConnectionString());
        resourceForm.setHeartBeatFrequency(String.valueOf(resource.getHeartbeatFrequency()==null?"":resource.getHeartbeatFrequency()));
        resourceForm.setMaxConcurrentUsage(String.valueOf(resource.getMaxConcurrentUsers()));
        resourceForm.setOperationalStatusId(String.valueOf(resource.getOperationalState().getId()));
        resourceForm.setAdminStatus(resource.getAdministrationState().getStateName());
        resourceForm.setAdminStatusId(String.valueOf(resource.getAdministrationState().getId()));
        resourceForm.setIgnoreTimeout(resource.getIgnoreTimeout());

        ResourceType resourceType = resource.getResourceType();
        resourceForm.setResourceTypeId(String.valueOf(resourceType.getId()));
        resourceForm.setResourceTypeName(resourceType.getName());

        // Groups are compared only by name, so two groups with the same name show once in this
        // set.
        Set<ResourceGroup> set = new TreeSet<ResourceGroup>(new Comparator<ResourceGroup>() {
            @Override
            public int compare(ResourceGroup lhs, ResourceGroup rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        set.addAll(resource.getResourceGroups());

        resourceForm.setResourceGroups(set);

        // The ids come from the original collection in its own order, so they keep every group and
        // do not line up with the name-sorted set.
        Iterator<ResourceGroup> iteratorRG = resource.getResourceGroups().iterator();
        String[] strRG = new String[resource.getResourceGroups().size()];
        int i = 0;
        while (iteratorRG.hasNext()) {
            strRG[i] = String.valueOf(iteratorRG.next().getId());
            i++;
        }

        resourceForm.setResourceGroupIds(strRG);
        logger.debug("prepareResourceForm()-->Ending");
        return resourceForm;

    }

    /**
     * This method is to construct the Resource object from the form object.
     * 
     * @param resourceForm
     *            the ResourceForm object
     * @param resource
     *            the instance of Resource
     * 
     * @return the instance of Resource
     * @throws FinderException
     *             if the resource type or a resource group cannot be found
     */
    private Resource prepareResource(ResourceForm resourceForm, Resource resource, HttpServletRequest request)
        throws FinderException {
        logger.debug(this + "prepareResource()---->Starting");
        ResourceManagement resourceManagerService = getResourceManager();
        resource.setName(resourceForm.getName());

        resource.setConnectionString(resourceForm.getConnectionString());
        resource.setFunctionalType(resourceForm.getFunctionalType());
        // A blank heartbeat connection string is stored as null. Non-blank input is stored
        // untrimmed, so " host " keeps its spaces.
        resource.setHeartbeatConnectionString(resourceForm.getHeartBeatConnectionString().trim().equals("") ? null
            : resourceForm.getHeartBeatConnectionString());
        // A null or blank frequency is stored as null rather than parsed.
        if (resourceForm.getHeartBeatFrequency() != null && !resourceForm.getHeartBeatFrequency().trim().equals("")) {
            resource.setHeartbeatFrequency(Long.parseLong(resourceForm.getHeartBeatFrequency()));
        }
        else {
            resource.setHeartbeatFrequency(null);
        }
        // A blank or non-numeric max usage throws NumberFormatException here, outside any
        // ValidationException handling.
        resource.setMaxConcurrentUsers(Integer.parseInt(resourceForm.getMaxConcurrentUsage()));

        resource.setIgnoreTimeout(resourceForm.getIgnoreTimeout());
        // Only the exact ONLINE or OFFLINE state names change the state. Any other value leaves
        // the resource's existing administration state as it is.
        if (resourceForm.getAdminStatus().equals(ResourceState.ONLINE.getStateName())) {
            resource.setAdministrationState(ResourceState.ONLINE);
        }
        else if (resourceForm.getAdminStatus().equals(ResourceState.OFFLINE.getStateName())) {
            resource.setAdministrationState(ResourceState.OFFLINE);
        }

        ResourceType resourceType = resourceManagerService.getResourceType(Long.parseLong(resourceForm.getResourceTypeId()));
        resource.setResourceType(resourceType);
        // user task resources are named after their user
        if ("04".equals(resourceType.getSystemId())) {
            resource.setUserName(resourceForm.getName());
        }
        String[] resourceGroupIds = resourceForm.getResourceGroupIds();

        Set<ResourceGroup> setResourceGroups = new HashSet<ResourceGroup>();
        // Each group id is looked up one by one. An unknown id throws FinderException before the
        // caller persists anything.
        for (int i = 0; i < resourceGroupIds.length; i++) {
            setResourceGroups.add(resourceManagerService.getResourceGroup(Long.parseLong(resourceGroupIds[i])));
        }
        resource.setResourceGroups(setResourceGroups);

        return resource;
    }

    /**
     * Method to retrieve the specified resource details details
     * 
     * @param actionMapping
     *            the instance of ActionMapping
     * @param actionForm
     *            the instance of ActionForm
     * @param request
     *            the instance of HttpServletRequest
     * @param response
     *            the instance of HttpServletResponse
     * @return the instance of ActionForward
     * @throws Exception
     *             if any error occurs
     */
    public ActionForward getResourceDetails(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        ResourceManagement resourceManagerService = getResourceManager();
        logger.debug("Starting---->");

        // Get the form object.
        ResourceForm resourceForm = (ResourceForm) actionForm;

        // Get the ID of the resource selected.
        String strId = resourceForm.getId();
        logger.debug("Resource Id------->" + strId);

        // Get the resource details
        Resource resource = resourceManagerService.getResource(Long.parseLong(strId));

        // Copy the Resource details into the ResourceForm
        prepareResourceForm(resource, resourceForm);

        // This must follow prepareResourceForm, which sets the type id used to look up the
        // connection-string labels. Its forward is ignored.
        getResourceTypeDetails(actionMapping, actionForm, request, response);

        // When the resource's user is no longer valid, the name and user name are cleared on the
        // form. If the user list cannot be fetched, they are left as loaded.
        if ("04".equals(resource.getResourceType().getSystemId())) {
            try {
                if (!getValidUsers().contains(resource.getUserName())) {
                    resourceForm.setUserName(null);
                    resourceForm.setName(null);
                }
            } catch (NeptuneException e) {
                logger.warn("fail to get user from neptune, " + e.getLocalizedMessage());
            }
        }

        request.setAttribute("TabbedModify", "TabbedModify");
        request.setAttribute("OUTPUT", resourceForm);
        logger.debug("Ending---->");
        return actionMapping.findForward("resourceDetails");
    }

    /**
     * This method used to bring the resource online
     * 
     * @param actionMapping
     *            the instance of ActionMapping
     * @param actionForm
     *            the instance of ActionForm
     * @param request
     *            the instance of HttpServletRequest
     * @param response
     *            the instance of HttpServletResponse
     * @return the instance of ActionForward
     * @throws Exception
     *             if any error occurs
     */
    public ActionForward bringResourceOnline(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        logger.debug("Starting---->");

        // Get the form object.
        ResourceForm resourceForm = (ResourceForm) actionForm;

        // Get the ID of the resource selected.
        String strId = resourceForm.getId();
        logger.debug("Resource Id------->" + strId);
        Resource resource = getResourceManager().getResource(Long.parseLong(strId));
        // A user-task resource whose user is not in the valid list is rejected without a state
        // change. If the list cannot be fetched, the resource is brought online anyway.
        if ("04".equals(resource.getResourceType().getSystemId())) {
            try {
                if (!getValidUsers().contains(resource.getUserName())) {
                    ActionMessages actionMessages = new ActionMessages();
                    actionMessages.add("errorMessages", new ActionMessage(
                            DISPLAY_ERRORS, getLocalizedMessage(
                            request, DISPLAY_ERRORS_USER_INVALID,
                            resource.getId(), resource.getName())));
                    saveMessages(request, actionMessages);
                    return actionMapping.findForward("resourceDetails");
                }
            } catch (NeptuneException e) {
                logger.warn("fail to get users from neptune, " + e.getLocalizedMessage());
            }
        }
        // Invoke setResourceOnline() service
        resource = getResourceManager().setResourceOnline(Long.parseLong(strId));
        logRequest(request, resource, "set online");
        request.setAttribute("Online", "Online");
        request.setAttribute("OUTPUT", resourceForm);
        logger.debug("Ending---->");
        return actionMapping.findForward("postCreateResource");
    }

    /**
     * This is action method called by struts controller to release
     * resources helded by work Order.
     *
     * @param mapping
     *            the instance of ActionMapping
     * @param form
     *            the instance of ActionForm
     * @param request
     *            the instance of HttpServletRequest
     * @param response
     *            the instance of HttpServletResponse
     * @return the instance of ActionForward
     * @throws Exception
     *             if any error occurs
     */
    public ActionForward releaseResources(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        ResourceGroupQueueForm rgqForm = (ResourceGroupQueueForm) form;
        String strId = rgqForm.getId();
        // Resources are released before the group is reloaded, so the page shows the queue after
        // release.
        ActionMessages messages=scheduleReleaseResource(strId,rgqForm.getSelectedIds(), request);
        ResourceGroup resourceGroup = getResourceManager().getResourceGroup(Long.parseLong(strId));
        populateForm(rgqForm, strId, resourceGroup, request);
        saveMessages(request, messages);
        return mapping.findForward("resourceGroupDetails");
    }

    /**
     * This is action method called by struts controller to move a queue item to the top.
     *
     * @param mapping
     *            the instance of ActionMapping
     * @param form
     *            the instance of ActionForm
     * @param request
     *            the instance of HttpServletRequest
     * @param response
     *            the instance of HttpServletResponse
     * @return the instance of ActionForward
     * @throws Exception
     *             if any error occurs
     */
    public ActionForward moveToTop(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ResourceManagement resourceManagerService = getResourceManager();

        ResourceGroupQueueForm rgQueueStatus = (ResourceGroupQueueForm) form;

        String targetQueueItemId = rgQueueStatus.getTargetQueueItemId();
        String strId = rgQueueStatus.getId();

        logger.debug("ResourceGroup queue id = " + strId + " targetQueueItemID= " + targetQueueItemId);
        try {
            ResourceGroup resourceGroup = resourceManagerService.moveQueueItemToTop(Long.parseLong(strId), Long.parseLong(targetQueueItemId));
            populateForm(rgQueueStatus, strId, resourceGroup, request);
        }
        catch (ActionException e) {

            logger.error("Catch an exception:", e);
            ActionMessages messages = new ActionMessages();
            // With resource=false, the exception text is shown as written rather than looked up as
            // a key. The group is then reloaded so the page still renders.
            messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(e.getMessage(), false));
            saveMessages(request, messages);

            ResourceGroup resourceGroup = resourceManagerService.getResourceGroup(Long.parseLong(strId));
            populateForm(rgQueueStatus, strId, resourceGroup, request);
        }
        return mapping.findForward("resourceGroupDetails");
    }

    /**
     * This is action method called by struts controller to move a queue item to the bottom.
     *
     * @param mapping
     *            the instance of ActionMapping
     * @param form
     *            the instance of ActionForm
     * @param request
     *            the instance of HttpServletRequest
     * @param response
     *            the instance of HttpServletResponse
     * @return the instance of ActionForward
     * @throws Exception
     *             if any error occurs
     */
    public ActionForward moveToBottom(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ResourceManagement resourceManagerService = getResourceManager();

        ResourceGroupQueueForm rgQueueStatus = (ResourceGroupQueueForm) form;

        String targetQueueItemId = rgQueueStatus.getTargetQueueItemId();
        String strId = rgQueueStatus.getId();
        try {
            logger.debug("ResourceGroup queue id = " + strId + " targetQueueItemID = " + targetQueueItemId);
            ResourceGroup resourceGroup = resourceManagerService.moveQueueItemToBottom(Long.parseLong(strId), Long.parseLong(targetQueueItemId));
            populateForm(rgQueueStatus, strId, resourceGroup, request);
        }
        catch (ActionException e) {
            logger.error(e.getMessage());
            ActionMessages messages = new ActionMessages();
            messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(e.getMessage(), false));
            saveMessages(request, messages);

            ResourceGroup resourceGroup = resourceManagerService.getResourceGroup(Long.parseLong(strId));
            populateForm(rgQueueStatus, strId, resourceGroup, request);
        }
        return mapping.findForward("resourceGroupDetails");
    }

    /**
     * This is action method called by struts controller to move a queue item up.
     *
     * @param mapping
     *            the instance of ActionMapping
     * @param form
     *            the instance of ActionForm
     * @param request
     *            the instance of HttpServletRequest
     * @param response
     *            the instance of HttpServletResponse
     * @return the instance of ActionForward
     * @throws Exception
     *             if any error occurs
     */
    public ActionForward moveUp(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ResourceManagement resourceManagerService = getResourceManager();

        ResourceGroupQueueForm rgQueueStatus = (ResourceGroupQueueForm) form;

        String targetQueueItemId = rgQueueStatus.getTargetQueueItemId();
        String neighborQueueItemId = rgQueueStatus.getNeighborQueueItemId();
        String strId = rgQueueStatus.getId();
        logger.debug("queueID= " + strId + ", targetQueueItemID= " + targetQueueItemId + ", neighborQueueItemID= " + neighborQueueItemId);
        try {
            // The neighbor id is the one populateForm wrote into the queue display, so it arrives
            // as "-1" for the first or last item and is passed on as -1.
            ResourceGroup resourceGroup = resourceManagerService.moveQueueItemUp(Long.parseLong(strId), Long.parseLong(targetQueueItemId), Long.parseLong(neighborQueueItemId));
            populateForm(rgQueueStatus, strId, resourceGroup, request);
        }
        catch (ActionException e) {
            logger.error(e.getMessage());
            ActionMessages messages = new ActionMessages();
            messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(e.getMessage(), false));
            saveMessages(request, messages);

            ResourceGroup resourceGroup = resourceManagerService.getResourceGroup(Long.parseLong(strId));
            populateForm(rgQueueStatus, strId, resourceGroup, request);
        }
        return mapping.findForward("resourceGroupDetails");
    }

    /**
     * This is action method called by struts controller to move a queue item down.
     *
     * @param mapping
     *            the instance of ActionMapping
     * @param form
     *            the instance of ActionForm
     * @param request
     *            the instance of HttpServletRequest
     * @param response
     *            the instance of HttpServletResponse
     * @return the instance of ActionForward
     * @throws Exception
     *             if any error occurs
     */
    public ActionForward moveDown(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ResourceManagement resourceManagerService = getResourceManager();

        ResourceGroupQueueForm rgQueueStatus = (ResourceGroupQueueForm) form;

        String targetQueueItemId = rgQueueStatus.getTargetQueueItemId();
        String neighborQueueItemId = rgQueueStatus.getNeighborQueueItemId();
        String strId = rgQueueStatus.getId();
        logger.debug("queueID= " + strId + ", targetQueueItemID= " + targetQueueItemId + ", neighborQueueItemID= " + neighborQueueItemId);

        try {
            ResourceGroup resourceGroup = resourceManagerService.moveQueueItemDown(Long.parseLong(strId), Long.parseLong(targetQueueItemId), Long.parseLong(neighborQueueItemId));
            populateForm(rgQueueStatus, strId, resourceGroup, request);
        }
        catch (ActionException e) {
            logger.error(e.getMessage());
            ActionMessages messages = new ActionMessages();
            messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(e.getMessage(), false));
            saveMessages(request, messages);

            ResourceGroup resourceGroup = resourceManagerService.getResourceGroup(Long.parseLong(strId));
            populateForm(rgQueueStatus, strId, resourceGroup, request);
        }

        return mapping.findForward("resourceGroupDetails");
    }

    /**
     * This is action method called by struts controller to get queued
    * work orders for a specific resource group.
     * 
     * @param mapping
     *            the instance of ActionMapping
     * @param form
     *            the instance of ActionForm
     * @param request
     *            the instance of HttpServletRequest
     * @param response
     *            the instance of HttpServletResponse
     * @return the instance of ActionForward
     * @throws Exception
     *             if any error occurs
     */
    public ActionForward getResourceGroupQueue(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        ResourceGroupQueueForm rgQueueStatus = (ResourceGroupQueueForm) form;
        // get the selected resource group ID
        String strId = rgQueueStatus.getId();

        logger.debug("Resource Group Id------->" + strId);

        // get the resourceGroup object specific to the selected ID
        ResourceGroup resourceGroup = getResourceManager().getResourceGroup(Long.parseLong(strId));

        // Populate the Queue Status form with the select resource group details
        // Also fill in the details of queued work orders and resource usage
        populateForm(rgQueueStatus, strId, resourceGroup, request);

        // This must follow populateForm, which is where the points are loaded.
        rgQueueStatus.setMaxY(calculateMaxY(rgQueueStatus.getPoints()));

        // The export writes the form that populateForm has just filled in.
        // Returning null stops Struts from forwarding after the file is written.
        if (isExportData(request)) {
            new HttpFileExporter().exportDataToExcel(request,
                    response, rgQueueStatus,
                    rgQueueStatus.getResourcesList(),
                    WORKFLOW_MESSAGE_RESOURCES_FILE_NAME);
            return null;
        }

        return mapping.findForward("resourceGroupDetails");
    }
    
    /**
     * The values are parsed with US number format, so "1,234.5" reads as 1234.5. An empty points
     * map throws IndexOutOfBoundsException at the get below.
     */
    private Double calculateMaxY(Map<String,String> points) throws Exception{
       List<Double> yAxisValues=new ArrayList<>();
       NumberFormat formatter = NumberFormat.getInstance(Locale.US);
       for (String yAxisValue:points.values()) {
           yAxisValues.add(Double.valueOf(formatter.parse(yAxisValue).doubleValue()));
       }
       Collections.sort(yAxisValues);
       Double maxY=yAxisValues.get(yAxisValues.size()-1);
       // With a largest value of 5, the axis is pinned to 6.0. With 12, null is returned and the
       // chart scales itself.
       if (maxY<=MAX_HORIZONTAL_LINES_IN_JQPLOT) {
           return Double.valueOf(MAX_HORIZONTAL_LINES_IN_JQPLOT);
       }
       return null;
    }

    /**
     * This is action method called by struts controller to stream the
     * queue image of a specific resource group as PNG.
     *
     * @param mapping
     *            the instance of ActionMapping
     * @param form
     *            the instance of ActionForm
     * @param request
     *            the instance of HttpServletRequest
     * @param response
     *            the instance of HttpServletResponse
     * @return the instance of ActionForward
     * @throws Exception
     *             if any error occurs
     */
    public ActionForward getResourceGroupQueueImage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        ResourceManagement resourceManagerService = getResourceManager();

        ResourceGroupQueueForm qf = (ResourceGroupQueueForm) form;
        String id = qf.getId();
        ResourceGroup group = resourceManagerService.getResourceGroup(Long.parseLong(id));

        File file = ImageLoader.forResourceGroupQueue("Resource Group " + group.getName());

        // The content type is set before the existence check, so a missing image still yields an
        // empty PNG response.
        response.setContentType("image/png");

        // Nothing to stream if the image does not exist
        if (!file.exists()) {
            return null;
        }

        // Both streams are closed by try-with-resources, and the file is copied 4096 bytes at a
        // time.
        try (OutputStream output = response.getOutputStream();
                InputStream input = new FileInputStream(file)) {

            byte[] data = new byte[4096];
            int read;
            while ((read = input.read(data)) != -1) {
                output.write(data, 0, read);
            }
        }

        return null;
    }

    /**
    * This is a method called by struts controller to enabled/disable the resource queue visibility
    * @param mapping
    * @param form
    * @param request
    * @param response
    * @return ActionForward
    * @throws Exception
    */
    public ActionForward updateUIVisibility(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        ResourceManagement resourceManagerService = getResourceManager();
        ResourceGroupQueueForm rgqForm = (ResourceGroupQueueForm) form;
        String resourceGroupIDStr = rgqForm.getId();
        long resourceGroupID = Long.parseLong(resourceGroupIDStr);
        ResourceGroup group = null;
        try {
          //set Resource Group as Visible/NotVisbible
            group = resourceManagerService.setResourceGroupQueueUIVisibility(resourceGroupID, rgqForm.isVisibleInUI());
        }
        catch (Exception e) {
            String message = "Exception while setting resource group queue visibility. | Resource Group ID: " + resourceGroupIDStr + " | Reason: " + e.getMessage();
            logger.error(message, e);
            // The exception is rethrown after logging, so no message is saved and the form is not
            // repopulated.
            throw e;
        }
        ActionMessages messages = new ActionMessages();
        ActionMessage message = rgqForm.isVisibleInUI() ? new ActionMessage(RG_Q_SHOWINDASHBOARD_CHECKED) : new ActionMessage(RG_Q_SHOWINDASHBOARD_UNCHECKED);
        messages.add("infoMessages", message);
        saveMessages(request, messages);

        populateForm(rgqForm, resourceGroupIDStr, group, request);
        return mapping.findForward("resourceGroupDetails");

    }

    /**
     * This is a method called by struts controller to set the resource queue allocatability
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return ActionForward
     * @throws Exception
     */
    public ActionForward updateAllocatability(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        ResourceManagement resourceManagerService = getResourceManager();
        ResourceGroupQueueForm rgqForm = (ResourceGroupQueueForm) form;
        String resourceGroupIDStr = rgqForm.getId();
        long resourceGroupID = Long.parseLong(resourceGroupIDStr);
        List<ResourceGroup> groups = null;
        try {
          //set Queue as allocatable/not allocatable
            groups = resourceManagerService.setResourceGroupQueueAllocatability(resourceGroupID, rgqForm.isAllocatable());
        }
        catch (Exception e) {
            String message = "Exception while setting resource group allocatability. | Resource Group ID: " + resourceGroupIDStr + " | Reason: " + e.getMessage();
            logger.error(message, e);
            throw e;
        }
        ActionMessages messages = new ActionMessages();
        ActionMessage message = rgqForm.isAllocatable() ? new ActionMessage(RG_Q_ALLOCATABLE_CHECKED) : new ActionMessage(RG_Q_ALLOCATABLE_UNCHECKED);
        messages.add("infoMessages", message);
        saveMessages(request, messages);
        // Only the first group returned by the service is shown; an empty list throws here.
        populateForm(rgqForm, resourceGroupIDStr, groups.get(0), request);
        return mapping.findForward("resourceGroupDetails");

    }

    /**
     * This method is to construct the ResourceGroupQueueStatusForm with
    * retrieved details of a specific resource group from the resourceManager.
     * 
     * @param rgQueueStatus
     *            the ResourceGroupQueueForm object
     * @param strId
     *            the resource group id
     * @param request
     *            the HttpServletRequest object
     * 
     * @throws Exception
     *             if exception occurs
     */

    private void populateForm(ResourceGroupQueueForm rgQueueStatus, String strId, ResourceGroup resourceGroup, HttpServletRequest request) throws Exception {
        ResourceManagement resourceManagerService = getResourceManager();

        logger.debug("Populating RGForm...");

        // Put the relevant resource group details in rgQueueStatus
        rgQueueStatus = prepareResourceGroupQueueForm(resourceGroup, rgQueueStatus);

        // insert resource grp info into rgDisplay
        ResourceGroupDisplay rgDisplay = new ResourceGroupDisplay(resourceGroup);
        rgQueueStatus.setPoints(ResourceGroupMetricsLoader.getMetrics(resourceGroup, "Size"));
        rgQueueStatus.setQueueTable(TableConfigLoader.getConfigTable(QUEUE_TABLE_ID));
        List<ResourceForm> resources = new ArrayList<ResourceForm>();
        long startTime = System.currentTimeMillis();
        // add the resource list for selected group
        long resGrpId = Long.parseLong(rgQueueStatus.getId());

        List<Resource> allResPerGroup = resourceManagerService.getResourcesByGroup(resGrpId);

        AllResourcesForm allResourcesForm = new AllResourcesForm();
        allResourcesForm.setTable(table);

        String sortKey = rgQueueStatus.getSortingColumnName();
        if (sortKey == null || sortKey.trim().length() == 0) {
            sortKey = allResourcesForm.getTable().getDefaultSortingColumn();
        }
        SortingOrder sortType = getSortingOrder(rgQueueStatus.getSortingOrder());
        if (sortType == null) {
            sortType = getSortingOrder(allResourcesForm.getTable().getDefaultSortingOrder());
        }

        List<ResourceDisplay> allResList = new ArrayList<ResourceDisplay>();
        ResourceForm resourceForm= null;
        for (Resource resource : allResPerGroup) {
            logger.debug("Resource Name is---->" + resource.getName());
            resourceForm = new ResourceForm();
            resourceForm = prepareResourceForm(resource, resourceForm);
            resources.add(resourceForm);

            // save this for later
            ResourceDisplay resDisplay = new ResourceDisplay(resource);
            allResList.add(resDisplay);
        }
        ResourceFormComparator resourceFormComparator = new ResourceFormComparator();

        resourceFormComparator.setSortKey(sortKey);
        resourceFormComparator.setSortType(sortType);
        // Only the ResourceForm list is sorted; allResList keeps the order returned by the
        // service.
        Collections.sort(resources, resourceFormComparator);

        allResourcesForm.setSortingColumnName(sortKey);
        if (sortType != null) {
            allResourcesForm.setSortingOrder(sortType.toString());
        }
        allResourcesForm.setTotalRecords(resources.size());

        rgQueueStatus.setResourcesList(resources);
        allResourcesForm.setResourceDisplayList(allResList);
        rgQueueStatus.setAllResourcesForm(allResourcesForm);
        long endTime = System.currentTimeMillis();
        long lapTime = endTime - startTime;
        logger.debug("Time taken to get resource list was " + lapTime + " Milliseconds.");
        this.resourceGroupQueueForm = rgQueueStatus;
        request.getSession().setAttribute("resourceGroupQueue.groupId", rgQueueStatus.getId());

        logger.debug("All resources in group " + rgQueueStatus.getName() + " are: " + allResList);
        startTime = System.currentTimeMillis();
        IProgressTrackingStrategy progressTracker = (IProgressTrackingStrategy) ServiceRegistry.getDefault().lookup(IProgressTrackingStrategy.class);

        // try to load each resource currently in use
        List<ResourceUsageDisplay> resourceUsageList = new ArrayList<ResourceUsageDisplay>();
        IPersistenceService service = (IPersistenceService)ServiceRegistry.getDefault().lookup(IPersistenceService.class);
        List<ResourceUsageDisplay> usageList = new ArrayList<ResourceUsageDisplay>();
        // Usage is taken from the group entity's own resources. A user counts only when it holds
        // the resource for this group, since one resource can serve several groups.
        for (Resource resource : resourceGroup.getResources()) {
            for (ResourceUser user : resource.getUsers()) {
                if (user.getResourceGroupId() == resourceGroup.getId()) {
                    // A work order whose process cannot be loaded is left out of the usage list.
                    WorkflowProcess process = service.get(user.getResourceConsumerKey().getParentId());
                    if (process != null) {
                        CustomToken token = process.findToken(user.getId());

                        String percentComplete = progressTracker.calculatePercentComplete(token);

                        ResourceUsageDisplay ruDisplay = new ResourceUsageDisplay(resource, token);

                        ruDisplay.setProgressStatus(percentComplete);

                        usageList.add(ruDisplay);
                        logger.debug("added resource " + resource.getName());
                    }
                }
            }
        }
        // The sorted copy goes to the usage table, while rgDisplay keeps the unsorted list.
        resourceUsageList.addAll(usageList);

        rgDisplay.setResourceUsageList(usageList);

        ResourceUsageForm usageForm = new ResourceUsageForm();
        ResourceUsageDisplayComparator comparator = new ResourceUsageDisplayComparator();

        // The same sorting column and order from the form drive both the resource table and the
        // usage table.
        sortKey = rgQueueStatus.getSortingColumnName();
        if (sortKey == null || sortKey.trim().length() == 0) {
            sortKey = usageForm.getTable().getDefaultSortingColumn();
        }
        sortType = getSortingOrder(rgQueueStatus.getSortingOrder());
        if (sortType == null) {
            sortType = getSortingOrder(usageForm.getTable().getDefaultSortingOrder());
        }

        comparator.setSortKey(sortKey);
        comparator.setSortType(sortType);

        Collections.sort(resourceUsageList, comparator);

        usageForm.setSortingColumnName(sortKey);
        if (sortType != null) {
            usageForm.setSortingOrder(sortType.toString());
        }
        usageForm.setResourceUsageDisplayList(resourceUsageList);

        rgQueueStatus.setResourceUsageForm(usageForm);

        endTime = System.currentTimeMillis();
        lapTime = endTime - startTime;
        logger.debug("Time taken to get resource usage was " + lapTime + " milliseconds.");

        startTime = System.currentTimeMillis();
        @SuppressWarnings("unchecked")
		ICacheService<WorkflowProcess> cache = (ICacheService<WorkflowProcess>) ServiceRegistry.getDefault().lookup("Process Cache");
        List<QueuedWorkOrderDisplay> queuedItems = new ArrayList<QueuedWorkOrderDisplay>();
        for (ResourceGroupQueueItem queueItem : resourceGroup.getQueue()) {
            // Processes missing from the process cache are skipped, and only tokens still in
            // QUEUED status are listed.
            WorkflowProcess process = cache.get(queueItem.getResourceConsumerKey().getParentId());

            if (process != null) {
                CustomToken token = process.findToken(queueItem.getResourceConsumerKey().getId());
                if (token.getStatus() == ProcessStatus.QUEUED) {
                    QueuedWorkOrderDisplay qwoDisplay = new QueuedWorkOrderDisplay(queueItem, token);
                    queuedItems.add(qwoDisplay);
                }
            }
        }
        // Each queued item gets the ids of the items directly below and above it, and "-1" where
        // there is none. For [A, B, C], neighborsDown is [B, C, null] and neighborsUp is [null, A,
        // B]. So A gets down=B and up=-1, B gets down=C and up=A, and C gets down=-1 and up=B. An
        // empty queue leaves neighborsUp empty and the loop never runs.
        List<QueuedWorkOrderDisplay> neighborsDown = new ArrayList<QueuedWorkOrderDisplay>(queuedItems);
        if (!neighborsDown.isEmpty()) {
            neighborsDown.remove(0);
        }
        neighborsDown.add(null);

        List<QueuedWorkOrderDisplay> neighborsUp = new ArrayList<QueuedWorkOrderDisplay>(queuedItems);
        neighborsUp.add(0, null);
        // This removes by int index, dropping the last element so that neighborsUp is again as
        // long as queuedItems.
        neighborsUp.remove(queuedItems.size());
        for (int i = 0; i < queuedItems.size(); i++) {
            if (neighborsDown.get(i) != null) {
                queuedItems.get(i).setNeighborItemDownId(neighborsDown.get(i).getQueueItemId());
            }
            else {
                queuedItems.get(i).setNeighborItemDownId("-1");
            }
            if (neighborsUp.get(i) != null) {
                queuedItems.get(i).setNeighborItemUpId(neighborsUp.get(i).getQueueItemId());
            }
            else {
                queuedItems.get(i).setNeighborItemUpId("-1");
            }
        }

        rgDisplay.setQueuedItemList(queuedItems);
        rgDisplay.setQueueSize(Integer.toString(queuedItems.size()));

        rgQueueStatus.setRgDisplay(rgDisplay);
        // The id is restored to the caller's string after the form has been filled.
        rgQueueStatus.setId(strId);
        rgQueueStatus.setVisibleInUI(resourceGroup.isVisible());
        rgQueueStatus.setAllocatable(resourceGroup.isAllocatable());

        IInternalResourceService internalResourceService = (IInternalResourceService)ServiceRegistry.getDefault().lookup(IInternalResourceService.class);
        // The allocate control is forbidden when queuing is disabled for the group's resource
        // type.
        rgQueueStatus.setAllocateForbidden(internalResourceService.isResourceQueuingDisabled(resourceGroup.getResourceType().getSystemId()));

        endTime = System.currentTimeMillis();
        lapTime = endTime - startTime;
        logger.debug("Time taken to get resource queue was " + lapTime + " milliseconds.");

        request.setAttribute("TabbedQueue", "TabbedQueue");

        // Set the search criteria page fields with the appropriate values.
        request.setAttribute("Search_Criteria", allResourcesForm);

        logger.debug("Finished Populating RGForm...");
    }

    /**
     * This method is to construct the ResourceGroupQueueForm Object with
    * a ResourceGroup Object.
     * 
     * @param resGroup
     *            the instance of ResourceGroup
     * @param resGQForm
     *            the instance of ResourceGroupQueueForm
     * @return the instance of ResourceGroupQueueForm
     */
    private ResourceGroupQueueForm prepareResourceGroupQueueForm(ResourceGroup resGroup, ResourceGroupQueueForm resGQForm) {

        logger.debug("Starting----->");
        resGQForm.setId(String.valueOf(resGroup.getId()));
        resGQForm.setName(resGroup.getName());

        ResourceType resourceType = resGroup.getResourceType();
        resGQForm.setResourceTypeId(String.valueOf(resourceType.getId()));
        resGQForm.setResourceTypeName(resourceType.getName());
        logger.debug("prepareResourceGroupQueueForm()-->Ending");
        return resGQForm;

    }

    /**
     * This method is to fetch the Resource Type details of a specified resource type
     * 
     * @param actionMapping
     *            the instance of ActionMapping
     * @param actionForm
     *            the instance of ActionForm
     * @param request
     *            the instance of HttpServletRequest
     * @param response
     *            the instance of HttpServletResponse
     * @return the instance of ActionForward
     * @throws Exception
     *             if any error occurs
     */

    public ActionForward getResourceTypeDetails(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        logger.debug("getResourceTypeDetails()--> Starting");
        ResourceManagement resourceManagerService = getResourceManager();

        // Get the form object.
        ResourceForm resourceForm = (ResourceForm) actionForm;
        ResourceType resourceType = null;
        // Without a type id, the first entry in the order CommonUtils.sort returns is used. With
        // no resource types at all, both connection labels are left empty.
        if (resourceForm.getResourceTypeId() != null) {
            resourceType = resourceManagerService.getResourceType(Long.parseLong(resourceForm.getResourceTypeId()));
        }
        else {
            resourceManagerService = getResourceManager();
            List<ResourceType> lsResourceTypes = resourceManagerService.getAllResourceTypes();
            HashMap<String, String> hmResourceTypes = new HashMap<String, String>();
            for (ResourceType type : lsResourceTypes) {
                hmResourceTypes.put(String.valueOf(type.getId()), type.getName());
            }
            hmResourceTypes = (HashMap<String, String>) CommonUtils.sort(hmResourceTypes);
            String resourceTypeId = (hmResourceTypes.entrySet().iterator().hasNext()) ? hmResourceTypes.entrySet().iterator().next().getKey() : null;
            if (resourceTypeId != null) {
                resourceType = resourceManagerService.getResourceType(Long.parseLong(resourceTypeId));
            }
        }
        ResourceConnectionType connectionType = resourceType != null ? resourceType.getConnectionType() : null;

        resourceForm.setConnectionStringType(connectionType != null ? connectionType.getDisplayName() : "");

        connectionType = resourceType != null ? resourceType.getHeartbeatConnectionType() : null;

        resourceForm.setHeartBeatConnectionStringType(connectionType != null ? connectionType.getDisplayName() : "");

        logger.debug("getResourceTypeDetails()--> Ending");
        return actionMapping.findForward("resourceTypeDetails");
    }

    /**
     * This method is to set few Resources Offline.
     * 
     * @param actionMapping
     *            the instance of ActionMapping
     * @param actionForm
     *            the instance of ActionForm
     * @param request
     *            the instance of HttpServletRequest
     * @param response
     *            the instance of HttpServletResponse
     * @return the instance of ActionForward
     * @throws Exception
     *             if any error occurs
     */
    public ActionForward setMultipleResourceOffline(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        ResourceManagement resourceManagerService = getResourceManager();
        // Get the form object.
        ResourceForm resourceForm = (ResourceForm) actionForm;

        // Get the ID of the resources selected.
        String[] strResourceIds = resourceForm.getSelectedResources();
        logger.debug("Starting to Take [" + strResourceIds.length + "] number of resources offline");
        ActionMessages messages = new ActionMessages();
        for (int i = 0; i < strResourceIds.length; i++) {

		// Get the resource to be taken offline.
		Resource resource = resourceManagerService.getResource(Long.parseLong(strResourceIds[i]));
		String statusflag = resource.getAdministrationState().getStateName();

		// Only resources in the ONLINE administration state are taken offline; others are reported
		// as unable to go offline.
		if(ResourceState.ONLINE.getStateName().equals(statusflag))
		  {
		          try
		            {
		              // Taking the resource offline.
		              resourceManagerService.setResourceOffline(Long.parseLong(strResourceIds[i]));
		              logRequest(request, resource, "set offline");
		              logger.debug("Taking the resource [" + strResourceIds[i] + "] offline ");
		              messages.add("infoMessages",
		                      new ActionMessage(DISPLAY_MESSAGE, getLocalizedMessage(request, DISPLAY_MESSAGES_OFFLINED, resource.getId(), resource.getName())));
		            }
		        catch (Exception e)
		            {
		              logger.error("Cannot bring the resource offline ", e);
		              messages.add("errorMessages", new ActionMessage(DISPLAY_ERRORS, getLocalizedMessage(request, DISPLAY_ERRORS_CANT_OFFLINE, resource.getId(), resource.getName())));

		            }
		  }
		else
		 {
		   messages.add("errorMessages", new ActionMessage(DISPLAY_ERRORS, getLocalizedMessage(request, DISPLAY_ERRORS_CANT_OFFLINE, resource.getId(), resource.getName())));
		 }

	}
        saveErrors(request, messages);
        saveMessages(request, messages);
        logger.debug("setMultipleResourceOffline()----> Ending");
        return actionMapping.findForward("deleteResources");
    }

    /**
     * This is action method calling by struts controller to get the RG status history
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return the instance of ActionForward
     * @throws Exception
     */
    public ActionForward getResourceGroupStatusHistory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        ResourceGroupStatusHistoryForm statusHistoryForm = (ResourceGroupStatusHistoryForm) form;
        ResourceManagement resourceManagerService = getResourceManager();
        // The group id comes from the id that the last populateForm call kept in this user's
        // session, not from the submitted status-history form.
        ResourceGroup resourceGroup = resourceManagerService.getResourceGroup(Long.parseLong((String) request.getSession().getAttribute("resourceGroupQueue.groupId")));
        statusHistoryForm.setName(resourceGroup.getName());
        statusHistoryForm.setId(Long.toString(resourceGroup.getId()));
        ResourceHeartBeatEventLogger eventLogger = new ResourceHeartBeatEventLogger();
        List<Resource> allGroupResources = resourceManagerService.getResourcesByGroup(resourceGroup.getId());
        Collections.sort(allGroupResources, new ResourceNameComparator());

        // The dates run newest first from today's midnight. A period of 3 gives today, yesterday
        // and the day before, each at 00:00.
        List<Date> dates = getDatesForPastNumberOfDays(getHistoryPeriod());
        statusHistoryForm.setDates(dates);

        for (Resource resource : allGroupResources) {
            statusHistoryForm.addResource(resource);
            Map<Date, ResourceStatusHistory> statusHistoryMap = new HashMap<Date, ResourceStatusHistory>();
            for (Date date : dates) {
                ResourceStatusHistory statusHistory = new ResourceStatusHistory(resource.getId(), date);
                // A day is INACTIVE when the resource was created on a later calendar day. With
                // creation yesterday at 10:00, the day before yesterday is INACTIVE. Yesterday
                // itself is still evaluated, because its day string matches even though 10:00 is
                // after midnight.
                if (resource.getCreateDate() != null && ! resource.getCreateDate().before(date)
                        && (! eventLogger.getDateString(resource.getCreateDate()).equals(eventLogger.getDateString(date)))) {
                    statusHistory.setResourceState(ResourceState.INACTIVE); //resource does not exist at that time
                } else {
                    // Any heartbeat failure on a day wins. Otherwise the resource's current
                    // operational state is applied to every past day alike.
                    Integer heartbeatFailures = eventLogger.countFailureEventsForDate(resource.getId(), date);
                    if (heartbeatFailures > 0) {
                        statusHistory.setResourceState(ResourceState.HEARTBEAT_ERROR);
                        statusHistory.setHeartbeatFailures(heartbeatFailures);
                    } else if (resource.getOperationalState() == ResourceState.OFFLINE) {
                        statusHistory.setResourceState(ResourceState.OFFLINE);
                    } else {
                        statusHistory.setResourceState(ResourceState.ONLINE);}
                }
                statusHistoryMap.put(date, statusHistory);
            }
            statusHistoryForm.putResourceStatusHistoryForResource(resource.getId(), statusHistoryMap);
        }
        return mapping.findForward("resourceGroupStatusHistory");
    }

    /**
    * This method brings few resources online.
    *
    * @param actionMapping
    *            the instance of ActionMapping
    * @param actionForm
    *            the instance of ActionForm
    * @param request
    *            the instance of HttpServletRequest
    * @param response
    *            the instance of HttpServletResponse
    * @return the instance of ActionForward
    * @throws Exception
    *             if any error occurs
    */
    public ActionForward bringMultipleResourcesOnline(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
        HttpServletResponse response) throws Exception {

        // Get the form object.
        ResourceForm resourceForm = (ResourceForm) actionForm;

        // Get the ID of the resources selected.
        String[] strResourceIds = resourceForm.getSelectedResources();

        logger.debug("Starting to update [" + strResourceIds.length + "] number of resources");
        ActionMessages messages = new ActionMessages();
        List<String> unChangedResources = new ArrayList<String>();
        Collection<String> usernames = null;
        boolean canGetUser = true;
        for (int i = 0; i < strResourceIds.length; i++) {

		// Get the resource to be brought online.
		Resource resource = getResourceManager().getResource(Long.parseLong(strResourceIds[i]));
		String statusflag = resource.getAdministrationState().getStateName();
		// The user check runs before the state check, so a user-task resource with an unknown user
		// is reported as not onlined even when it is offline. Once the user list fails, later
		// resources skip this check.
		if ("04".equals(resource.getResourceType().getSystemId()) && canGetUser) {
		    try {
		        if (usernames == null) {
		            usernames = getValidUsers();
		        }
		        if (!usernames.contains(resource.getUserName())) {
		            messages.add("errorMessages", new ActionMessage(DISPLAY_ERRORS, getLocalizedMessage(request, DISPLAY_ERRORS_CANT_ONLINE, resource.getId(), resource.getName())));
		            continue;
		        }
		    } catch (NeptuneException e) {
		        canGetUser = false;
		        logger.warn("fail to get users from neptune, " + e.getLocalizedMessage());
		    }
		}
		// Only resources whose administration state is OFFLINE are brought online; the rest are
		// reported as already online.
		if(ResourceState.OFFLINE.getStateName().equals(statusflag))
		  {
		          try
		            {
		              // Bringing the resource online.
		              getResourceManager().setResourceOnline(Long.parseLong(strResourceIds[i]));
		              logRequest(request, resource, "set online");
		              logger.debug("Updating the resource [" + strResourceIds[i] + "]");
		              messages.add("infoMessages",
		                      new ActionMessage(DISPLAY_MESSAGE, getLocalizedMessage(request, DISPLAY_MESSAGES_ONLINED, resource.getId(), resource.getName())));
		            }
		        catch (Exception e)
		            {
		              logger.error("Cannot bring the resource online ", e);
		              messages.add("errorMessages", new ActionMessage(DISPLAY_ERRORS, getLocalizedMessage(request, DISPLAY_ERRORS_CANT_ONLINE, resource.getId(), resource.getName())));

		            }
		  }
		else
		 {
		   messages.add("errorMessages", new ActionMessage(DISPLAY_ERRORS, getLocalizedMessage(request, DISPLAY_ERRORS_CANT_ONLINE_ONLINE_ALREADY, resource.getId(), resource.getName())));
		 }

	}
        saveErrors(request, messages);
        saveMessages(request, messages);
        request.setAttribute("unchanged.resources", unChangedResources);
        logger.debug("bringMultipleResourcesOnline()----> Ending");
        return actionMapping.findForward("deleteResources");
    }

    private Collection<String> getValidUsers() {
        // Collections2.transform returns a lazy view, so each contains call walks the provider's
        // users again. Null users map to an empty name. Without a user provider the users cannot
        // be fetched, as when the provider fails.
        IUserProvider provider = getUserProvider();
        if (provider == null) {
            throw new NeptuneException("No User Provider is available");
        }
        return Collections2.transform(provider.getUsersWithUserTaskPermissions(), new Function<User, String>() {
            @Override
            public String apply(User input) {
                return input == null ? "" : input.getUserName();
            }
        });
    }

    private SortingOrder getSortingOrder(String sortingOrder) {
        SortingOrder result;

        // valueOf throws on a null or unknown name. Both cases become null so that callers fall
        // back to the table defaults.
        try {
            result = SortingOrder.valueOf(sortingOrder);
        } catch (Exception ex) {
            result = null;
        }

        return result;
    }

    private void logRequest(HttpServletRequest request, Resource resource, String action) {
        String name = PrincipalFinder.current(request).getName();
        logger.info("[User] " + name + ", " + resource + " " + action);
    }

    private void updatePageSize(final ResourcesListForm form, final HttpServletRequest request, final HttpServletResponse response) {
        PageSizeHandler pageSizeHandler = new PageSizeHandler("ResourceList_pageSize");
        int pageSize = pageSizeHandler.getPageSize(request, response);
        // A non-positive page size leaves the form's existing size unchanged.
        if (pageSize > 0) {
            form.setPageSize(pageSize);
        }
    }

    private class ResourceNameComparator implements Comparator<Resource> {

        @Override
        public int compare(Resource o1, Resource o2) {
            return o1.getName().compareTo(o2.getName());
        }
    }

    /**
     * A zero or negative count returns an empty list, so the history shows no days.
     */
    private List<Date> getDatesForPastNumberOfDays(int days) {
        List<Date> dates = new ArrayList<Date>();
        Calendar pastDate = getCalendarWithTimeAtStartOfDay();
        for ( int i = 0; i < days; i++ ) {
            dates.add(pastDate.getTime());
            pastDate.add(Calendar.DAY_OF_YEAR, -1);
        }
        return dates;
    }

    /**
     * This truncates to midnight in the JVM default time zone. The history dates and the
     * day-string comparisons depend on it.
     */
    private Calendar getCalendarWithTimeAtStartOfDay() {
        Calendar startOfDay = Calendar.getInstance();
        startOfDay.set(Calendar.HOUR_OF_DAY, 0);
        startOfDay.set(Calendar.MINUTE, 0);
        startOfDay.set(Calendar.SECOND, 0);
        startOfDay.set(Calendar.MILLISECOND, 0);
        return startOfDay;
    }

    private int getHistoryPeriod() {
        ISettingsProvider provider = new SettingsPluginLoader().createSettingsProvider();
        if (provider == null) {
            return DEFAULT_HISTORY_PERIOD;
        }
        String property = (String) provider.getProperties(SETTINGS_GROUP).get(PERIOD);
        // A non-numeric setting throws NumberFormatException. Only a missing key or a missing
        // provider falls back to 7 days.
        return property == null ? DEFAULT_HISTORY_PERIOD :  Integer.parseInt(property);
    }

    private IUserProvider getUserProvider() {
        // The provider is cached only once found. Null results are not stored, so the lookup is
        // retried on the next call.
        if (userProvider == null) {
            PluginManager pluginManager = Platform.getPlatform().getPluginManager();
            Collection<Extension> extensions;
            try {
                extensions = getUserProviderExtensions(pluginManager);
            } catch (Exception e) {
                logger.warn("It wasn't possible to load the User Provider extension.", e);
                return null;
            }
            if (extensions.isEmpty()) {
                logger.debug("No User Provider plugin defined.");
                return null;
            }
            // With several providers declared, only the first extension returned is used.
            if (extensions.size() > 1) {
                logger.warn("More than one User Provider specified. The first one will be used. Check the plugins configuration.");
            }
            Extension firstExtension = extensions.iterator().next();
            userProvider = getUserProviderInstance(pluginManager, firstExtension);
        }
        return userProvider;
    }

    private Collection<Extension> getUserProviderExtensions(PluginManager pluginManager) throws PluginLifecycleException {
        PluginRegistry pluginRegistry =  pluginManager.getRegistry();
        // The returned plugin is unused; the call activates the UI plugin and may throw
        // PluginLifecycleException.
        pluginManager.getPlugin(UI_PLUGIN_NAME);
        ExtensionPoint extentionPoint =  pluginRegistry.getExtensionPoint(UI_PLUGIN_NAME, USER_PROVIDER_EXTENSION_POINT);
        return extentionPoint.getAvailableExtensions();
    }

    private IUserProvider getUserProviderInstance(PluginManager pluginManager, Extension extension) {
        PluginDescriptor plugin = extension.getDeclaringPluginDescriptor();
        ClassLoader loader = pluginManager.getPluginClassLoader(plugin);
        try {
            // The class named in the "class" parameter needs an accessible no-argument
            // constructor. Any failure returns null.
            Class<?> pluginClass = loader.loadClass(extension.getParameter("class").valueAsString());
            return (IUserProvider) pluginClass.newInstance();
        } catch (Exception e) {
            logger.warn("It wasn't possible to load the User Provider plugin.", e);
        }
        return null;
    }

    /**
     * The service is looked up on first use and then reused by this instance.
     */
    private ResourceManagement getResourceManager(){
      if(this.resourceManager == null) {
        this.resourceManager = (ResourceManagement) ServiceRegistry.getDefault().lookup(ResourceManagement.class);
      }
     return this.resourceManager; 
    }

    private boolean isExportData(HttpServletRequest request) {
        // Only the exact value "export" triggers an export.
        return request.getParameter("exportData") != null
                && request.getParameter("exportData").equals("export");
    }

    private ActionMessages scheduleReleaseResource(String strId,String[] selectedIds, HttpServletRequest request) {
        ActionMessages messages = new ActionMessages();
        List<String> workOrderidList = new ArrayList<String>();
        List<String> workOrderIdErrorList = new ArrayList<String>();
        for (int i =0; i < selectedIds.length; i++) {
            // each selected id has the form "workOrderId:tokenId"
            String workOrderId = selectedIds[i].split(":")[0];
            String tokenId = selectedIds[i].split(":")[1];
            try{
                getResourceManager().releaseResource(Long.parseLong(strId), Long.parseLong(tokenId));
                workOrderidList.add(workOrderId);  
            } catch (Exception e) {
                logger.error(e);  
                workOrderIdErrorList.add(workOrderId);  
            }
        }

        // Successes and failures are each joined into one message, for example "42,43".
        if (!workOrderidList.isEmpty()) {
            messages.add("infoMessages", new ActionMessage(DISPLAY_MESSAGE, getLocalizedMessage(request, DISPLAY_MESSAGES_WO_RELEASED, 
                            workOrderidList.stream().collect(Collectors.joining(",")))));
        }
        if (!workOrderIdErrorList.isEmpty()) {
            messages.add("errorMessages", new ActionMessage(DISPLAY_ERRORS, getLocalizedMessage(request, DISPLAY_ERRORS_WO_CANT_RELEASE, 
                            workOrderIdErrorList.stream().collect(Collectors.joining(",")))));
        }
        
        return messages;
    }
}
