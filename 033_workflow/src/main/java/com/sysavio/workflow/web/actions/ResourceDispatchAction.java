/*
 * Serves the web pages for resources and resource groups: it creates, updates, deletes, lists and
 * exports resources, switches them online or offline one at a time or in bulk, reorders a group's
 * queue, and builds the group queue, usage and status-history views. Each public method casts the
 * mapped form, looks up ResourceManagement in ServiceRegistry, calls it, and fills the form or
 * request attributes before returning a named forward. Methods that write an export or an image
 * straight to the response return null instead. prepareResource and prepareResourceForm convert
 * between form strings and Resource entities, and populateForm assembles the whole group details
 * page for the queue-move, visibility and queue actions. populateForm also puts the group id in
 * the session, where getResourceGroupStatusHistory reads it, so a group view must come before a
 * status-history request in the same session.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.driver.boot.EngineDriverProperties;
import com.sysavio.workflow.driver.service.IProgressTrackingStrategy;
import com.sysavio.workflow.resourcemanager.ActionException;
import com.sysavio.workflow.resourcemanager.FinderException;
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
import com.sysavio.workflow.web.table.Table;
import com.sysavio.workflow.web.table.TableConfig;
import com.sysavio.workflow.web.util.CommonUtils;
import com.sysavio.workflow.web.util.ExportUtility;
import com.sysavio.workflow.web.util.ImageLoader;
import com.sysavio.workflow.web.util.PageSizeHandler;
import com.sysavio.workflow.web.util.PrincipalFinder;
import com.sysavio.workflow.web.util.TableConfigHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class ResourceDispatchAction extends BaseDispatchAction {

	private static final Logger logger = Logger.getLogger(ResourceDispatchAction.class);
	/**
	 * Message key for the success entries of bulk operations; the whole sentence is passed as its
	 * single argument.
	 */
	private static final String DISPLAY_MESSAGE = "resource.update.messages";
	/**
	 * Message key for the failure entries of bulk operations, also given the full sentence as its
	 * argument.
	 */
	private static final String DISPLAY_ERRORS = "resource.update.errors";

	// Constants for resource group
	private static final String QUEUE_TABLE_ID = "ResourceGroupQueueTable";
	/**
	 * Message keys that updateUIVisibility picks from according to the visibility the user asked
	 * for.
	 */
	private static final String RG_Q_SHOWINDASHBOARD_CHECKED = "resourceGroupQueue.showInDashboard.checked";
	private static final String RG_Q_SHOWINDASHBOARD_UNCHECKED = "resourceGroupQueue.showInDashboard.unChecked";

	/**
	 * Passed to ExportUtility as the message resources file name for the exported sheets.
	 */
	private static final String WORKFLOW_MESSAGE_RESOURCES_FILE_NAME = "WorkFlowMessageResources";
	/**
	 * Used twice by calculateMaxY: as the threshold and as the fixed Y-axis maximum it returns.
	 */
	private static final int MAX_HORIZONTAL_LINES_IN_JQPLOT = 6;
	/**
	 * Loaded once when the class initializes; populateForm attaches it to each AllResourcesForm,
	 * and its default sorting column and order are the fallback for the resources table.
	 */
	private static final Table table = TableConfig.getInstance().getTable("ResourceGroupResourcesTable",
        TableConfigHelper.getTableConfigFile());
	/**
	 * Holds the form most recently filled by populateForm; getResourceGroupQueue sets it to null
	 * after an export.
	 */
	private ResourceGroupQueueForm resourceGroupQueueForm = new ResourceGroupQueueForm();

	/**
	 * Creates a resource 
	 * @param actionMapping
	 * @param actionForm
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward createResource(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
	        HttpServletResponse response) throws Exception {

		logger.debug("Starting------>");
		ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(
		        ResourceManagement.class);
		try {
			ResourceForm resourceForm = (ResourceForm) actionForm;
		    Resource resource = new Resource();
			// prepareResource copies the form onto the new entity and resolves the type and groups
			// by id. A FinderException for an unknown type or group is not caught here and
			// propagates, because only ValidationException is handled.
			resource = prepareResource(resourceForm, resource, request);
			
			// The entity returned by the service carries the assigned id, which is copied back
			// into the form so the result page can show it.
			resource = resourceManager.createResource(resource);
			resourceForm.setId(String.valueOf(resource.getId()));
			// The marker attribute names the outcome, and the form is exposed under OUTPUT for the
			// postCreateResource page.
			request.setAttribute("resourceCreated", "resourceCreated");
			request.setAttribute("OUTPUT", resourceForm);
			logRequest(request, resource, "created");

		} catch (ValidationException validationException) {
			// Each error code becomes a global message built with the resource flag set to true,
			// so the code is treated as a bundle key rather than literal text.
			List<String> alErrorCodes = validationException.getErrorCodes();
			// If the exception carries no codes, the catch falls through and the method forwards
			// to postCreateResource just as it does on success.
			if (alErrorCodes != null && alErrorCodes.size() > 0) {
				ActionMessages actionMessages = new ActionMessages();
				for (String errorCode : alErrorCodes) {
					actionMessages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(errorCode, true));
				}
				saveMessages(request, actionMessages);
				return actionMapping.findForward("createResource");
			}
		}
		logger.debug("Ending------>");
		return actionMapping.findForward("postCreateResource");
	}

	/**
	 * Modify a resource
	 * @param actionMapping
	 * @param actionForm
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward updateResource(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
	        HttpServletResponse response) throws Exception {

		ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(
		        ResourceManagement.class);
		try {
			ResourceForm resourceForm = (ResourceForm) actionForm;
			// The existing entity is loaded and prepareResource overwrites its fields in place, so
			// prepareResource's return value is not needed here.
			Resource resource = resourceManager.getResource(Long.parseLong(resourceForm.getId()));
			prepareResource(resourceForm, resource, request);
			resource = resourceManager.updateResource(resource);
			resourceForm.setId(String.valueOf(resource.getId()));
			request.setAttribute("resourceUpdated", "resourceUpdated");
			request.setAttribute("OUTPUT", resourceForm);
			logRequest(request, resource, "updated");

		} catch (ValidationException validationException) {
			ArrayList<String> alErrorCodes = (ArrayList<String>) validationException.getErrorCodes();
			logger.debug("Error codes-->" + alErrorCodes);
			if (alErrorCodes != null && alErrorCodes.size() > 0) {
				ActionMessages actionMessages = new ActionMessages();
				for (String errorCode : alErrorCodes) {
					actionMessages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(errorCode, true));
				}
				saveMessages(request, actionMessages);
				// On a validation failure, update returns to the same createResource forward that
				// create uses.
				return actionMapping.findForward("createResource");
			}
		}

		return actionMapping.findForward("postCreateResource");
	}

	/**
	 * Method to delete the selected resources
	 * @param actionMapping
	 * @param actionForm
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward deleteResources(ActionMapping actionMapping, ActionForm actionForm,
	        HttpServletRequest request, HttpServletResponse response) throws Exception {

		ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(
		        ResourceManagement.class);
		ResourceForm resourceForm = (ResourceForm) actionForm;
		// Ids come from the selected checkboxes as strings, and each is parsed with Long.parseLong
		// inside the loop.
		String[] strResourceIds = resourceForm.getSelectedResources();
		logger.debug("Total Resources selected for delete --> " + strResourceIds.length);
		ActionMessages messages = new ActionMessages();

		// A failed lookup or delete only adds an error message and the loop continues.
		for (int i = 0; i < strResourceIds.length; i++) {
			Resource resource = null;
			try {
				// The resource is fetched before it is deleted so that its id and name remain
				// available for the audit log and the message afterwards.
				resource = resourceManager.getResource(Long.parseLong(strResourceIds[i]));
				boolean isDeleted = resourceManager.deleteResource(Long.parseLong(strResourceIds[i]));
				logRequest(request, resource, "deleted");
				logger.debug("The resource [" + strResourceIds[i] + "] is deleted -->" + isDeleted);

				messages.add("infoMessages", new ActionMessage(DISPLAY_MESSAGE, "Resource [" + resource.getId()
				        + "] name: [" + resource.getName() + "] deleted successfully"));
			}
			catch (Exception exception) {
				// If the lookup itself failed, resource is still null, so the message shows an
				// empty name and the raw submitted id string.
				messages
				        .add("errorMessages", new ActionMessage(DISPLAY_ERRORS, "Resource [" + strResourceIds[i]
				                + "] name: [" + (resource != null ? resource.getName() : "") + "] cannot be deleted"));

			}
		}
		// The same ActionMessages object is saved both as errors and as messages, and its entries
		// are kept apart by the infoMessages and errorMessages properties.
		saveErrors(request, messages);
		saveMessages(request, messages);
		return actionMapping.findForward("deleteResources");
	}

	/**
	 * Gets list of resources
	 * @param actionMapping
	 * @param actionForm
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward getResourcesList(ActionMapping actionMapping, ActionForm actionForm,
	        HttpServletRequest request, HttpServletResponse response) throws Exception {
		ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(
		        ResourceManagement.class);
		
		boolean exportFlag = false;
		// Export mode is on only when the exportData parameter is exactly "export"; any other
		// value or no parameter gives the normal paged page.
		exportFlag = (request.getParameter("exportData") != null
		        && request.getParameter("exportData").toString().equals("export") ? true
		        : false);
		
		ResourcesListForm resourcesListForm = (ResourcesListForm) actionForm;
		
		// Must run before the search criteria are read, so the page size the user chose shapes the
		// query.
		updatePageSize(resourcesListForm, request, response);
		SearchCriteria searchCriteria = resourcesListForm.getSearchCriteria();

        logger.debug("The Search Criteria--->" + searchCriteria);

		List<ResourceForm> resources = new ArrayList<ResourceForm>();
		
		if(exportFlag)
		{
			// For export, the window is widened to start at record 0 with Integer.MAX_VALUE
			// records, so every matching resource is exported instead of only the current page.
			searchCriteria.setStartingRecordNumber(0);
			searchCriteria.setRecordsCount(Integer.MAX_VALUE);
		}
		List<Resource> lsResources = resourceManager.getResourcesBySearchCriteria(searchCriteria);
		ResourceForm resourceForm = null;
		for (Resource resource : lsResources) {
			logger.debug("Resource Name is---->" + resource.getName());
			resourceForm = new ResourceForm();
			resourceForm = prepareResourceForm(resource, resourceForm);
			resources.add(resourceForm);
		}
		// The total shown to the pager comes from getActiveResourcesCount, not from the size of
		// this search result.
		int iTotalRecords = resourceManager.getActiveResourcesCount();
		logger.debug("Total number of records -->" + iTotalRecords);
		resourcesListForm.setTotalRecords(iTotalRecords);
		resourcesListForm.setResourcesList(resources);
		
	   // For exporting the filtered Data
        if(exportFlag)
            {

		        ExportUtility exportUtility = new ExportUtility();
		        exportUtility.exportDataToExcel(request, response, resourcesListForm, resources,TableConfigHelper.getTableConfigFile(),
		        WORKFLOW_MESSAGE_RESOURCES_FILE_NAME);
		        // Returning null tells Struts the response has already been written by the export,
		        // so no page is forwarded.
		        return null;
            }
		// The list form is exposed as its PaginationAndSortingForm supertype under Search_Criteria
		// for the paging and sorting controls.
		PaginationAndSortingForm paginationAndSortingForm = (PaginationAndSortingForm)resourcesListForm;
		request.setAttribute("Search_Criteria",paginationAndSortingForm);
		return actionMapping.findForward("resourcesList");
	}

	/**
	 * Makes a resource offline
	 * @param actionMapping
	 * @param actionForm
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward setResourceOffline(ActionMapping actionMapping, ActionForm actionForm,
	        HttpServletRequest request, HttpServletResponse response) throws Exception {
		ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(
		        ResourceManagement.class);
		logger.debug("makeResourceOffline()----> Starting");
		ResourceForm resourceForm = (ResourceForm) actionForm;
		// The returned entity is used only for the audit log line; the page gets the submitted
		// form back unchanged.
		Resource resource = resourceManager.setResourceOffline(Long.parseLong(resourceForm.getId()));
		request.setAttribute("Offline", "Offline");
		request.setAttribute("OUTPUT", resourceForm);
		logger.debug("makeResourceOffline()----> Ending");
		logRequest(request, resource, "set offline");
		return actionMapping.findForward("postCreateResource");
	}

	/**
	 * Fills resource details in create/modify screen 
	 * @param resource
	 * @param resourceForm
	 * @return
	 */
	private ResourceForm prepareResourceForm(Resource resource, ResourceForm resourceForm) {
		logger.debug("Starting----->");
		ResourceType resourceType = null;
		// Every field is copied as a string for the form; operational state, administration state
		// and resource type must be non-null, since their members are read directly.
		resourceForm.setId(String.valueOf(resource.getId()));
		resourceForm.setName(resource.getName());
		resourceForm.setConnectionString(resource.getConnectionString());
		// A null functional type is shown as an empty string.
		resourceForm.setFunctionalType((resource.getFunctionalType() != null ? resource.getFunctionalType() : ""));
		resourceForm.setOperationalStatus(resource.getOperationalState().getStateName());
		resourceForm.setHeartBeatConnectionString(resource.getHeartbeatConnectionString());
		// The conditional mixes a String and a Long, so String.valueOf(Object) is used; a null
		// frequency becomes "" and, for example, 30 becomes "30".
		resourceForm.setHeartBeatFrequency(String.valueOf((resource.getHeartbeatFrequency() == null ? "" : resource
		        .getHeartbeatFrequency())));
		resourceForm.setMaxConcurrentUsage(String.valueOf(resource.getMaxConcurrentUsers())); 
		resourceForm.setOperationalStatusId(String.valueOf(resource.getOperationalState().getId())); 
		resourceForm.setAdminStatus(resource.getAdministrationState().getStateName());
		resourceForm.setAdminStatusId(String.valueOf(resource.getAdministrationState().getId()));
		resourceForm.setIgnoreTimeout(resource.getIgnoreTimeout());
		resourceType = resource.getResourceType();
		resourceForm.setResourceTypeId(String.valueOf(resourceType.getId()));
		resourceForm.setResourceTypeName(resourceType.getName());
		
		// A TreeSet ordered by group name puts groups in display order; two groups with the same
		// name count as equal under this comparator, so only one of them is kept in this set.
		Set<ResourceGroup> set = new TreeSet<ResourceGroup>(new Comparator<ResourceGroup>() { //we need a sorted set for ui
            public int compare(ResourceGroup lhs, ResourceGroup rhs) {
                return lhs.getName().compareTo(rhs.getName());                
            }
        });
		
		set.addAll(resource.getResourceGroups());
		resourceForm.setResourceGroups(set); 
	
		// The id array is built from the resource's own collection rather than the sorted set, so
		// it follows that collection's order and includes every group, even ones that share a
		// name.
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
	 * Fills a resource with the values of the form
	 * @param resourceForm
	 * @param resource
	 * @param request
	 * @return
	 */
	private Resource prepareResource(ResourceForm resourceForm, Resource resource, HttpServletRequest request) throws FinderException {

		logger.debug(this + "prepareResource()---->Starting");
		ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(
		        ResourceManagement.class);

		resource.setName(resourceForm.getName());
		resource.setConnectionString(resourceForm.getConnectionString());
		resource.setFunctionalType(resourceForm.getFunctionalType());
		// A blank or whitespace-only heartbeat connection string is stored as null; the form value
		// must be non-null because trim is called on it.
		resource.setHeartbeatConnectionString((resourceForm.getHeartBeatConnectionString().trim().equals("") ? null
		        : resourceForm.getHeartBeatConnectionString()));
		// A null or blank frequency clears the entity's value; otherwise the text must parse as a
		// long, or NumberFormatException propagates.
		if (resourceForm.getHeartBeatFrequency() != null && !resourceForm.getHeartBeatFrequency().trim().equals("")) {
			resource.setHeartbeatFrequency(Long.parseLong(resourceForm.getHeartBeatFrequency()));
		} else {
			resource.setHeartbeatFrequency(null);
		}
		// The form's max concurrent usage must be integer text.
		resource.setMaxConcurrentUsers(Integer.parseInt(resourceForm.getMaxConcurrentUsage()) );
		resource.setIgnoreTimeout(resourceForm.getIgnoreTimeout());
		// The form's status is compared with the state names of ONLINE and OFFLINE; any other
		// value leaves the entity's administration state as it was.
		if(resourceForm.getAdminStatus().equals(ResourceState.ONLINE.getStateName()))
		{
			resource.setAdministrationState(ResourceState.ONLINE);
		}else if(resourceForm.getAdminStatus().equals(ResourceState.OFFLINE.getStateName())){
			resource.setAdministrationState(ResourceState.OFFLINE);
		}
		
		// The type is resolved by id through the service, and a FinderException for an unknown id
		// propagates, as the method declares.
		ResourceType resourceType = resourceManager.getResourceType(Long.parseLong(resourceForm.getResourceTypeId()));
		resource.setResourceType(resourceType);

		// For the resource type whose system id is "04", the user name is set to the resource name
		// as well.
		if ("04".equals(resourceType.getSystemId())) 
		{
			resource.setUserName(resourceForm.getName());
		}
		
		// Membership is rebuilt as a fresh HashSet that replaces the old groups: an empty id array
		// leaves the resource in no group, and duplicate ids collapse to one entry.
		String[] resourceGroupIds = resourceForm.getResourceGroupIds();
		Set<ResourceGroup> setResourceGroups = new HashSet<ResourceGroup>();
		for (int i = 0; i < resourceGroupIds.length; i++) {
			setResourceGroups.add(resourceManager.getResourceGroup(Long.parseLong(resourceGroupIds[i])));
		}

		resource.setResourceGroups(setResourceGroups);
		return resource;
	}

	/**
	 * Gets details of a resource
	 * @param actionMapping
	 * @param actionForm
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward getResourceDetails(ActionMapping actionMapping, ActionForm actionForm,
	        HttpServletRequest request, HttpServletResponse response) throws Exception {
		ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(
		        ResourceManagement.class);
		logger.debug("Starting---->");
		String strId = null;
		ResourceForm resourceForm = (ResourceForm) actionForm;
		strId = resourceForm.getId();
		logger.debug("Resource Id------->" + strId);
		// The form is filled from the stored entity, so values the user submitted in other fields
		// are overwritten.
		Resource resource = resourceManager.getResource(Long.parseLong(strId));
		resourceForm = prepareResourceForm(resource, resourceForm);
		// Reuses getResourceTypeDetails to fill the connection-string type labels on the same
		// form; its forward is ignored.
		getResourceTypeDetails(actionMapping, actionForm, request, response);
		request.setAttribute("TabbedModify", "TabbedModify");
		request.setAttribute("OUTPUT", resourceForm);
		logger.debug("Ending---->");
		return actionMapping.findForward("resourceDetails");
	}

	/**
	 * Makes a resource online
	 * @param actionMapping
	 * @param actionForm
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward bringResourceOnline(ActionMapping actionMapping, ActionForm actionForm,
	        HttpServletRequest request, HttpServletResponse response) throws Exception {
		ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(
		        ResourceManagement.class);
		logger.debug("Starting---->");
		String strId = null;
		ResourceForm resourceForm = (ResourceForm) actionForm;
		strId = resourceForm.getId();
		logger.debug("Resource Id------->" + strId);
		// setResourceOnline returns the updated entity, which is used only for the audit log line.
		Resource resource = resourceManager.setResourceOnline(Long.parseLong(strId));
		logRequest(request, resource, "set online");
		request.setAttribute("Online", "Online");
		request.setAttribute("OUTPUT", resourceForm);
		logger.debug("Ending---->");
		return actionMapping.findForward("postCreateResource");
	}

	/**
	 * Gives action(moveToTop) on a resource group queue 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward moveToTop(ActionMapping mapping, ActionForm form, HttpServletRequest request,
	        HttpServletResponse response) throws Exception {

		ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(
		        ResourceManagement.class);

		ResourceGroupQueueForm rgQueueStatus = (ResourceGroupQueueForm) form;
		String targetQueueItemId = rgQueueStatus.getTargetQueueItemId();
		String strId = rgQueueStatus.getId();

		logger.debug("queueID= " + strId + ", targetQueueItemID= " + targetQueueItemId);
		try {
			// The service moves the item and returns the updated group, which populateForm then
			// renders.
			ResourceGroup resourceGroup = resourceManager.moveQueueItemToTop(Long.parseLong(strId), Long
			        .parseLong(targetQueueItemId));
			populateForm(rgQueueStatus, strId, resourceGroup, request);
		}
		catch (ActionException e) {
			// The exception message is added with the resource flag set to false, so it is shown
			// as literal text. The group is then reloaded unchanged so the details page can still
			// be rendered.
			logger.error(e.getMessage());
			ActionMessages messages = new ActionMessages();
			messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(e.getMessage(), false));
			saveMessages(request, messages);

			ResourceGroup resourceGroup = resourceManager.getResourceGroup(Long.parseLong(strId));
			populateForm(rgQueueStatus, strId, resourceGroup, request);
		}
		return mapping.findForward("resourceGroupDetails");
	}

	/**
	 * Gives action(moveToBottom) on a resource group queue
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward moveToBottom(ActionMapping mapping, ActionForm form, HttpServletRequest request,
	        HttpServletResponse response) throws Exception {

		ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(
		        ResourceManagement.class);

		ResourceGroupQueueForm rgQueueStatus = (ResourceGroupQueueForm) form;
		String targetQueueItemId = rgQueueStatus.getTargetQueueItemId();
		String strId = rgQueueStatus.getId();
		try {
			logger.debug("queueID= " + strId + ", targetQueueItemID= " + targetQueueItemId);
			// Same flow as moveToTop: render the returned group on success, or the reloaded group
			// with the error text on failure.
			ResourceGroup resourceGroup = resourceManager.moveQueueItemToBottom(Long.parseLong(strId), Long
			        .parseLong(targetQueueItemId));
			populateForm(rgQueueStatus, strId, resourceGroup, request);
		}
		catch (ActionException e) {
			logger.error(e.getMessage());
			ActionMessages messages = new ActionMessages();
			messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(e.getMessage(), false));
			saveMessages(request, messages);

			ResourceGroup resourceGroup = resourceManager.getResourceGroup(Long.parseLong(strId));
			populateForm(rgQueueStatus, strId, resourceGroup, request);
		}
		return mapping.findForward("resourceGroupDetails");
	}

	/**
	 * Gives action(moveUp) on a resource group queue
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward moveUp(ActionMapping mapping, ActionForm form, HttpServletRequest request,
	        HttpServletResponse response) throws Exception {

		ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(
		        ResourceManagement.class);

		ResourceGroupQueueForm rgQueueStatus = (ResourceGroupQueueForm) form;
		String targetQueueItemId = rgQueueStatus.getTargetQueueItemId();
		// The neighbor id is the value populateForm stored as the item's up neighbor; "-1" marks
		// an item with none.
		String neighborQueueItemId = rgQueueStatus.getNeighborQueueItemId();
		String strId = rgQueueStatus.getId();
		logger.debug("queueID= " + strId + ", targetQueueItemID= " + targetQueueItemId + ", neighborQueueItemID= "
		        + neighborQueueItemId);
		try {
			// The service receives the group, the item and the neighbor it is to swap with, all
			// parsed from the form's strings.
			ResourceGroup resourceGroup = resourceManager.moveQueueItemUp(Long.parseLong(strId), Long
			        .parseLong(targetQueueItemId), Long.parseLong(neighborQueueItemId));
			populateForm(rgQueueStatus, strId, resourceGroup, request);
		}
		catch (ActionException e) {
			logger.error(e.getMessage());
			ActionMessages messages = new ActionMessages();
			messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(e.getMessage(), false));
			saveMessages(request, messages);

			ResourceGroup resourceGroup = resourceManager.getResourceGroup(Long.parseLong(strId));
			populateForm(rgQueueStatus, strId, resourceGroup, request);
		}
		return mapping.findForward("resourceGroupDetails");
	}

	/**
	 * Gives action(moveDown) on a resource group queue
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward moveDown(ActionMapping mapping, ActionForm form, HttpServletRequest request,
	        HttpServletResponse response) throws Exception {

		ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(
		        ResourceManagement.class);

		ResourceGroupQueueForm rgQueueStatus = (ResourceGroupQueueForm) form;
		String targetQueueItemId = rgQueueStatus.getTargetQueueItemId();
		// The neighbor id here is the down neighbor that populateForm stored, again "-1" for the
		// last item.
		String neighborQueueItemId = rgQueueStatus.getNeighborQueueItemId();
		String strId = rgQueueStatus.getId();
		logger.debug("queueID= " + strId + ", targetQueueItemID= " + targetQueueItemId + ", neighborQueueItemID= "
		        + neighborQueueItemId);
		try {
			// Same flow as moveUp, but with the item below; the failure path renders the reloaded
			// group with the exception message.
			ResourceGroup resourceGroup = resourceManager.moveQueueItemDown(Long.parseLong(strId), Long
			        .parseLong(targetQueueItemId), Long.parseLong(neighborQueueItemId));
			populateForm(rgQueueStatus, strId, resourceGroup, request);
		}
		catch (ActionException e) {
			logger.error(e.getMessage());
			ActionMessages messages = new ActionMessages();
			messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(e.getMessage(), false));
			saveMessages(request, messages);

			ResourceGroup resourceGroup = resourceManager.getResourceGroup(Long.parseLong(strId));
			populateForm(rgQueueStatus, strId, resourceGroup, request);
		}
		return mapping.findForward("resourceGroupDetails");
	}

	/**
	 * Gets resource groups queue details
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward getResourceGroupQueue(ActionMapping mapping, ActionForm form, HttpServletRequest request,
	        HttpServletResponse response) throws Exception {
		
		boolean exportFlag = false;
		// Export mode is on only when exportData is exactly "export".
		exportFlag = (request.getParameter("exportData") != null
		        && request.getParameter("exportData").toString().equals("export") ? true
		        : false);
		
		ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(
		        ResourceManagement.class);

		ResourceGroupQueueForm rgQueueStatus = (ResourceGroupQueueForm) form;
		// Detects Internet Explorer by an "MSIE <version>" token anywhere in the User-Agent
		// header; for example, "Mozilla/4.0 (compatible; MSIE 8.0; ...)" matches because of the
		// leading and trailing ".*".
		Matcher m = Pattern.compile("^.*MSIE (\\d{1,}[\\.0-9]{0,}).*").matcher(request.getHeader("User-Agent"));
		if (m.matches()) {
			rgQueueStatus.setIe(true);
		}
		String strId = rgQueueStatus.getId();
		logger.debug("Resource Group Id------->" + strId);
		ResourceGroup resourceGroup = resourceManager.getResourceGroup(Long.parseLong(strId));
		// Fills the form from the group, which also sets the points that calculateMaxY reads next,
		// so this call must come first.
		populateForm(rgQueueStatus, strId, resourceGroup, request);
		
		rgQueueStatus.setMaxY(calculateMaxY(rgQueueStatus.getPoints()));
		
		 // For exporting the filtered Data
        if(exportFlag)
        {
		    ExportUtility exportUtility = new ExportUtility();
	        // Exports the form that populateForm just filled in.
	        exportUtility.exportDataToExcel(request, response, rgQueueStatus,rgQueueStatus.getResourcesList(),TableConfigHelper.getTableConfigFile(),
	            WORKFLOW_MESSAGE_RESOURCES_FILE_NAME);
	        // After an export, the shared form field is cleared and null is returned because the
	        // workbook has already been written to the response.
	        resourceGroupQueueForm = null;
	        return null;
        }else
        {
		    return mapping.findForward("resourceGroupDetails");
        }
	}

	/**
	 * calculates max value on Y axis, if the max y axis value is <= 6, should return 6, otherwise null
	 */
	private Double calculateMaxY(Map<String, String> points) throws Exception {
		// Example: points "2", "5" and "3" give a maximum of 5, which is ≤ 6, so 6.0 is returned;
		// a "9" gives null and leaves the axis to jqplot; no points gives 0 and so 6.0.
		List<Double> yAxisValues = new ArrayList<Double>();

		//iterate over each y axis value and collect them in one list, so they can be sorted and max can be found.
		NumberFormat formatter = NumberFormat.getInstance(Locale.US);
		for (String yAxisValue : points.values()) {
			// Values are parsed with US number format, so "1,234.5" becomes 1234.5; text that is
			// not a number throws ParseException through the declared throws Exception.
			yAxisValues.add(formatter.parse(yAxisValue).doubleValue());
		}
		Collections.sort(yAxisValues);
		// a group with no queue history yet has no points: its maximum is 0
		Double maxY = yAxisValues.isEmpty() ? 0d : yAxisValues.get(yAxisValues.size() - 1);

		//if max value is <= minimum required by jqplot, maxY=MAX_HORIZONTAL_LINES else max value wil be selected by jqplot itself
		if (maxY <= MAX_HORIZONTAL_LINES_IN_JQPLOT)
			return Double.valueOf(MAX_HORIZONTAL_LINES_IN_JQPLOT);
		else
			return null;
	}

	/**
	 * Loads resource group queue image
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward getResourceGroupQueueImage(ActionMapping mapping, ActionForm form, HttpServletRequest request,
	        HttpServletResponse response) throws Exception {
		ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(
		        ResourceManagement.class);
		ResourceGroupQueueForm qf = (ResourceGroupQueueForm) form;
		String id = qf.getId();
		ResourceGroup group = resourceManager.getResourceGroup(Long.parseLong(id));

		// The image file is found by ImageLoader from the group's name prefixed with "Resource
		// Group ".
		File file = ImageLoader.forResourceGroupQueue("Resource Group " + group.getName());
		// The content type is set before the stream is opened. If no file exists, the response is
		// a PNG-typed response with an empty body, and the stream is still closed.
		response.setContentType("image/png");
		OutputStream os = response.getOutputStream();
		if (file.exists()) {
			InputStream is = new FileInputStream(file);
			try {
				// Copies in 4 KB chunks until read returns -1; the finally block closes the file
				// even if a write to the client fails.
				byte[] data = new byte[4096];
				int bytesRead;
				while ((bytesRead = is.read(data)) != -1) {
					os.write(data, 0, bytesRead);
				}
			} finally {
				is.close();
			}
		}
		os.close();

		// Null means Struts forwards nowhere, since the image bytes are the whole response.
		return null;
	}
	
	/**
	 * Sets whether the group's queue is visible in the UI from the form's checkbox, confirms the
	 * change with an info message, and re-renders the group page through populateForm using the
	 * group the service returns.
	 */
	public ActionForward updateUIVisibility(ActionMapping mapping, ActionForm form, HttpServletRequest request,
	        HttpServletResponse response) throws Exception {
		ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(
		        ResourceManagement.class);

		ResourceGroupQueueForm rgqForm = (ResourceGroupQueueForm) form;
		String resourceGroupIDStr = rgqForm.getId();
		// The group id must be numeric; a bad value fails here, before the service is called.
		long resourceGroupID = Long.parseLong(resourceGroupIDStr);
		
		ResourceGroup group = null;
		
		try {
			
			// Any failure is logged with the group id and rethrown, so the request ends with no
			// message and no forward.
			group = resourceManager.setResourceGroupQueueUIVisibility(resourceGroupID, rgqForm.isVisibleInUI());
				
		} catch (Exception e) {
		
			String message = "Exception while setting resource group queue visibility. "
				+ "| Resource Group ID: " + resourceGroupIDStr + " | Reason: " + e.getMessage();
			
		    logger.error(message, e);
		    throw e;
		    
		}
			
		//show message
		ActionMessages messages = new ActionMessages();
		
		// The confirmation key follows the visibility requested in the form, not the state read
		// back from the returned group.
		ActionMessage message = (rgqForm.isVisibleInUI())
				? new ActionMessage(RG_Q_SHOWINDASHBOARD_CHECKED)
				: new ActionMessage(RG_Q_SHOWINDASHBOARD_UNCHECKED);
				
		messages.add("infoMessages", message);
		saveMessages(request, messages);
			
		populateForm(rgqForm, resourceGroupIDStr, group, request);
		
		return mapping.findForward("resourceGroupDetails");
	}
	/**
	 * Builds the whole group details model: the group's id, name and type, the "Size" metric
	 * points for the chart, the group's resources sorted for the table, the list of busy usages,
	 * and the queued work orders with links to their up and down neighbors. It stores the form in
	 * the instance field and the group id in the session, and sets the TabbedQueue and
	 * Search_Criteria request attributes. The caller's strId is written back to the form at the
	 * end.
	 */
	private void populateForm(ResourceGroupQueueForm rgQueueStatus, String strId, ResourceGroup resourceGroup,
	        HttpServletRequest request) throws Exception {

		ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(
		        ResourceManagement.class);

		logger.debug("Populating RGForm...");
		// Copies the id, name and type into the form; the id read back a few lines below is the
		// one set here from the group.
		rgQueueStatus = prepareResourceGroupQueueForm(resourceGroup, rgQueueStatus);
		ResourceGroupDisplay rgDisplay = new ResourceGroupDisplay(resourceGroup);
		// The points map set here feeds both the chart and getResourceGroupQueue's calculateMaxY.
		rgQueueStatus.setPoints(ResourceGroupMetricsLoader.getMetrics(resourceGroup, "Size"));	
	
		TableConfig tableConfig = TableConfig.getInstance();
		rgQueueStatus.setQueueTable(
            tableConfig.getTable(QUEUE_TABLE_ID, TableConfigHelper.getTableConfigFile()));
		// populate the total list of resources

		List<ResourceForm> resources = new ArrayList<ResourceForm>();

		long startTime = System.currentTimeMillis();
		long resGrpId = Long.parseLong(rgQueueStatus.getId());
		List<Resource> allResPerGroup = resourceManager.getResourcesByGroup(resGrpId);
		AllResourcesForm allResourcesForm  =  new AllResourcesForm();
		allResourcesForm.setTable(table);
		// figure out sort column name and sort order
        String sortKey = rgQueueStatus.getSortingColumnName();
        // The sort column comes from the submitted form, and a null or blank value falls back to
        // the table's default column.
        if (sortKey == null || sortKey.trim().length() == 0) {
            sortKey = allResourcesForm.getTable().getDefaultSortingColumn();            
        }
        
        // getSortingOrder gives null for a missing or unknown order, which falls back to the
        // table's default order.
        SortingOrder sortType = getSortingOrder(rgQueueStatus.getSortingOrder());
        if (sortType == null) {
            sortType = getSortingOrder(allResourcesForm.getTable().getDefaultSortingOrder());
        }
        
		List<ResourceDisplay> allResList = new ArrayList<ResourceDisplay>();
		ResourceForm resourceForm = null;
		for (Resource resource : allResPerGroup) {
			logger.debug("Resource Name is---->" + resource.getName());
			resourceForm = new ResourceForm();
			resourceForm = prepareResourceForm(resource, resourceForm);
			resources.add(resourceForm);
			// Two lists are built in step: the ResourceForm list, which is sorted below and used
			// for the list and export, and the ResourceDisplay list, which stays in the service's
			// order.
			ResourceDisplay resDisplay = new ResourceDisplay(resource);
			allResList.add(resDisplay);
		 }
		ResourceFormComparator resourceFormComparator = new ResourceFormComparator();
		resourceFormComparator.setSortKey(sortKey);
		resourceFormComparator.setSortType(sortType);
		Collections.sort(resources, resourceFormComparator);
		allResourcesForm.setSortingColumnName(sortKey);
		allResourcesForm.setSortingOrder(sortType.toString());
        // The total is simply the number of resources in the group, since this table is not paged
        // by the service.
        allResourcesForm.setTotalRecords(resources.size());
		rgQueueStatus.setResourcesList(resources);
		allResourcesForm.setResourceDisplayList(allResList);
		rgQueueStatus.setAllResourcesForm(allResourcesForm);
				
		long endTime = System.currentTimeMillis();
		long lapTime = endTime - startTime;
		logger.debug("Time taken to get resource list was " + lapTime + " milliseconds.");
		// Keeps the populated form in the instance field, and the group's id in the session for
		// getResourceGroupStatusHistory.
		resourceGroupQueueForm = rgQueueStatus;
		// getResourceGroupStatusHistory reads this session attribute as its only source of the
		// group id.
		request.getSession().setAttribute("resourceGroupQueue.groupId", String.valueOf(resourceGroup.getId()));
		logger.debug("All resources in group " + rgQueueStatus.getName() + " are: " + allResList);

		startTime = System.currentTimeMillis();
		
		IProgressTrackingStrategy progressTracker = ServiceRegistry.getDefault().lookup(
		        IProgressTrackingStrategy.class);
		List<ResourceUsageDisplay> resourceUsageList = new ArrayList<ResourceUsageDisplay>();

		// The process cache is looked up by its registered name; the cast to
		// ICacheService<WorkflowProcess> is unchecked.
		@SuppressWarnings("unchecked")
		ICacheService<WorkflowProcess> cache = (ICacheService<WorkflowProcess>) ServiceRegistry.getDefault()
		        .lookup("Process Cache");
		List<ResourceUsageDisplay> usageList = new ArrayList<ResourceUsageDisplay>();
		for (Resource resource : resourceGroup.getResources()) {
			for (ResourceUser user : resource.getUsers()) {
				// Only users held for this group are shown; a resource in several groups may also
				// have users from the other groups.
				if (user.getResourceGroupId() == resourceGroup.getId()) {
					// The owning process is found by the parent id of the user's consumer key, and
					// the token by the user's own id. A process that is not in the cache is
					// skipped.
					WorkflowProcess process = cache
					        .get(user.getResourceConsumerKey().getParentId());
					if (process != null) {
						CustomToken token = process.findToken(user.getId());
						// Only tokens in BUSY status are listed, each with the percent-complete
						// text from the progress tracker.
						if (token.getStatus() == ProcessStatus.BUSY) {
							String percentComplete = progressTracker.calculatePercentComplete(token);
							ResourceUsageDisplay ruDisplay = new ResourceUsageDisplay(resource, token);
							ruDisplay.setProgressStatus(percentComplete);
							usageList.add(ruDisplay);
							logger.debug("added resource " + resource.getName());
						}
					}
				}
			}
		}
		// Both lists hold the same entries: the group display keeps the unsorted list, and the
		// usage form gets the copy sorted below.
		resourceUsageList.addAll(usageList);
		rgDisplay.setResourceUsageList(usageList);
		ResourceUsageForm usageForm = new ResourceUsageForm();
		ResourceUsageDisplayComparator comparator = new ResourceUsageDisplayComparator();
		 // figure out sort column name and sort order
        sortKey = rgQueueStatus.getSortingColumnName();
        // The same sort column and order from the submitted form are applied to the usage table,
        // with the usage table's own defaults as the fallback.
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
        usageForm.setSortingOrder(sortType.toString());
		usageForm.setResourceUsageDisplayList(resourceUsageList);
		rgQueueStatus.setResourceUsageForm(usageForm);
		endTime = System.currentTimeMillis();
		lapTime = endTime - startTime;
		logger.debug("Time taken to get resource usage was " + lapTime + " milliseconds.");

		// populate the queue list
		startTime = System.currentTimeMillis();
		List<QueuedWorkOrderDisplay> queuedItems = new ArrayList<QueuedWorkOrderDisplay>();
		// Queue items are matched to cached tokens by the consumer key's parent id and id; items
		// whose process is not cached, or whose token is not QUEUED, are left out.
		for (ResourceGroupQueueItem queueItem : resourceGroup.getQueue()) {
			WorkflowProcess process = cache.get(queueItem.getResourceConsumerKey().getParentId());
			if (process != null) {
				CustomToken token = process.findToken(queueItem.getResourceConsumerKey().getId());
				if (token.getStatus() == ProcessStatus.QUEUED) {
					QueuedWorkOrderDisplay qwoDisplay = new QueuedWorkOrderDisplay(queueItem, token);
					queuedItems.add(qwoDisplay);
				}
			}
		}

		// now populate the neighbor down and neighbor up attributes
		List<QueuedWorkOrderDisplay> neighborsDown = new ArrayList<QueuedWorkOrderDisplay>(queuedItems);
		// neighborsDown is the queue shifted up one place with null appended, so index i holds the
		// item below item i.
		if (neighborsDown.size() > 0) {
			neighborsDown.remove(0);
		}
		neighborsDown.add(null);
		// neighborsUp is shifted down one place, with null inserted at the front and the last
		// element dropped; remove(int) removes by index here. Example: A, B, C gives down = B, C,
		// null and up = null, A, B, so A gets up "-1" and down B, while C gets up B and down "-1".
		List<QueuedWorkOrderDisplay> neighborsUp = new ArrayList<QueuedWorkOrderDisplay>(queuedItems);
		neighborsUp.add(0, null);
		neighborsUp.remove(queuedItems.size());

		for (int i = 0; i < queuedItems.size(); i++) {
			if (neighborsDown.get(i) != null) {
				queuedItems.get(i).setNeighborItemDownId(neighborsDown.get(i).getQueueItemId());
			}
			else {
				// "-1" marks a missing neighbor; these ids come back as neighborQueueItemId in
				// moveUp and moveDown.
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
		// The caller's id string is written back last, overriding the id set from the group.
		rgQueueStatus.setId(strId);
		rgQueueStatus.setVisibleInUI(resourceGroup.isVisible());

		endTime = System.currentTimeMillis();
		lapTime = endTime - startTime;
		logger.debug("Time taken to get resource queue was " + lapTime + " milliseconds.");

		request.setAttribute("TabbedQueue", "TabbedQueue");
		// Search_Criteria here is the resources table's form, which carries its sort column and
		// order to the page.
		request.setAttribute("Search_Criteria", allResourcesForm);
		logger.debug("Finished Populating RGForm...");
	}
	
	/**
	 * Fills resource group queue details 
	 * @param resGroup
	 * @param resGQForm
	 * @return
	 */
	private ResourceGroupQueueForm prepareResourceGroupQueueForm(ResourceGroup resGroup,
	        ResourceGroupQueueForm resGQForm) {
		logger.debug("Starting----->");
		// The group's resource type must be non-null, since its id and name are read directly.
		ResourceType resourceType = null;
		resGQForm.setId(String.valueOf(resGroup.getId()));
		resGQForm.setName(resGroup.getName());
		
		resourceType = resGroup.getResourceType();
		resGQForm.setResourceTypeId(String.valueOf(resourceType.getId()));
		resGQForm.setResourceTypeName(resourceType.getName());

		logger.debug("prepareResourceGroupQueueForm()-->Ending");
		return resGQForm;
	}
	
	/**
	 * Resolves a resource type, either from the form's type id or, when that is null, from the
	 * first entry of the id-to-name map of all types as returned by CommonUtils.sort. It writes
	 * the display names of the type's connection and heartbeat connection types into the form,
	 * using "" when there is no type or no connection type.
	 */
	public ActionForward getResourceTypeDetails(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
	        HttpServletResponse response) throws Exception {
		logger.debug("getResourceTypeDetails()--> Starting");
		ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(
		        ResourceManagement.class);
		ResourceForm resourceForm = (ResourceForm) actionForm;
		ResourceType resourceType=null;
			String resourceTypeId;
			if (resourceForm.getResourceTypeId() != null)
				resourceType = resourceManager.getResourceType(Long.parseLong(resourceForm.getResourceTypeId()));
			else {
				resourceManager = ServiceRegistry.getDefault().lookup(
				        ResourceManagement.class);

				List<ResourceType> lsResourceTypes = resourceManager.getAllResourceTypes();

				HashMap<String, String> hmResourceTypes = new HashMap<String, String>();
				for (ResourceType resourceType1 : lsResourceTypes) {
					hmResourceTypes.put(String.valueOf(resourceType1.getId()), resourceType1.getName());
				}
				hmResourceTypes = (HashMap<String, String>) CommonUtils.sort(hmResourceTypes);
				// The first key of the sorted map is taken; with no resource types it is null, so
				// no type is loaded and both labels become "".
				resourceTypeId = hmResourceTypes.entrySet().iterator().hasNext() ? hmResourceTypes.entrySet().iterator()
				        .next().getKey() : null;
				if (resourceTypeId != null)
					resourceType = resourceManager.getResourceType(Long.parseLong(resourceTypeId));
			}

			ResourceConnectionType connectionType = null;
			connectionType = (resourceType != null) ? resourceType.getConnectionType() : null;
			resourceForm.setConnectionStringType(connectionType != null ? connectionType.getDisplayName() : "");
			connectionType = (resourceType != null) ? resourceType.getHeartbeatConnectionType() : null;
			resourceForm.setHeartBeatConnectionStringType(connectionType != null ? connectionType.getDisplayName() : "");
		
		logger.debug("getResourceTypeDetails()--> Ending");
		return actionMapping.findForward("resourceTypeDetails");
	
	}
	
	/**
	 * Takes each selected resource offline and records one message per resource, then forwards to
	 * the same page as the bulk delete.
	 */
	public ActionForward setMultipleResourceOffline(ActionMapping actionMapping, ActionForm actionForm,
	        HttpServletRequest request, HttpServletResponse response) throws Exception {

		ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(
		        ResourceManagement.class);

		ResourceForm resourceForm = (ResourceForm) actionForm;
		String[] strResourceIds = resourceForm.getSelectedResources();

		logger.debug("Starting to Take [" + strResourceIds.length + "] number of resources offline");
		ActionMessages messages = new ActionMessages();
		for (int i = 0; i < strResourceIds.length; i++) {
			// The lookup sits outside the try, so an exception here propagates and ends the
			// request; only a failure of the offline call becomes an error message.
			Resource resource = resourceManager.getResource(Long.parseLong(strResourceIds[i]));
			String statusflag = resource.getAdministrationState().getStateName();
			// Only resources whose administration state is ONLINE are switched; any other state
			// gets the "already offline" error entry.
			if (ResourceState.ONLINE.getStateName().equals(statusflag)) {
				try {
					resourceManager.setResourceOffline(Long.parseLong(strResourceIds[i]));
					logRequest(request, resource, "set offline");
					logger.debug("Taking the resource [" + strResourceIds[i] + "] offline ");
					messages.add("infoMessages", new ActionMessage(DISPLAY_MESSAGE, "Resource [" + resource.getId()
					        + "] name: [" + resource.getName() + "] successfully taken offline"));
				}
				catch (Exception e) {
					logger.error("Cannot bring the resource offline " + e.toString());
					messages.add("errorMessages", new ActionMessage(DISPLAY_ERRORS, "Resource [" + resource.getId()
					        + "] name: [" + resource.getName() + "] can not be taken offline"));
				}
			}else{
				messages.add("errorMessages", new ActionMessage(DISPLAY_ERRORS, "Resource [" + resource.getId()
				        + "] name: [" + resource.getName() + "] can not be taken offline because it is already offline"));
			}
		}

		// As in deleteResources, one message set is saved both as errors and as messages and split
		// by property name.
		saveErrors(request, messages);
		saveMessages(request, messages);

		logger.debug("setMultipleResourceOffline()----> Ending");
		return actionMapping.findForward("deleteResources");
	}

	/**
	 * Builds a per-resource, per-day status grid for the group whose id is in the session: one
	 * date for each retention day, with resources sorted by name, and a state for every resource
	 * and date.
	 */
	public ActionForward getResourceGroupStatusHistory(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		ResourceGroupStatusHistoryForm statusHistoryForm = (ResourceGroupStatusHistoryForm)form;
		ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(ResourceManagement.class);
		// The group id comes from the id that populateForm last stored in this user's session, not
		// from the submitted form. A queue view in this session must therefore come before this
		// request.
		ResourceGroup resourceGroup = 
			resourceManager.getResourceGroup(Long.parseLong((String) request.getSession().getAttribute("resourceGroupQueue.groupId")));
		statusHistoryForm.setName(resourceGroup.getName());
		statusHistoryForm.setId(Long.toString(resourceGroup.getId()));
		ResourceHeartBeatEventLogger eventLogger = new ResourceHeartBeatEventLogger();
		
		List<Resource> allGroupResources = resourceManager.getResourcesByGroup(resourceGroup.getId());
		Collections.sort(allGroupResources, new ResourceNameComparator());
		
		EngineDriverProperties props = new EngineDriverProperties();
		// The retention period is read from the engine driver properties and defaults to 7 days
		// when unset; a non-numeric value makes parseInt throw.
		String retentionDays = props.getProperty("history.resourceEvent.retention.days");
		if (retentionDays == null) {
			retentionDays = "7";
		}
		
		// The list starts at today's midnight and goes backwards one day per entry.
		List<Date> dates = getDatesForPastNumberOfDays(Integer.parseInt(retentionDays));
		statusHistoryForm.setDates(dates);
		
		for (Resource resource : allGroupResources) {
			statusHistoryForm.addResource(resource);
			Map<Date,ResourceStatusHistory> statusHistoryMap = new HashMap<Date,ResourceStatusHistory>();			
			for (Date date : dates) {
				ResourceStatusHistory statusHistory = new ResourceStatusHistory(resource.getId(), date);
				// A day is marked INACTIVE when the resource was created after that day. Example:
				// created on the 10th at 09:00, the date for the 9th is not after the create time
				// and is a different day, so it is INACTIVE. The date for the 10th falls on the
				// same day string, so it is evaluated normally.
				if (resource.getCreateDate() != null 
						&& !resource.getCreateDate().before(date) 
						&& !eventLogger.getDateString(resource.getCreateDate()).equals(eventLogger.getDateString(date))) {
					statusHistory.setResourceState(ResourceState.INACTIVE);					
				} else {
					// Heartbeat failures logged for that date take priority and are recorded with
					// their count.
					Integer heartbeatFailures = eventLogger.countFailureEventsForDate(resource.getId(), date);
					if (heartbeatFailures > 0) {
						statusHistory.setResourceState(ResourceState.HEARTBEAT_ERROR);
						statusHistory.setHeartbeatFailures(heartbeatFailures);
					} else if (resource.getOperationalState() == ResourceState.OFFLINE) {
						statusHistory.setResourceState(ResourceState.OFFLINE);
					} else {
						statusHistory.setResourceState(ResourceState.ONLINE);
					}
				}
				// Each resource gets its own map keyed by the same Date objects as the form's date
				// list.
				statusHistoryMap.put(date, statusHistory);
			}
			statusHistoryForm.putResourceStatusHistoryForResource(resource.getId(), statusHistoryMap);
		}
		return mapping.findForward("resourceGroupStatusHistory");
	}
	
	/**
	 * Brings each selected resource online, adding one success or error message per resource, and
	 * forwards to the same page as the bulk delete.
	 */
	public ActionForward bringMultipleResourcesOnline(ActionMapping actionMapping, ActionForm actionForm,
	        HttpServletRequest request, HttpServletResponse response) throws Exception {

		ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(
		        ResourceManagement.class);

		ResourceForm resourceForm = (ResourceForm) actionForm;
		String[] strResourceIds = resourceForm.getSelectedResources();

		logger.debug("Starting to update [" + strResourceIds.length + "] number of resources");
		ActionMessages messages = new ActionMessages();
		List<String> unChangedResources = new ArrayList<String>();

		for (int i = 0; i < strResourceIds.length; i++) {
			// As in the offline variant, a failed lookup propagates out of the loop instead of
			// becoming a message.
			Resource resource = resourceManager.getResource(Long.parseLong(strResourceIds[i]));
			String statusflag = resource.getAdministrationState().getStateName();
			// Only resources whose administration state is OFFLINE are switched; any other state
			// gets the "already online" error entry.
			if (ResourceState.OFFLINE.getStateName().equals(statusflag)) {
				try {
					resourceManager.setResourceOnline(Long.parseLong(strResourceIds[i]));
					logRequest(request, resource, "set online");
					logger.debug("Updating the resource [" + strResourceIds[i] + "]");
					messages.add("infoMessages", new ActionMessage(DISPLAY_MESSAGE, "Resource [" + resource.getId()
					        + "] name: [" + resource.getName() + "] successfully brought online"));
				}
				catch (Exception e) {
					logger.error("Cannot bring the resource online " + e.toString());
					messages.add("errorMessages", new ActionMessage(DISPLAY_ERRORS, "Resource [" + resource.getId()
					        + "] name: [" + resource.getName() + "] can not be brought online"));
				}
				
			}else{
				messages.add("errorMessages", new ActionMessage(DISPLAY_ERRORS, "Resource [" + resource.getId()
				        + "] name: [" + resource.getName() + "] can not be brought online because it is already online"));
			}
		}

		saveErrors(request, messages);
		saveMessages(request, messages);
		// Exposes the unChangedResources list to the page under the name "unchanged.resources".
		request.setAttribute("unchanged.resources", unChangedResources);

		logger.debug("bringMultipleResourcesOnline()----> Ending");
		return actionMapping.findForward("deleteResources");
	}
	
	/**
	 * Maps a string to the SortingOrder constant with exactly that name. A null, unknown or
	 * differently cased value makes valueOf throw, which is caught and turned into null, the
	 * callers' cue to use the table default.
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
     * Writes an INFO audit line with the current principal's name, the resource's string form and
     * the action word; PrincipalFinder.current must return a principal.
     */
    private void logRequest(HttpServletRequest request, Resource resource, String action) {
        String name = PrincipalFinder.current(request).getName();
        logger.info("[User] " + name + ", " + resource + " " + action);
    }

    private void updatePageSize(ResourcesListForm form, HttpServletRequest request, HttpServletResponse response) {
        // The page size is obtained through PageSizeHandler under the ResourceList_pageSize key; a
        // value of zero or less leaves the form's existing page size.
        PageSizeHandler pageSizeHandler = new PageSizeHandler("ResourceList_pageSize");
        int pageSize = pageSizeHandler.getPageSize(request, response);
        if (pageSize > 0) {
            form.setPageSize(pageSize);
        }
    }

    /**
     * Example: days = 3 gives today, yesterday and the day before, each at 00:00:00.000, newest
     * first; 0 or a negative count gives an empty list.
     */
    private List<Date> getDatesForPastNumberOfDays(int days) {
		List<Date> dates = new ArrayList<Date>();
		Calendar pastDate = getCalendarWithTimeAtStartOfDay();
		for (int i = 0; i < days; i++) {
			dates.add(pastDate.getTime());
			// Calendar.add on DAY_OF_YEAR carries into the year, so stepping back from 1 January
			// gives 31 December of the previous year.
			pastDate.add(Calendar.DAY_OF_YEAR, -1);
		}
		return dates;
	}

	private Calendar getCalendarWithTimeAtStartOfDay() {
		// Uses the default time zone, and zeroes the hour, minute, second and millisecond so that
		// each date marks the start of a local day.
		Calendar startOfDay = Calendar.getInstance();
		startOfDay.set(Calendar.HOUR_OF_DAY, 0);
		startOfDay.set(Calendar.MINUTE, 0);
		startOfDay.set(Calendar.SECOND, 0);
		startOfDay.set(Calendar.MILLISECOND, 0);
		return startOfDay;
	}

    /**
     * Inner class of ResourceDispatchAction.java
     * Compares two resources by their name 
     */
    private class ResourceNameComparator implements Comparator<Resource>{

    	@Override
    	public int compare(final Resource o1, final Resource o2) {    	        
    	        // Plain String ordering of the names, which is case-sensitive, so uppercase
    	        // letters sort before lowercase; a null name throws.
    	        return o1.getName().compareTo(o2.getName());    	        
    	}
    }
}
