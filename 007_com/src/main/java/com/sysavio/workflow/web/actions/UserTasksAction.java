/*
 * Builds the list of open tasks the logged-in user may see, grouped by template and node, and can
 * export that list as a spreadsheet. getUserTasks picks the resource to show: the one named on the
 * form if the user may view it, otherwise the logged-in user. getResourceList works out the
 * visible set from the session credentials. That set is either the user's own resource or, with
 * the Perform Tasks section, every resource in the user's groups. populateUserTasks then walks the
 * chosen resource's assignments, applies the template, task and group filters, and puts the
 * resulting groups on the form.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.auth.Credentials;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceUser;
import com.sysavio.workflow.web.formbeans.UserTask;
import com.sysavio.workflow.web.formbeans.UserTaskGroup;
import com.sysavio.workflow.web.formbeans.UserTasksForm;
import com.sysavio.workflow.web.util.CommonUtils;
import com.sysavio.workflow.web.util.ExportUtility;
import com.sysavio.workflow.web.util.TableConfigHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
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
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * Type-specific Struts Action class that provides common behavior to the application
 * 
 * @see org.apache.struts.actions.DispatchAction
 * 
 * 
 */
public class UserTasksAction extends BaseDispatchAction {
    
	/** Logger. */
	private static final Logger logger = Logger.getLogger(UserTasksAction.class);

	/** Convenience constants */
	private static final String EMPTY_STRING = "";

	/** error message resources */
	private static final String RESOURCE_NOT_FOUND_FOR = "No Resource Found for ";
	/**
	 * These texts are shown as they stand, not looked up as keys, because the messages are built
	 * with the resource flag set to false.
	 */
	private static final String TASKS_NOT_FOUND_FOR = "No Tasks Found for ";
	private static final String NO_MATCHING_RECORD = "No Matching Record";

	/**
	 * Message bundle name passed to the Excel export.
	 */
	private static final String WORKFLOW_MESSAGE_RESOURCES_FILE_NAME = "WorkFlowMessageResources";
	
