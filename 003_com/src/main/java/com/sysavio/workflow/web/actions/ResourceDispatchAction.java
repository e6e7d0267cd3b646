/*
 * Handles the web screens for resources and resource groups as a Struts dispatch action, where
 * each public method taking a mapping, form, request and response serves one request and returns
 * the forward to render, or null once it has written an export itself. Form input becomes an
 * entity through prepareResource, and entities become forms through prepareResourceForm. Group
 * screens all end in populateForm, which fills a ResourceGroupQueueForm with the group's
 * resources, its busy usages with progress, and its queued work orders with neighbour ids. Results
 * reach the page as request attributes and saved ActionMessages. The resourceManager and
 * resourceGroupQueueForm fields belong to the action object, not to a single request.
 */
package com.sysavio.workflow.web.actions;

import com.evtario.security.UserSecurityData;
import com.sysavio.workflow.web.util.N2bbException;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.driver.EngineDriver;
import com.sysavio.workflow.driver.IEngineDriver;
import com.sysavio.workflow.driver.IProgressTrackingStrategy;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.ResourceManager;
import com.sysavio.workflow.resourcemanager.ValidationException;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceConnectionType;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroupQueueItem;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.entities.ResourceUser;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.util.SortingOrder;
import com.sysavio.workflow.web.entities.QueuedWorkOrderDisplay;
import com.sysavio.workflow.web.entities.ResourceDisplay;
import com.sysavio.workflow.web.entities.ResourceFormComparator;
import com.sysavio.workflow.web.entities.ResourceGroupDisplay;
import com.sysavio.workflow.web.entities.ResourceUsageDisplay;
import com.sysavio.workflow.web.entities.ResourceUsageDisplayComparator;
import com.sysavio.workflow.web.formbeans.AllResourcesForm;
import com.sysavio.workflow.web.formbeans.PaginationAndSortingForm;
import com.sysavio.workflow.web.formbeans.ResourceForm;
import com.sysavio.workflow.web.formbeans.ResourceGroupQueueForm;
import com.sysavio.workflow.web.formbeans.ResourceUsageForm;
import com.sysavio.workflow.web.formbeans.ResourcesListForm;
import com.sysavio.workflow.web.table.TableConfig;
import com.sysavio.workflow.web.util.CommonUtils;
import com.sysavio.workflow.web.util.ExportUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class ResourceDispatchAction extends BaseDispatchAction
{
	private static final Logger logger = Logger.getLogger(ResourceDispatchAction.class);
	/**
	 * Message key for info lines; each use passes the full sentence as the single argument, so the
	 * bundle text only needs one placeholder.
	 */
	private static final String DISPLAY_MESSAGE = "resource.update.messages";
	/**
	 * Error counterpart of DISPLAY_MESSAGE, used with the same single-argument pattern.
	 */
	private static final String DISPLAY_ERRORS = "resource.update.errors";
	/**
	 * Table id looked up in TableConfig to give the queue page its column layout.
	 */
	private static final String QUEUE_TABLE_ID = "ResourceGroupQueueTable";
	/**
	 * Status value from the security account that marks the user as inactive; createResource
	 * compares it with UserSecurityData.getStatus().
	 */
	private static final String USER_INACTIVE_STATUS = "I";
	/**
	 * Message key saved by updateUIVisibility when the group queue is made visible on the
	 * dashboard; the next constant is used when it is hidden.
	 */
	private static final String RG_Q_SHOWINDASHBOARD_CHECKED = "resourceGroupQueue.showInDashboard.checked";
	private static final String RG_Q_SHOWINDASHBOARD_UNCHECKED = "resourceGroupQueue.showInDashboard.unChecked";

	/**
	 * Set from ResourceManager.getInstance() in the constructor and assigned again in
	 * getResourceTypeDetails; every handler goes through this field.
	 */
	private ResourceManagement resourceManager;
	/**
	 * Written by populateForm with the form it has just filled, and set to null after a queue
	 * export.
	 */
	private ResourceGroupQueueForm resourceGroupQueueForm;

	/**
	 * Sets up the two instance fields; every handler after this uses the same manager reference.
	 */
	public ResourceDispatchAction()
	{
		super();
		resourceGroupQueueForm = new ResourceGroupQueueForm();
        resourceManager = ResourceManager.getInstance();
	}

	
	/**
	 * Creates a resource.
	 * 
	 * @param actionMapping
	 * @param actionForm
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */	
	public ActionForward createResource(ActionMapping actionMapping, ActionForm actionForm, 
									HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		logger.debug("Starting------>");
	    try
	    {
	         ResourceForm resourceForm = (ResourceForm) actionForm;
	         // The type is loaded before anything else because its system id decides whether a
	         // user account check is needed. A non-numeric type id makes parseLong throw
	         // NumberFormatException, which the ValidationException handler below does not catch.
	         ResourceType resourceType = (ResourceType) this.resourceManager
	               .getResourceType(Long.parseLong(resourceForm.getResourceTypeId()));

	         // Resource types with system id "04" are tied to a security account. Here the account
	         // is looked up by the form's user name, and prepareResource stores that user name on
	         // the resource.
	         if( "04".equals( resourceType.getSystemId() ) )
	         {
	         	String userName =  resourceForm.getUserName() ;
                try
                {
                    com.evtario.security.SecurityManager securityManager = com.evtario.security.SecurityManager
                          .getInstance();
                    // The account is fetched by the user name typed into the form.
                    UserSecurityData userData = securityManager.getUserSecurityData( userName );
                    // For an inactive account the form's admin status is forced to OFFLINE before
                    // prepareResource reads it, so the new resource is created offline whatever
                    // the user picked.
                    if( USER_INACTIVE_STATUS.equals( userData.getStatus() ) )
                    {
                       resourceForm.setAdminStatus( ResourceState.OFFLINE.getStateName() );
                    }
                }
                catch( N2bbException ex )
                {
                    // The lookup failure is wrapped in an unchecked exception, so it leaves the
                    // handler instead of being shown as a validation message.
                    String msg = "Failed to get information for the user: " + userName;
                    throw new RuntimeException(msg,ex);
                }  
	         }
	         Resource resource = new Resource();
	         // prepareResource copies every field, looks up the type and groups, and stamps the
	         // create date.
	         resource = prepareResource(resourceForm, resource, request) ;
	         // The manager returns the stored resource; its id is written back to the form so the
	         // result page can show or link to it.
	         resource = this.resourceManager.createResource(resource);
	         resourceForm.setId(String.valueOf(resource.getId()));
            // The attribute value only acts as a flag telling the result page which outcome to
            // render.
            request.setAttribute( "resourceCreated", "resourceCreated" );
            request.setAttribute( "OUTPUT", resourceForm );
	    }
	    catch(ValidationException e)
	    {
	    	// Each error code becomes a global message; the true argument makes Struts treat the
	    	// code as a bundle key rather than literal text.
	    	List<String> alErrorCodes = e.getErrorCodes();
		    // A ValidationException with a null or empty code list skips this block and falls
		    // through to the normal success forward.
		    if(alErrorCodes != null && alErrorCodes.size() > 0)
		    {
		    	ActionMessages actionMessages = new ActionMessages();
		    	for(String errorCode: alErrorCodes)
		    	{
		    		actionMessages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(errorCode,true));
		    	}
		     	saveMessages(request, actionMessages);
		     	// Returns to the create page so the form is shown again with the messages.
		     	return actionMapping.findForward("createResource");
		    }
	    }
	    logger.debug("Ending------>");
		return actionMapping.findForward("postCreateResource");
	}

	/**
	 * Updates an exisiting resource.
	 * 
	 * @param actionMapping
	 * @param actionForm
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward updateResource(ActionMapping actionMapping, ActionForm actionForm, 
										HttpServletRequest request, HttpServletResponse response) throws Exception
	{	
		try
		{
			ResourceForm resourceForm = (ResourceForm) actionForm;
			// Building the entity with the existing id makes the manager update that record.
			// prepareResource then overwrites every field, including the create date, which it
			// sets to now.
			Resource resource = new Resource(Long.parseLong(resourceForm.getId()));
			prepareResource(resourceForm, resource, request);
			resource = this.resourceManager.updateResource(resource);
			resourceForm.setId(String.valueOf(resource.getId()));
			// Flag attribute read by the shared result page, as with resourceCreated.
			request.setAttribute("resourceUpdated","resourceUpdated");
			request.setAttribute("OUTPUT", resourceForm);
		}
		catch(ValidationException e)
		{
			// Same error handling as createResource; the codes are logged first, and failures also
			// go back to the createResource page.
			ArrayList<String> alErrorCodes = (ArrayList<String>) e.getErrorCodes();
			logger.debug("Error codes-->" + alErrorCodes);
			if(alErrorCodes != null && alErrorCodes.size() > 0)
			{
				ActionMessages actionMessages = new ActionMessages();
				for(String errorCode : alErrorCodes)
				{
					actionMessages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(errorCode,true));
				}
				saveMessages(request, actionMessages);
				return actionMapping.findForward("createResource");
			}
		}
		return actionMapping.findForward("postCreateResource");
	}


	public ActionForward deleteResources(ActionMapping actionMapping, ActionForm actionForm,
	        HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	   ResourceForm resourceForm = (ResourceForm) actionForm;
	   String[] strResourceIds = resourceForm.getSelectedResources();
	   // Every selected id is handled on its own, and one result message is added per id.
	   logger.debug("Total Resources selected for delete --> " + strResourceIds.length);
	   ActionMessages messages = new ActionMessages();
	   for (int i = 0; i < strResourceIds.length; i++)
	   {
	      // The resource is loaded before it is deleted so that its id and name are still
	      // available for the message. A failed lookup is reported like a failed delete and the
	      // loop goes on.
	      Resource resource = null;
	      try
	      {
	         resource = resourceManager.getResource(Long.parseLong(strResourceIds[i]));
	         // The returned flag is only logged; the success message below depends only on no
	         // exception being thrown.
	         boolean isDeleted = this.resourceManager.deleteResource(Long
	               .parseLong(strResourceIds[i]));
	         logger.debug("The resource [" + strResourceIds[i] + "] is deleted -->" + isDeleted);
	         messages.add("infoMessages",
	               new ActionMessage(DISPLAY_MESSAGE, "Resource [" + resource.getId() + "] name: ["+ resource.getName() + "] deleted successfully"));
	      }
	      catch (Exception exception)
	      {
	         // If the lookup itself failed, resource is still null and the name part of the
	         // message is empty.
	         messages.add("errorMessages",
	               new ActionMessage(DISPLAY_ERRORS, "Resource [" + strResourceIds[i] + "] name: ["+ (resource != null ? resource.getName() : "") + "] cannot be deleted"));
	      }
	   }
	   // The same collection is saved both as errors and as messages. Success and failure lines
	   // are told apart by their properties, "infoMessages" and "errorMessages".
	   saveErrors(request, messages);
	   saveMessages(request, messages);

	   return actionMapping.findForward("deleteResources");
	}


	/**
	 * Gets all the resources.
	 * 
	 * @param actionMapping
	 * @param actionForm
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward getResourcesList(ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	    boolean exportFlag = false;
        // Export mode is on only when the exportData parameter is exactly "export".
        exportFlag = request.getParameter("exportData") != null
                && request.getParameter("exportData").toString().equals("export");
		
		ResourcesListForm resourcesListForm = (ResourcesListForm) actionForm;
        SearchCriteria searchCriteria = resourcesListForm.getSearchCriteria();
        logger.debug("The Search Criteria--->" + searchCriteria);
        
        List<ResourceForm> resources = new ArrayList<ResourceForm>();
        
        if (exportFlag)
        {
            // For an export the form's own criteria are widened to start at record 0 with no
            // practical limit, so every matching resource is written rather than the current page.
            searchCriteria.setStartingRecordNumber(0);
            searchCriteria.setRecordsCount(Integer.MAX_VALUE);
        }
        
        // Each entity found is turned into a ResourceForm for the page or the spreadsheet.
        List<Resource> lsResources = resourceManager.getResourcesBySearchCriteria(searchCriteria);
        ResourceForm resourceForm = null;
        for (Resource resource : lsResources)
        {
            logger.debug("Resource Name is---->" + resource.getName());
            resourceForm = new ResourceForm();
            resourceForm = prepareResourceForm(resource, resourceForm);
            resources.add(resourceForm);
        }
        // The total used for paging comes from the active-resource count, not from the size of the
        // list just loaded.
        int iTotalRecords = resourceManager.getActiveResourcesCount();
        logger.debug("Total number of records -->" + iTotalRecords);
        resourcesListForm.setTotalRecords(iTotalRecords);
        resourcesListForm.setResourcesList(resources); 
        
        if (exportFlag)
        {
            ExportUtility exportUtility = new ExportUtility();
            // The export writes the spreadsheet to the response, so null is returned and Struts
            // does not forward.
            exportUtility.exportDataToExcel(request, response, resourcesListForm ,resources);
            return null;
        }
      
        // The list form also carries the paging and sorting state; the page reads it under
        // "Search_Criteria".
        PaginationAndSortingForm paginationAndSortingForm = (PaginationAndSortingForm)resourcesListForm;
        request.setAttribute("Search_Criteria", paginationAndSortingForm);
		return actionMapping.findForward("resourcesList");
	}

	/**
	 * Makes the resource offline.
	 * 
	 * @param actionMapping
	 * @param actionForm
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward setResourceOffline(ActionMapping actionMapping, ActionForm actionForm, 
											HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		logger.debug("makeResourceOffline()----> Starting");
        ResourceForm resourceForm = (ResourceForm) actionForm;
        // Exceptions from the manager are not caught here and leave the handler.
        this.resourceManager.setResourceOffline(Long.parseLong(resourceForm.getId()));
        // Flag attribute telling the result page the resource was taken offline.
        request.setAttribute("Offline", "Offline");
        request.setAttribute("OUTPUT", resourceForm);
        logger.debug("makeResourceOffline()----> Ending");
        return actionMapping.findForward("postCreateResource");
	}

	/**
	 * It creates resource form from resource.
	 * 
	 * @param resource - Resource
	 * @param resourceForm - ResourceForm
	 * @return - ResourceForm
	 */
	private ResourceForm prepareResourceForm(Resource resource, ResourceForm resourceForm) 
	{
		logger.debug("Starting----->");
		ResourceType resourceType = null;
		resourceForm.setId(String.valueOf(resource.getId()));
        resourceForm.setName(resource.getName());
        resourceForm.setConnectionString(resource.getConnectionString());
        // A null functional type is shown as an empty string.
        resourceForm.setFunctionalType(resource.getFunctionalType() != null ? resource.
        		getFunctionalType() : "");
        // Both states and the resource type are dereferenced without null checks, so each resource
        // must have them.
        resourceForm.setOperationalStatus(resource.getOperationalState().getStateName()); 
        resourceForm.setHeartBeatConnectionString(resource.getHeartbeatConnectionString());
        // A null frequency is shown as ""; otherwise the number's text is used, for example 30
        // becomes "30".
        resourceForm.setHeartBeatFrequency(String.valueOf(resource.getHeartbeatFrequency() == null ? "" : resource.getHeartbeatFrequency()));
        resourceForm.setMaxConcurrentUsage(String.valueOf(resource.getMaxConcurrentUsers()));
        resourceForm.setOperationalStatusId(String.valueOf(resource.getOperationalState().getId()));
        resourceForm.setAdminStatus(resource.getAdministrationState().getStateName());
        resourceForm.setAdminStatusId(String.valueOf(resource.getAdministrationState().getId()));
        resourceType = resource.getResourceType();
        resourceForm.setResourceTypeId(String.valueOf(resourceType.getId()));
        resourceForm.setResourceTypeName(resourceType.getName());
        // Groups are shown ordered by upper-cased name, so "beta" and "Alpha" display as Alpha,
        // beta. Two names differing only in case compare as equal, and only the first one added
        // stays in this set.
        Set<ResourceGroup> set = new TreeSet<ResourceGroup>(new Comparator<ResourceGroup>()
		{
			@Override
			public int compare(ResourceGroup lhs, ResourceGroup rhs) 
			{
				return lhs.getName().toUpperCase().compareTo(rhs.getName().toUpperCase());
			}
		});
        set.addAll(resource.getResourceGroups());
        resourceForm.setResourceGroups(set);
        // The id array is built from the entity's own collection in its iteration order, not from
        // the sorted set, so it keeps every group even when the display set dropped one.
        Iterator<ResourceGroup> iteratorRG = resource.getResourceGroups().iterator();
		String[] strRG = new String[resource.getResourceGroups().size()];
		int i = 0;
		while(iteratorRG.hasNext())
		{
			strRG[i] = String.valueOf(iteratorRG.next().getId());
			i++;
		}
		resourceForm.setResourceGroupIds(strRG);
		logger.debug("prepareResourceForm()-->Ending");
        return resourceForm;
	}
	
	/**
     * It creates resource from resource form.
     * 
     * @param resourceForm - ResourceForm
     * @param resource - Resource
     * @return - Resource
	 * @throws FinderException 
     */
    private Resource prepareResource(ResourceForm resourceForm, Resource resource, HttpServletRequest request) 
    		throws FinderException
    {
    	logger.debug(this + "prepareResource()---->Starting");
    	resource.setName(resourceForm.getName());
        resource.setConnectionString(resourceForm.getConnectionString());
        resource.setFunctionalType(resourceForm.getFunctionalType());
        // A blank heartbeat connection string, judged after trimming, is stored as null; any other
        // value is stored untrimmed.
        resource.setHeartbeatConnectionString(resourceForm.getHeartBeatConnectionString().trim().
        		equals("") ? null : resourceForm.getHeartBeatConnectionString());
        // A null or blank frequency is stored as null; otherwise it is parsed as a long, for
        // example "30" gives 30.
        if(resourceForm.getHeartBeatFrequency() == null || resourceForm.getHeartBeatFrequency().
            trim().equals(""))
        {
            resource.setHeartbeatFrequency(null);
        }
        else
        {
            resource.setHeartbeatFrequency(Long.parseLong(resourceForm.getHeartBeatFrequency()));
        }
        // The maximum concurrent usage must be an integer string, or parseInt throws
        // NumberFormatException.
        resource.setMaxConcurrentUsers(Integer.parseInt(resourceForm.getMaxConcurrentUsage()));
        // The create date is set to now on every call, so updateResource also resets it.
        resource.setCreateDate(new Date());
        // The admin status is matched by state name. A value that is neither ONLINE nor OFFLINE
        // leaves the entity's administration state as it was.
        if(resourceForm.getAdminStatus().equals(ResourceState.ONLINE.getStateName()))
        {
            resource.setAdministrationState(ResourceState.ONLINE);
        }
        else if(resourceForm.getAdminStatus().equals(ResourceState.OFFLINE.getStateName()))
        {
            resource.setAdministrationState(ResourceState.OFFLINE);
        }
        // The type is looked up again by id instead of reusing the one createResource fetched, so
        // updateResource gets it too.
        ResourceType resourceType = resourceManager.getResourceType(Long.parseLong
            									(resourceForm.getResourceTypeId()));
        resource.setResourceType(resourceType);
        
        // Only resources of system id "04" carry the user name; other types never have it set
        // here.
        if( "04".equals( resourceType.getSystemId() ) )
        {
        	resource.setUserName( resourceForm.getUserName() );
        }
        
        // Each selected group id is fetched individually, and the resulting set replaces the
        // resource's groups. An empty selection leaves the resource with no groups.
        String[] resourceGroupIds = resourceForm.getResourceGroupIds();
        Set<ResourceGroup> setResourceGroups = new HashSet<ResourceGroup>();
        for(int i = 0; i < resourceGroupIds.length; i++)
        {
        	setResourceGroups.add(resourceManager.getResourceGroup(Long.parseLong
        			(resourceGroupIds[i])));
        }
        resource.setResourceGroups(setResourceGroups);
        return resource;
    }

	/**
	 * Gets the resource details.
	 * 
	 * @param actionMapping
	 * @param actionForm
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward getResourceDetails(ActionMapping actionMapping, ActionForm actionForm, 
											HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		logger.debug("Starting---->");
		String strId = null;
		ResourceForm resourceForm = (ResourceForm) actionForm;
		strId = resourceForm.getId();
		logger.debug("Resource Id------->" + strId);
		// The form's id is the only input; the entity is loaded and then copied into that same
		// form.
		Resource resource = resourceManager.getResource(Long.parseLong(strId));
		resourceForm = prepareResourceForm(resource, resourceForm);
		// Reuses the type-details handler on the same form. The form now holds a resource type id,
		// so that handler takes its direct lookup branch and only fills the connection type
		// labels; its forward is ignored.
		getResourceTypeDetails(actionMapping, actionForm, request, response);
		// Flag attribute selecting the tabbed modify view on the details page.
		request.setAttribute("TabbedModify","TabbedModify");
		request.setAttribute("OUTPUT", resourceForm);
		logger.debug("Ending---->");
		return actionMapping.findForward("resourceDetails");
	}
	
	/**
	 * Bring the resource online.
	 * 
	 * @param actionMapping
	 * @param actionForm
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward bringResourceOnline(ActionMapping actionMapping, ActionForm actionForm, 
											HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		logger.debug("Starting---->");
		String strId = null;
		ResourceForm resourceForm = (ResourceForm) actionForm;
		strId = resourceForm.getId();
		logger.debug("Resource Id------->" + strId);
		try 
		{
			// Only validation failures are handled here; any other exception leaves the handler.
			resourceManager.setResourceOnline(Long.parseLong(strId));
		}
		catch(ValidationException e)
		{
			ArrayList<String> alErrorCodes = (ArrayList<String>) e.getErrorCodes();
			if(alErrorCodes != null && alErrorCodes.size() > 0)
			{
				ActionMessages actionMessages = new ActionMessages();
				for(String errorCode: alErrorCodes)
				{
					// Unlike createResource, each message is stored under its own error code as
					// the property.
					actionMessages.add(errorCode, new ActionMessage(errorCode,true));
			    }
			    saveMessages(request, actionMessages);
			    // Renders the details page again, which reloads the resource, so the messages
			    // appear beside its current state.
			    return getResourceDetails(actionMapping, actionForm, request, response);
			}
		}
		// Reached on success and also when the ValidationException carried no codes.
		request.setAttribute("Online", "Online");
		request.setAttribute("OUTPUT", resourceForm);
		logger.debug("Ending---->");
		return actionMapping.findForward("postCreateResource");
	}

	/**
     * this method will be called when the user clicks on Move To Top button
     * 
     * @param mapping
     * @param form ResourceGroupQueueForm
     * @param request
     * @param response
     */
    public ActionForward moveToTop(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // The form carries the group id and the queue item to move.
        ResourceGroupQueueForm rgQueueStatus = (ResourceGroupQueueForm) form;
        String targetQueueItemId = rgQueueStatus.getTargetQueueItemId();
        String strId = rgQueueStatus.getId();
        logger.debug("queueID= " + strId + ", targetQueueItemID= " + targetQueueItemId);
        ResourceGroup resourceGroup = null;
        // The manager returns the changed group, and populateForm rebuilds the whole queue screen
        // from it.
        resourceGroup = this.resourceManager.moveQueueItemToTop(Long.parseLong(strId),
            Long.parseLong(targetQueueItemId));
        populateForm(rgQueueStatus, strId, resourceGroup, request);
        return mapping.findForward("resourceGroupDetails");
    }

    /**
     * this method will be called when the user clicks on Move To Bottom button
     * 
     * @param mapping
     * @param form ResourceGroupQueueForm
     * @param request
     * @param response
     */
    public ActionForward moveToBottom(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Mirrors moveToTop and asks the manager to move the item to the end of the queue.
        ResourceGroupQueueForm rgQueueStatus = (ResourceGroupQueueForm) form;
        String targetQueueItemId = rgQueueStatus.getTargetQueueItemId();
        String strId = rgQueueStatus.getId();
        logger.debug("queueID= " + strId + ", targetQueueItemID= " + targetQueueItemId);
        ResourceGroup resourceGroup = null;
        resourceGroup = this.resourceManager.moveQueueItemToBottom(Long.parseLong(strId),
            Long.parseLong(targetQueueItemId));
        populateForm(rgQueueStatus, strId, resourceGroup, request);

        return mapping.findForward("resourceGroupDetails");
    }

    /**
     * this method will be called when the user clicks on Move up 1 item button
     * 
     * @param mapping
     * @param form ResourceGroupQueueForm
     * @param request
     * @param response
     */
    public ActionForward moveUp(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        HttpServletResponse response) throws Exception
    {
        ResourceGroupQueueForm rgQueueStatus = (ResourceGroupQueueForm) form;
        String targetQueueItemId = rgQueueStatus.getTargetQueueItemId();
        // Moving by one step also needs the adjacent item's id. populateForm computes such ids for
        // each queued item and uses "-1" where none exists; parseLong turns that into -1.
        String neighborQueueItemId = rgQueueStatus.getNeighborQueueItemId();
        String strId = rgQueueStatus.getId();
        logger.debug("queueID= " + strId + ", targetQueueItemID= " + targetQueueItemId
            + ", neighborQueueItemID= " + neighborQueueItemId);
        ResourceGroup resourceGroup = null;
        // The group id, item id and neighbour id are parsed in that order, and any non-numeric
        // value throws NumberFormatException before the manager is called.
        resourceGroup = this.resourceManager.moveQueueItemUp(Long.parseLong(strId), Long.parseLong(targetQueueItemId),
                Long.parseLong(neighborQueueItemId));
        populateForm(rgQueueStatus, strId, resourceGroup, request);
        return mapping.findForward("resourceGroupDetails");
    }

    /**
     * this method will be called when the user clicks on move down 1 item button
     * 
     * @param mapping
     * @param form ResourceGroupQueueForm
     * @param request
     * @param response
     */
    public ActionForward moveDown(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Same inputs as moveUp; the neighbour here is the item below.
        ResourceGroupQueueForm rgQueueStatus = (ResourceGroupQueueForm) form;
        String targetQueueItemId = rgQueueStatus.getTargetQueueItemId();
        String neighborQueueItemId = rgQueueStatus.getNeighborQueueItemId();
        String strId = rgQueueStatus.getId();
        logger.debug("queueID= " + strId + ", targetQueueItemID= " + targetQueueItemId
            + ", neighborQueueItemID= " + neighborQueueItemId);
        ResourceGroup resourceGroup = null;
        // Passes the neighbour below so the manager can swap the two items.
        resourceGroup = resourceManager.moveQueueItemDown(Long.parseLong(strId), Long
            .parseLong(targetQueueItemId), Long.parseLong(neighborQueueItemId));
        populateForm(rgQueueStatus, strId, resourceGroup, request);
        return mapping.findForward("resourceGroupDetails");
    }
    
    /**
     * Returns the Resource Group Queue
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return ActionForward
     * @throws Exception
     */
    public ActionForward getResourceGroupQueue(ActionMapping mapping, ActionForm form, 
																HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        boolean exportFlag = false;
        // Uses the same export switch as getResourcesList.
        exportFlag = request.getParameter("exportData") != null
                        && request.getParameter("exportData").toString().equals("export");
        ResourceGroupQueueForm rgQueueStatus = (ResourceGroupQueueForm) form;
        String strId = rgQueueStatus.getId();
        logger.debug("Resource Group Id------->" + strId);
        // The group is loaded fresh, and populateForm fills the form with its resources, usages
        // and queue.
        ResourceGroup resourceGroup = resourceManager.getResourceGroup(Long.parseLong(strId));
        populateForm(rgQueueStatus, strId, resourceGroup, request);
        
        if (exportFlag)
        {
            ExportUtility exportUtility = new ExportUtility();
            // This exports the form that populateForm just filled in, and then clears
            // the field. Returning null tells Struts not to forward, because the export has
            // already written the response.
            exportUtility.exportDataToExcel(request, response, rgQueueStatus, rgQueueStatus.getResourcesList());
            resourceGroupQueueForm = null;
            return null;
        }

        // The normal path renders the group page from the form populateForm filled.
        return mapping.findForward("resourceGroupDetails");
    }
    
    /**
     * Updates the UI State
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return ActionForward
     * @throws Exception
     */
    public ActionForward updateUIVisibility(ActionMapping mapping, ActionForm form, 
       HttpServletRequest request, HttpServletResponse response) throws Exception
    {  
       ResourceGroupQueueForm rgqForm = (ResourceGroupQueueForm)form;	
       String resourceGroupIDStr = rgqForm.getId();
       // A non-numeric id throws here, before any change is made.
       long resourceGroupID = Long.parseLong(resourceGroupIDStr);
       
       try
       {
    	   // A failure is logged with the group id and thrown again, so no info message is saved
    	   // for it.
    	   resourceManager.setResourceGroupQueueUIVisibility(resourceGroupID, rgqForm.isVisibleInUI());
       }
       catch (Exception e)
       {
    	 String message = "Exception while setting resource group queue visibility. | Resource Group ID: " 
    		 + resourceGroupIDStr + " | Reason: " + e.getMessage();
         logger.error(message, e);
         throw e;		 
       }
       
       ActionMessages messages = new ActionMessages();
       // The message key follows the requested visibility, not a value read back from storage.
       ActionMessage message = rgqForm.isVisibleInUI() ? 
          new ActionMessage(RG_Q_SHOWINDASHBOARD_CHECKED) : new ActionMessage(RG_Q_SHOWINDASHBOARD_UNCHECKED);
       messages.add("infoMessages", message);
       saveMessages(request, messages);
       // The group is reloaded after the change, so populateForm reads the new visibility from the
       // entity.
       ResourceGroup resourceGroup = resourceManager.getResourceGroup(resourceGroupID);       
       populateForm(rgqForm, resourceGroupIDStr, resourceGroup, request);
       return mapping.findForward("resourceGroupDetails");
   }    
	
	/**
     * Gets the resource group details
     * 
     * @param rgQueueStatus
     * @param strId
     * @param resourceGroup
     * @param request
     * @throws Exception
     */
    private void populateForm(ResourceGroupQueueForm rgQueueStatus, String strId,
        ResourceGroup resourceGroup, HttpServletRequest request) throws Exception
    {
        logger.debug("Populating RGForm...");
        // The engine driver supplies the tokens that decide which usages and queue items are
        // shown.
        IEngineDriver engineDriver = EngineDriver.getInstance();
        // Must run first, because it writes the group id onto the form, and that id is read back a
        // few lines below.
        rgQueueStatus = prepareResourceGroupQueueForm(resourceGroup, rgQueueStatus);
        ResourceGroupDisplay rgDisplay = new ResourceGroupDisplay(resourceGroup);
        
        TableConfig tableConfig = TableConfig.getInstance(); 
        rgQueueStatus.setQueueTable(tableConfig.getTable(QUEUE_TABLE_ID));

        List<ResourceForm> resources = new ArrayList<ResourceForm>();
        long resGrpId = Long.parseLong(rgQueueStatus.getId());
        List<Resource> allResPerGroup = this.resourceManager.getResourcesByGroup(resGrpId);
        AllResourcesForm allResourcesForm = new AllResourcesForm();
        // A blank sort column falls back to the resources table's default; an order that
        // getSortingOrder cannot parse becomes null and falls back to the table's default order.
        String sortKey = rgQueueStatus.getSortingColumnName();
        if (sortKey == null || sortKey.trim().length() == 0 ) 
        {
         	sortKey = allResourcesForm.getTable().getDefaultSortingColumn() ;
        }
        SortingOrder sortType = getSortingOrder(rgQueueStatus.getSortingOrder());
        if (sortType == null) 
        {
         	sortType = getSortingOrder(allResourcesForm.getTable().getDefaultSortingOrder()) ;
        }
        
        List<ResourceDisplay> allResList = new ArrayList<ResourceDisplay>();
        ResourceForm resourceForm = null;
        // Builds two lists from the same resources: forms, which are sorted below, and display
        // objects, which stay in the order the manager returned.
        for (Resource resource : allResPerGroup)
        {
            logger.debug("Resource Name is---->" + resource.getName());
            resourceForm = new ResourceForm();
            resourceForm = prepareResourceForm(resource, resourceForm);
            resources.add(resourceForm);
            ResourceDisplay resDisplay = new ResourceDisplay(resource);
            allResList.add(resDisplay);
        }
        ResourceFormComparator resourceFormComparator = new ResourceFormComparator();
        resourceFormComparator.setSortKey(sortKey);
        resourceFormComparator.setSortType(sortType);
    		
     	// Only the form list is sorted; allResList keeps the manager's order.
     	Collections.sort(resources, resourceFormComparator);
     	allResourcesForm.setSortingColumnName( sortKey );
     	allResourcesForm.setSortingOrder( sortType.toString() ) ;
        // The total is simply the number of resources in the group, so the page has no paging
        // beyond this list.
        int iTotalRecords = resources.size();
        allResourcesForm.setTotalRecords(iTotalRecords);
        rgQueueStatus.setResourcesList(resources);
        allResourcesForm.setResourceDisplayList(allResList);
        rgQueueStatus.setAllResourcesForm( allResourcesForm );
        // The populated form is also kept in an instance field.
        this.resourceGroupQueueForm = rgQueueStatus;
    	
        logger.debug("All resources in group " + rgQueueStatus.getName() + " are: " + allResList);
        
        /* Use the progress tracking strategy to generate a percentage progress string
         * to be used in the Tabular Views of the Resource Group Queue Display 
        */
        IProgressTrackingStrategy progressTracker = engineDriver.getProgressTrackingStrategy();
        List<ResourceUsageDisplay> resourceUsageList = new ArrayList<ResourceUsageDisplay>();
        List<ResourceUsageDisplay> usageList = new ArrayList<ResourceUsageDisplay>();
        // A usage row is made for every user of every resource in the group that belongs to this
        // group and whose token is BUSY, together with its percent complete.
        for (Resource resource : resourceGroup.getResources())
        {
        	for (ResourceUser user : resource.getUsers())
        	{
        		if (user.getResourceGroupId() == resourceGroup.getId())
        		{
        			CustomToken token = engineDriver.getToken(user.getId());
        			if (token.getStatus() == ProcessStatus.BUSY)
        			{
                        String percentComplete = progressTracker.calculatePercentComplete(token);
        				ResourceUsageDisplay ruDisplay = new ResourceUsageDisplay(resource, token);
        				ruDisplay.setProgressStatus(percentComplete);
        				usageList.add(ruDisplay);
        				logger.debug("added resource " + resource.getName());
        			} 
        		}
        	}
        }
        
    	// The copy is sorted for the usage table, while the group display keeps the unsorted
    	// original list, because the two are separate list objects.
    	resourceUsageList.addAll(usageList);
    	rgDisplay.setResourceUsageList(usageList);
        ResourceUsageForm usageForm = new ResourceUsageForm();
        ResourceUsageDisplayComparator comparator = new ResourceUsageDisplayComparator();
        
        // The same sort column and order from the form are reused, now falling back to the usage
        // table's defaults.
        sortKey = rgQueueStatus.getSortingColumnName();
        if (sortKey == null || sortKey.trim().length() == 0 ) 
        {
         	sortKey = usageForm.getTable().getDefaultSortingColumn() ;
        }
        sortType = getSortingOrder(rgQueueStatus.getSortingOrder());
        if (sortType == null) 
        {
         	sortType = getSortingOrder(usageForm.getTable().getDefaultSortingOrder()) ;
        }
        
        //Retrieves sorting key and sorting type from another page before applying it to this table
        comparator.setSortKey(sortKey);
        comparator.setSortType(sortType);
        Collections.sort(resourceUsageList, comparator);
        // The effective sort is written back so the usage table header shows the sort that was
        // applied.
        usageForm.setSortingColumnName( sortKey );
        usageForm.setSortingOrder( sortType.toString() ) ;
        
        //Sets the list after sorting
        usageForm.setResourceUsageDisplayList(resourceUsageList);
        rgQueueStatus.setResourceUsageForm(usageForm);

        List<QueuedWorkOrderDisplay> queuedItems = new ArrayList<QueuedWorkOrderDisplay>();
        // Only queue items whose token is QUEUED are listed, in the order the queue returns them.
        for (ResourceGroupQueueItem queueItem : resourceGroup.getQueue().getQueuedItems())
        {
        	long tokenId = queueItem.getTokenId();
        	CustomToken token = engineDriver.getToken(tokenId);
        	if (token.getStatus() == ProcessStatus.QUEUED)
        	{
        		QueuedWorkOrderDisplay qwoDisplay = new QueuedWorkOrderDisplay(queueItem, token);
        		queuedItems.add(qwoDisplay);
        	}
         }
        // The down-neighbour list is the queue shifted left with a trailing null. For queued [A,
        // B, C] it becomes [B, C, null].
        List<QueuedWorkOrderDisplay> neighborsDown = new ArrayList<QueuedWorkOrderDisplay>(queuedItems);
        if (neighborsDown.size() > 0)
        {
        	neighborsDown.remove(0);
        }
        neighborsDown.add(null);
        
        // The up-neighbour list is the queue shifted right. Inserting null at 0 gives [null, A, B,
        // C], and remove(int) at index size() drops the last entry, giving [null, A, B]. An empty
        // queue yields an empty list, and the loop below does not run.
        List<QueuedWorkOrderDisplay> neighborsUp = new ArrayList<QueuedWorkOrderDisplay>(queuedItems);
        neighborsUp.add(0, null);
        neighborsUp.remove(queuedItems.size());
        
        // Item i gets the ids of items i+1 and i-1, with "-1" at either end. For [A, B, C], A has
        // up "-1" and down B, and C has up B and down "-1".
        for (int i=0; i<queuedItems.size(); i++)
        {
        	if (neighborsDown.get(i) != null)
        	{	
        		queuedItems.get(i).setNeighborItemDownId(neighborsDown.get(i).getQueueItemId());
        	} else {
        		queuedItems.get(i).setNeighborItemDownId("-1");
        	}
        	if (neighborsUp.get(i) != null)
        	{
        		queuedItems.get(i).setNeighborItemUpId(neighborsUp.get(i).getQueueItemId());
        	} else {
        		queuedItems.get(i).setNeighborItemUpId("-1");
        	}
        	
        } 
        rgDisplay.setQueuedItemList(queuedItems);
        // The queue size counts only the QUEUED items kept above, not every item in the queue.
        rgDisplay.setQueueSize(Integer.toString(queuedItems.size()));
        rgQueueStatus.setRgDisplay(rgDisplay);
        // Restores the id string the caller passed in, after prepareResourceGroupQueueForm wrote
        // its own.
        rgQueueStatus.setId(strId);
        rgQueueStatus.setVisibleInUI(resourceGroup.isVisible());
        request.setAttribute("TabbedQueue", "TabbedQueue");
        // The page's sorting state refers to the resources table of this screen.
        request.setAttribute("Search_Criteria", allResourcesForm);
        
        logger.debug("Finished Populating RGForm...");
    }
    
    /**
     * It creates ResourceGroupQueue form from resource group.
     * 
     * @param resGroup - ResourceGroup
     * @param resGQForm - ResourceGroupQueueForm
     * @return - ResourceGroupQueueForm
     */
    private ResourceGroupQueueForm prepareResourceGroupQueueForm(ResourceGroup resGroup, ResourceGroupQueueForm resGQForm) 
    {
    	logger.debug("Starting----->");
		ResourceType resourceType = null;
		// Copies only the group's id, name and type onto the form; populateForm fills the lists.
		resGQForm.setId(String.valueOf(resGroup.getId()));
		resGQForm.setName(resGroup.getName());
        resourceType = resGroup.getResourceType();
        resGQForm.setResourceTypeId(String.valueOf(resourceType.getId()));
        resGQForm.setResourceTypeName(resourceType.getName());

		logger.debug("prepareResourceGroupQueueForm()-->Ending");
        return resGQForm;
	}
    
    public ActionForward getResourceTypeDetails(ActionMapping actionMapping, ActionForm actionForm, 
			HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		logger.debug("getResourceTypeDetails()--> Starting");
		ResourceForm resourceForm = (ResourceForm) actionForm;
		ResourceType resourceType = null;		
        // With a type id on the form that type is used; otherwise a default type is picked.
        if(resourceForm.getResourceTypeId() != null)
	    {
        	resourceType = resourceManager.getResourceType(Long.parseLong(resourceForm.getResourceTypeId()));
	    }
        else
        {
        	// Assigns the shared field again from the singleton before listing all types.
        	resourceManager = ResourceManager.getInstance();
    	    List<ResourceType> lsResourceTypes = resourceManager.getAllResourceTypes();
    	    HashMap<String, String> hmResourceTypes = new HashMap<String, String>();
    	    
            for(ResourceType resourceType1: lsResourceTypes)
    	    {
                hmResourceTypes.put(String.valueOf(resourceType1.getId()), resourceType1.getName());
            }
            // The default is the first entry in the iteration order of the map returned by
            // CommonUtils.sort.
            hmResourceTypes = (HashMap<String, String>) CommonUtils.sort(hmResourceTypes);
            String resourceTypeId = hmResourceTypes.entrySet().iterator().hasNext() ? (String) ((Map.Entry) hmResourceTypes.
            	entrySet().iterator().next()).getKey() : null;
            // With no resource types at all, resourceType stays null and both labels below become
            // empty strings.
            if(resourceTypeId != null)
            {
            	resourceType = resourceManager.getResourceType((Long.parseLong(resourceTypeId)));
            }
        }        
        ResourceConnectionType connectionType = null;   
        connectionType = resourceType != null ? resourceType.getConnectionType() : null;
	    // The connection string and heartbeat labels come from the type's connection types, and a
	    // missing connection type gives "".
	    resourceForm.setConnectionStringType(connectionType != null ? connectionType.getDisplayName() : "");
	    connectionType = resourceType != null ? resourceType.getHeartbeatConnectionType() : null;
	    resourceForm.setHeartBeatConnectionStringType(connectionType != null ? 
	    		connectionType.getDisplayName() : "");
	    logger.debug("getResourceTypeDetails()--> Ending");
	    return actionMapping.findForward("resourceTypeDetails");
	}  
    
    /**
     * Set multiple selected resource offline
     * 
     * @param actionMapping
     * @param actionForm
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward setMultipleResourceOffline(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception
    {
      ResourceForm resourceForm = (ResourceForm) actionForm;
      ResourceState resourceState = null;
      String[] strResourceIds = resourceForm.getSelectedResources();
      logger.debug("Starting to Take [" + strResourceIds.length + "] number of resources offline");
      ActionMessages messages = new ActionMessages();
      for( int i = 0; i < strResourceIds.length; i++)
      {
          // The lookup is outside the try, so a bad id or failed lookup throws out of the handler
          // and ends the whole batch, with no messages saved.
          Resource resource = resourceManager.getResource(Long.parseLong(strResourceIds[i]));
          resourceState = resource.getAdministrationState();
          String statusflag = resourceState.getStateName();
          // Only resources that are currently ONLINE are changed. A failure here is logged
          // and reported to the user.
          if( ResourceState.ONLINE.getStateName().equals( statusflag ) )
          {
	          try 
	          {
	             this.resourceManager.setResourceOffline(Long.parseLong(strResourceIds[i]));
	             logger.debug("Taking the resource [" + strResourceIds[i] + "] offline ");
	             messages.add("infoMessages",
	                   new ActionMessage(DISPLAY_MESSAGE, "Resource [" + resource.getId()
	                         + "] name: [" + resource.getName() + "] successfully taken offline"));
	          }
	          catch( Exception e)
	          {
                // A failure on one resource is recorded as an error message, and the loop goes on
                // with the next id.
                logger.error("Cannot bring the resource offline " + e.toString());
                messages.add("errorMessages",
                      new ActionMessage(DISPLAY_ERRORS, "Resource [" + resource.getId()
                            + "] name: [" + resource.getName() + "] can not be taken offline"));
	          }
          }
          else
          {
              // Any state other than ONLINE is reported as already offline.
              messages.add("errorMessages",
               new ActionMessage(DISPLAY_ERRORS, "Resource [" + resource.getId()
                     + "] name: [" + resource.getName() + "] can not be taken offline because it is already offline"));
          }
      }
      // Saved under both keys, as in deleteResources, and the same result page is used.
      saveErrors(request, messages);
      saveMessages(request, messages);
      logger.debug("setMultipleResourceOffline()----> Ending");
      return actionMapping.findForward("deleteResources");
    }
    
    /**
     * Sets multiple resource online
     * 
     * @param actionMapping
     * @param actionForm
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward bringMultipleResourcesOnline(ActionMapping actionMapping, ActionForm actionForm,
         HttpServletRequest request, HttpServletResponse response) throws Exception
    {
      ResourceForm resourceForm = (ResourceForm) actionForm;
      ResourceState resourceState = null;
      String[] strResourceIds = resourceForm.getSelectedResources();
      logger.debug("Starting to update [" + strResourceIds.length + "] number of resources");
      ActionMessages messages = new ActionMessages();
      // Names of resources that could not be brought online are gathered here and given to the
      // page as a request attribute, not as messages.
      List<String> unChangedResources = new ArrayList<String>();
      for( int i = 0; i < strResourceIds.length; i++)
      {
          // As in the offline batch, a failed lookup leaves the handler and ends the batch.
          Resource resource = resourceManager.getResource(Long.parseLong(strResourceIds[i]));
          resourceState = resource.getAdministrationState();
          String statusflag = resourceState.getStateName();
          // Only resources whose admin state is OFFLINE are switched.
          if( ResourceState.OFFLINE.getStateName().equals( statusflag ) )
          {
	          try 
	          {
	             this.resourceManager.setResourceOnline(Long.parseLong(strResourceIds[i]));
	             logger.debug("Updating the resource [" + strResourceIds[i] + "]");
	             messages.add("infoMessages",
	                   new ActionMessage(DISPLAY_MESSAGE, "Resource [" + resource.getId()
	                         + "] name: [" + resource.getName() + "] successfully brought online"));
	          }
	          catch(ValidationException e)
	          {
	             // A validation failure records the name only when it carries error codes; without
	             // codes the resource is neither reported nor listed.
	             ArrayList<String> alErrorCodes = (ArrayList<String>) e.getErrorCodes();
	             if(alErrorCodes != null && alErrorCodes.size() > 0)
	             {
	             	unChangedResources.add(resource.getName());
	             }
	          }
	          catch( Exception e )
	          {
                  logger.error("Cannot bring the resource online " + e.toString());
                  // Any other failure is logged, and the name is added to the unchanged list.
                  unChangedResources.add(resource.getName());
	          }
          }
          else
          {
              // Any state other than OFFLINE is reported as already online.
              messages.add("errorMessages",
               new ActionMessage(DISPLAY_ERRORS, "Resource [" + resource.getId()
                     + "] name: [" + resource.getName() + "] can not be brought online because it is already online"));
          }
      }
      saveErrors(request, messages);
      saveMessages(request, messages);
      // Read by the result page to list the resources that stayed offline.
      request.setAttribute("unchanged.resources", unChangedResources);
      logger.debug("bringMultipleResourcesOnline()----> Ending");
      return actionMapping.findForward("deleteResources");
    }
   
    /**
     * Returns SortingOrder Enum based on given sortingOrder
     * @param sortingOrder
     * @return SortingOrder
     */
    private SortingOrder getSortingOrder(String sortingOrder)
    {
       	SortingOrder result ;
       	try
       	{
       		// The text must match a constant name exactly, including case. Enum.valueOf throws
       		// NullPointerException for null and IllegalArgumentException for an unknown name, and
       		// both end up as null.
       		result = SortingOrder.valueOf(sortingOrder);
       	}
       	catch(Exception ex)
       	{
       		// Callers treat null as "use the table's default order".
       		result = null;
       	}
       	
       	return result ;
    }
    
}
