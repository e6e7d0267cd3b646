/*
 * Lists the workflow tasks waiting on a resource, grouped by process template and node, and either
 * shows them on the view page or exports them to Excel. getUserTasks picks the user name from the
 * form or the session, builds the set of resources the logged-in user may view with
 * getResourceList, and refuses a user whose resource is outside that set. populateUserTasks then
 * loads the token of each of that resource's ResourceUser entries, applies the template, task and
 * group filters, and gathers UserTask beans into groups. It leaves the form's group collection
 * unset when nothing matched, and getUserTasks reads that as "no tasks".
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.auth.Credentials;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.ResourceManager;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceUser;
import com.sysavio.workflow.web.formbeans.UserTask;
import com.sysavio.workflow.web.formbeans.UserTaskGroup;
import com.sysavio.workflow.web.formbeans.UserTasksForm;
import com.sysavio.workflow.web.util.CommonUtils;
import com.sysavio.workflow.web.util.ExportUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;

public class UserTasksAction extends BaseDispatchAction {
	
	private static final Logger logger = Logger.getLogger(UserTasksAction.class);
	/**
	 * Name of the process context variable whose value fills each task's material id.
	 */
	private static final String HOUSE_MATERIAL_ID = "houseMaterialId";
	private static final String EMPTY_STRING = "";
	/**
	 * These texts are passed to ActionMessage with resource set to false, so Struts shows them as
	 * literal text instead of looking them up as bundle keys.
	 */
	private static final String RESOURCE_NOT_FOUND_FOR = "No Resource Found for ";
	private static final String TASKS_NOT_FOUND_FOR = "No Tasks Found for ";	
	private static final String NO_MATCHING_RECORD = "No Matching Record";
	
	/**
	 * Retrieve the list of tasks for a user
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws Exception
	 */	
	public ActionForward getUserTasks(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		UserTasksForm userTasksForm = (UserTasksForm)form;
		
		// May also write the session user's name back into the form when the form gave none.
		String userName = getUserName(request, form);
		
		logger.debug("User Name from ActionForm: " + userName);

		ActionMessages errors = new ActionMessages();
		
		// When the logged-in user has no resource, the returned set is empty and errors already
		// holds a message, which is saved at the end of this method.
		Set<Resource> resourceList = getResourceList(request, errors);
			
		logger.debug("Resources List Size: " + resourceList.size());
		// An empty set skips both the task lookup and the export.
		if (resourceList.size() != 0)
		{
			userTasksForm.setResourceList(resourceList);

			Resource selectedResource = ResourceManager.getInstance().getResourceByUser(userName);
			// A submitted name whose resource is not among the visible resources gets an error
			// instead of that resource's tasks.
			if (selectedResource == null || !resourceList.contains(selectedResource)) {
				errors.add(org.apache.struts.action.ActionMessages.GLOBAL_MESSAGE, new ActionMessage(RESOURCE_NOT_FOUND_FOR + userName, false));
				saveErrors(request, errors);
				return mapping.findForward("userTasksView");
			}

			// The filters are passed raw; populateUserTasks treats blank values as "no filter".
			populateUserTasks(userTasksForm, userName, userTasksForm.getTemplateName(), userTasksForm.getTaskName(), userTasksForm.getGroupKey());

			if(userTasksForm.getUserTaskGroups() == null){
				// With both filters empty, the user has no tasks at all; otherwise the filters
				// matched nothing.
				if(userTasksForm.getTemplateName().equals(EMPTY_STRING) && userTasksForm.getTaskName().equals(EMPTY_STRING)){
					errors.add(org.apache.struts.action.ActionMessages.GLOBAL_MESSAGE, new ActionMessage(TASKS_NOT_FOUND_FOR + userName, false));
				}else{
					errors.add(org.apache.struts.action.ActionMessages.GLOBAL_MESSAGE, new ActionMessage(NO_MATCHING_RECORD, false));
				}
			}
			//export the data to excel
			if(request.getParameter("exportData") != null && request.getParameter("exportData").toString().equals("export"))
			{
				ExportUtility exportUtility = new ExportUtility();
				// Flattens every group into one list; with no groups the export gets an empty
				// list.
				Collection<UserTask> allUserTasks = new ArrayList<UserTask>();
				if(userTasksForm.getUserTaskGroups() != null)
				{
				for(UserTaskGroup userTaskGroup : userTasksForm.getUserTaskGroups())
				{
					allUserTasks.addAll(userTaskGroup.getUserTasks());
				}
				}
				exportUtility.exportDataToExcel(request,response, userTasksForm, allUserTasks);
				
				// The export utility has already written the response, and a null forward tells
				// Struts not to render a page.
				return null; // don't redirect to a jsp.
			}

		}
		saveErrors(request, errors);
		String strForward = "userTasksView";
		
		return mapping.findForward(strForward);
		
	}
	
	/**
	 * Populate the UserTaskForm with the list of tasks for the current user
	 * 
	 * @param form
	 * @param userName
	 * @param filterTemplateName
	 * @param filterTaskName
	 * @param selectedGroupKey
	 * @throws Exception
	 */
	private void populateUserTasks(UserTasksForm form, String userName, String filterTemplateName, String filterTaskName, String selectedGroupKey) throws Exception{
		
		Map<String, UserTaskGroup> userTaskGroupsMap = new HashMap<String, UserTaskGroup>();

		// A null, empty or whitespace-only filter becomes null, which below means "match any".
		if(filterTemplateName != null && filterTemplateName.trim().length() == 0)
			filterTemplateName = null;
		if(filterTaskName != null && filterTaskName.trim().length() == 0)
			filterTaskName = null;
			
		IPersistenceService service = (IPersistenceService)ServiceRegistry.getDefault().lookup(IPersistenceService.class);
		ResourceManagement resourceManager = ResourceManager.getInstance();

		Resource resource = resourceManager.getResourceByUser(userName);

		// A user with no resource yields no tasks and no groups.
		Collection<ResourceUser> resourceUsers = resource == null ? null : resource.getUsers();
		UserTask userTask;
		UserTaskGroup userTaskGroup; 
		
		if(resourceUsers != null){
			for(ResourceUser resourceUser: resourceUsers) {				
				// The ResourceUser's own id is used as the id of the token to load.
				long tokenID = resourceUser.getId();
				long resourceGroupID = resourceUser.getResourceGroupId();
				Token token = service.getToken(tokenID);
				WorkflowProcess process = (WorkflowProcess)token.getProcessInstance();

				String templateName = process.getProcessDefinition().getFullName();
				// Names are added before filtering, so the form collects every template and node
				// of the user's tasks, not only the matching ones.
				form.addTemplateName(templateName);
				String nodeName = token.getNode().getName();
				form.addTaskName(nodeName);
				
				if ((filterTemplateName == null || filterTemplateName.equals(templateName)) &&
						(filterTaskName == null || filterTaskName.equals(nodeName)) )
				{
					
					long templateID = process.getProcessDefinition().getId();
					long nodeID = token.getNode().getId();
					// Tasks share a group when template and node match: template id 12 with node
					// id 7 gives the key "12:7".
					String groupKey = templateID + ":" + nodeID;
					// A null or empty selected key keeps every group; any other key drops tasks
					// from the other groups.
					if (selectedGroupKey != null && !selectedGroupKey.equals(EMPTY_STRING) && !selectedGroupKey.equals(groupKey))
					{
						continue;
					}

					userTask = new UserTask();			
					userTask.setWorkflowProcess(process);
					userTask.setTaskName(nodeName);
					String resourceGroupName = resourceManager.getResourceGroup(resourceGroupID).getName();
					userTask.setResourceGroup(resourceGroupName);
					long taskInstanceID = getTaskInstanceID(process, token.getNode().getId());
					// A token whose node has no open task instance is left out, although its names
					// were already added to the form above.
					if (taskInstanceID == -1L) 
						continue;
					userTask.setTaskInstanceID(taskInstanceID);

					Object houseMaterialID = process.getContextInstance().getVariable(HOUSE_MATERIAL_ID);
					
					// A process without the material variable shows an empty string.
					userTask.setMaterialID(houseMaterialID == null ? EMPTY_STRING : houseMaterialID.toString());
					
					userTask.setAssignedDateTime(CommonUtils.formatTime(token.getNodeEnter()));


					if (userTaskGroupsMap.containsKey(groupKey))
					{
						userTaskGroup = userTaskGroupsMap.get(groupKey);
					}
					else
					{
						// A group's label comes from the first task that creates it, as
						// "templateName : nodeName".
						userTaskGroup = new UserTaskGroup(groupKey, templateName + " : " + nodeName);	//templateName : nodeName	
						userTaskGroupsMap.put(groupKey, userTaskGroup);
					}
					userTaskGroup.addUserTask(userTask);
				}
			}
		}
		
		if (userTaskGroupsMap.size() > 0)
		{
			// Group order follows HashMap iteration, not the order in which tasks were read.
			form.setUserTaskGroups(userTaskGroupsMap.values());
		}
	}
	
	/**
	 * Find the id of the open task instance of a process at the given node
	 * 
	 * @param process 			  instance of a process
	 * @param nodeID			  id of the task node
	 * @return  task instance id, or -1 if there is none
	 */	
	private long getTaskInstanceID(WorkflowProcess process, long nodeID) {
		// Returns the id of the first task instance that has not ended and whose task belongs to
		// the given node, or -1 when there is none or the collection is null.
		Collection<TaskInstance> taskInstances = process.getTaskMgmtInstance().getTaskInstances();
		
		if (taskInstances != null) {
			Iterator<TaskInstance> tIter = taskInstances.iterator();
			TaskInstance t;
			while (tIter.hasNext()) {
				t = tIter.next();
				// Ended instances are skipped, so only an open task at this node counts.
				if (t.hasEnded()) continue;
				if (t.getTask().getTaskNode().getId() == nodeID) {
					logger.debug("[" + process.getId() + "] current task instance " + t.getId());
					return t.getId();
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * Retrieve the resources visible to the logged-in user
	 * 
	 * @param request
	 * @param errors
	 * @return set of resources for the user
	 */
	public Set<Resource> getResourceList(HttpServletRequest request, ActionMessages errors) throws FinderException
	{
		// A HashSet keeps a resource that belongs to several groups only once, as judged by
		// Resource's equals and hashCode.
		Set<Resource> resourceSet = new HashSet<Resource>();
		Credentials credentials = getCredentials(request);
		String loggedInUser = credentials.getName();
		logger.debug("Logged-in User Name: " + loggedInUser);

		ResourceManagement resourceManager = ResourceManager.getInstance();
		Resource resource = resourceManager.getResourceByUser(loggedInUser);

		if(resource == null){
			logger.debug("Resource for user: " + loggedInUser + " is null");
			errors.add(org.apache.struts.action.ActionMessages.GLOBAL_MESSAGE, new ActionMessage(RESOURCE_NOT_FOUND_FOR + loggedInUser, false));
		}
		else
		{
			logger.debug("Resource for user: " + loggedInUser + " is not null");
			// Users whose credentials include the "Perform Tasks" section see every resource in
			// each of their groups; all other users see only their own resource.
			if (credentials.getSections().contains("Perform Tasks"))
			{
				for (ResourceGroup shallowResourceGroup:resource.getResourceGroups())
				{
					try {
						// Each group is loaded again by its id through the resource manager, and
						// its resources are read from that loaded copy.
						ResourceGroup resourceGroup = ResourceManager.getInstance().getResourceGroup(shallowResourceGroup.getId());
						resourceSet.addAll(resourceGroup.getResources());
					} catch (FinderException e) {
						logger.error(e);
						// A FinderException is logged and rethrown, so one missing group fails the
						// whole request.
						throw e;
					}
				}
			}
			else  
			{
				resourceSet.add(resource);
			}
		}
		return resourceSet;
	}

	/**
	 * Extract the user name from the ActionForm or the session credentials
	 * 
	 * @param request
	 * @param form
	 * @return User name as a String
	 */
	private String getUserName(HttpServletRequest request, ActionForm form)
	{
		String userName = null;
			
		UserTasksForm userTasksForm = (UserTasksForm)form;
		
		// Was the user ID submitted from the form?
		userName = userTasksForm.getResource();
		
		// Without a name from the form, the logged-in user's own name is used and stored back in
		// the form.
		if (userName == null || userName.equals(EMPTY_STRING)) {
			// Get the user from the credentials in session
			userName = getCredentials(request).getName();
			userTasksForm.setResource(userName);
		} 
			
		return userName;
	}
	
	/**
	 * Methods handles the retrieval of the user information
	 * 
	 * @param request
	 * @return
	 */
	private Credentials getCredentials(HttpServletRequest request)
	{
		// Reads the Credentials object kept in the session under the key "credentials";
		// getSession() creates a new session when none exists.
		return (Credentials)request.getSession().getAttribute("credentials");
	}	
	
}