	/**
	 * Method called by reflection from Struts execute.
	 * 
	 * @param mapping ActionMapping
	 * @param form ActionForm
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward getUserTasks(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
        throws Exception {

		UserTasksForm userTasksForm = (UserTasksForm)form;
		
		// Get user name
		String userName = this.getUserName(request,form);
		logger.debug("User Name from ActionForm: "+userName);
		// Check for resource associated with the user
	    ActionMessages errors = new ActionMessages();
		// Adds a message to errors when the logged-in user has no resource; the set is then empty
		// and everything below is skipped.
		Set<Resource> resourceList = getResourceList(request, errors);
		logger.debug("Resources List Size: "+resourceList.size());
		
		if (resourceList.size() != 0) {
		    
		    // Only resources from the user's own list can be viewed
		    if (!isListedResource(userName, resourceList)) {
		    	// A resource the user may not view is replaced by the user's own, and the form is
		    	// updated so the page shows whose tasks are listed.
		    	userName = getCredentials(request).getName();
		    	userTasksForm.setResource(userName);
		    }
		    		
		    // Get user tasks		 	
		    userTasksForm.setResourceList(resourceList);
		    // populateUserTasks leaves the groups null when nothing matched, and the check below
		    // relies on that.
		    populateUserTasks(userTasksForm, userName, userTasksForm.getTemplateName(), userTasksForm.getTaskName(),userTasksForm.getGroupKey());
		    if (userTasksForm.getUserTaskGroups() == null) {
		    	// With any filter set the user is told that nothing matched; otherwise the message
		    	// says the person has no tasks. Both texts are literal because the false flag
		    	// makes ActionMessage skip the resource lookup.
		    	if (!userTasksForm.getTemplateName().equals(EMPTY_STRING) || !userTasksForm.getTaskName().equals(EMPTY_STRING)) {
					errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(NO_MATCHING_RECORD, false));
		    	}
				else {
					errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(TASKS_NOT_FOUND_FOR+userName, false));
				}	    		
		    }

		    // Export data
		    if (request.getParameter("exportData") != null && request.getParameter("exportData").toString().equals("export")) {
		    	// Prepare data to be exported
		    	ExportUtility exportUtility = new ExportUtility();	    	
		    	// Tasks of all groups are flattened into one collection for the export, and with
		    	// no groups an empty collection is exported.
		    	Collection<UserTask> allUserTasks = new ArrayList<UserTask>();
		    	if (userTasksForm.getUserTaskGroups() != null) {
		    		for (UserTaskGroup userTaskGroup : userTasksForm.getUserTaskGroups()) {
		    			allUserTasks.addAll(userTaskGroup.getUserTasks());
		    		}
		    	}
		    	exportUtility.exportDataToExcel(request, response, userTasksForm, 
		    			allUserTasks, TableConfigHelper.getTableConfigFile(), WORKFLOW_MESSAGE_RESOURCES_FILE_NAME);
		    	// The export writes the response itself, so null tells Struts there is no page to
		    	// forward to. Pending errors are not saved on this path.
		    	return null; 
		    }
		}
		saveErrors(request, errors);

		String strForward = "userTasksView";
		return (mapping.findForward(strForward));
    } 
    
	/**
	 * Method for populating user tasks for a given user.
	 * Filters are applied on the Table Columns if the same are populated.
	 * 
	 * @param form UserTasksForm
	 * @param userName String
	 * @param filterTemplateName String
	 * @param filterTaskName String
	 * @param selectedGroupKey String
	 * @throws Exception
	 */
	private void populateUserTasks(UserTasksForm form, String userName, String filterTemplateName, String filterTaskName, String selectedGroupKey) 
			throws Exception {
		
		Map<String, UserTaskGroup> userTaskGroupsMap = new HashMap<String, UserTaskGroup>();
		
		// Blank filter values become null, which below means match everything.
		if(filterTemplateName != null && filterTemplateName.trim().length() == 0)
			filterTemplateName=null;
		if(filterTaskName != null && filterTaskName.trim().length() == 0)
			filterTaskName=null;
		
		IPersistenceService service = ServiceRegistry.getDefault().lookup(IPersistenceService.class);
		ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(ResourceManagement.class);
		
		// The tasks shown are those of the resource bound to userName, one per ResourceUser
		// assignment.
		Resource resource = resourceManager.getResourceByUser(userName);
		Collection<ResourceUser> resourceUsers = resource.getUsers();
		
		if (resourceUsers != null) {
			for (ResourceUser resourceUser : resourceUsers) {
				long resourceGroupID = resourceUser.getResourceGroupId();
				// Each assignment points to its process through the consumer key's parent ID and
				// to its token through its own ID.
				WorkflowProcess process = service.get(resourceUser.getResourceConsumerKey().getParentId());
				Token token = process.findToken(resourceUser.getId());
				String templateName = process.getProcessDefinition().getFullName();
				
				// Template and task names are added before filtering, so the form collects the
				// names of every assignment whatever filters are set.
				form.addTemplateName(templateName);
				
				String nodeName = token.getNode().getName();
				
				form.addTaskName(nodeName);
				
				if((filterTemplateName==null || filterTemplateName.equals(templateName)) && 
						(filterTaskName==null || filterTaskName.equals(nodeName))) {
					long templateID = process.getProcessDefinition().getId();
					long nodeID = token.getNode().getId();
					
					// Tasks are grouped by template and node ID; for example, definition 12 and
					// node 34 give the key 12:34. An empty selected key keeps all groups.
					String groupKey = templateID + ":" + nodeID;
					if(selectedGroupKey==null || selectedGroupKey.equals(EMPTY_STRING) || selectedGroupKey.equals(groupKey)) {
						UserTask userTask = new UserTask();
						userTask.setWorkflowProcess(process);
						userTask.setTaskName(nodeName);
						
						String resourceGroupName = resourceManager.getResourceGroup(resourceGroupID).getName();
						userTask.setResourceGroup(resourceGroupName);
						
						long taskInstanceID = getTaskInstanceID(process, token.getNode().getId());
						// Assignments whose node no longer has an open task instance are skipped.
						if (taskInstanceID <= 0) {
							continue;
						}
						userTask.setTaskInstanceID(taskInstanceID);
						
						userTask.setAssignedDateTime(CommonUtils.formatTime(token.getNodeEnter()));
					
						UserTaskGroup userTaskGroup;
						// The first task with a given key creates its group, labelled template
						// name : node name, and later tasks are added to that group.
						if(userTaskGroupsMap.containsKey(groupKey)) {
							userTaskGroup = userTaskGroupsMap.get(groupKey);
						} else {
							userTaskGroup = new UserTaskGroup(groupKey, templateName + " : " + nodeName);
							userTaskGroupsMap.put(groupKey, userTaskGroup);
						}
						userTaskGroup.addUserTask(userTask);
					}
				}
			}
		}
		
		// Groups are set only when at least one task matched, so an empty result leaves whatever
		// groups the form already held. They come from a HashMap, so their order is not fixed.
		if(userTaskGroupsMap.size()>0) {
			form.setUserTaskGroups(userTaskGroupsMap.values());
			
		}
		
	}

	/**
	 * Check whether a Task still exists and gets the Task Instance ID.
	 * @param process
	 * @param nodeID
	 * @return the ID of the open task instance at the node, or -1 if there is none
	 */
	@SuppressWarnings("unchecked")
	private long getTaskInstanceID(WorkflowProcess process, long nodeID) {
		// check if node still has associated task
		// we use unordered collection, therefore check one-by-one
		Collection<TaskInstance> taskInstances = process.getTaskMgmtInstance().getTaskInstances();
		if (taskInstances != null) {
			// Returns the first task instance that has not ended and whose task belongs to the
			// given node. The collection has no order, so instances are checked until one matches.
			for (TaskInstance t: taskInstances) {
				if (!t.hasEnded() && t.getTask().getTaskNode().getId() == nodeID) {
					logger.debug("[" + process.getId() + "] current task instance " + t.getId());

					return t.getId();
				}
			}
		}
		// -1 means the node has no open task instance, and the caller tests for values of 0 or
		// less.
		return -1;
	}
	
	public Set<Resource> getResourceList(HttpServletRequest request, ActionMessages errors) 
			throws FinderException {

		// Force alphabetical order
        Set<Resource> resourceSet = new TreeSet<Resource>(new Comparator<Resource>() {
            @Override
            public int compare(Resource o1, Resource o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        // Get user name
		Credentials credentials = getCredentials(request);
        String loggedInUser = credentials.getName();
		logger.debug("Logged-in User Name: "+ loggedInUser);
		
	    Resource resource = null;
		ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(ResourceManagement.class);
		resource = resourceManager.getResourceByUser(loggedInUser);
		
		if (resource == null) {
			logger.debug("Resource for user: "+loggedInUser+" is null");
			// With no resource the returned set stays empty, which getUserTasks takes as the sign
			// to show only this message.
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(RESOURCE_NOT_FOUND_FOR+loggedInUser, false));
		}
		else {
			// Resource List
			logger.debug("Resource for user: "+loggedInUser+" is not null");
			
			// If the user has permission to perform tasks of all Groups he is assigned in,
			// he can view those tasks too. Else he can view his own tasks.
			if (credentials.getSections().contains("Perform Tasks")) {
	            // Each group on the resource is fetched again by ID, and all of its resources are
	            // added, so the user can view the tasks of everyone in any of their groups.
	            for (ResourceGroup shallowResourceGroup : resource.getResourceGroups()) {
	            	try {
	            		ResourceManagement rm = ServiceRegistry.getDefault().lookup(ResourceManagement.class);
	            		ResourceGroup resourceGroup = rm.getResourceGroup(shallowResourceGroup.getId());
	            		resourceSet.addAll(resourceGroup.getResources());
	    			} catch (FinderException e){
	    				logger.error(e);
	    				// A failed lookup is logged and rethrown, so the request fails instead of
	    				// showing a partial list.
	    				throw e;
	    			}
				}
			} else {
				// Without that section only the user's own resource is visible.
				resourceSet.add(resource);
			}

		}
		
		return resourceSet;	
	}
	
	private boolean isListedResource(String userName, Set<Resource> resourceList) throws FinderException {
		ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(ResourceManagement.class);
		// Looks up the user's resource again and checks it against the visible set, so a user with
		// no resource is never listed.
		Resource resource = resourceManager.getResourceByUser(userName);
		return resource != null && resourceList.contains(resource);
	}
	
	private String getUserName(HttpServletRequest request,ActionForm form){
		
		String userName = null;
		UserTasksForm userTasksForm = (UserTasksForm)form;
		userName = userTasksForm.getResource();
		// An empty resource on the form means the logged-in user, and that name is written back to
		// the form so later requests keep it.
		if(userName == null || userName.equals(EMPTY_STRING)) {
           userName = getCredentials(request).getName();
           userTasksForm.setResource(userName);
		}
    	return userName;
	}
		
	private Credentials getCredentials(HttpServletRequest request) {
		// Credentials are read from the session attribute named credentials. getSession creates a
		// session if none exists, and in that case the attribute is absent and null is returned.
		return (Credentials)request.getSession().getAttribute("credentials");
	}
}
