package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.auth.Credentials;
import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.preferences.IUserPreferenceManager;
import com.sysavio.workflow.driver.search.SearchParameterBase;
import com.sysavio.workflow.driver.search.SortParameter;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.message.MessageKeyImpl;
import com.sysavio.workflow.message.WPCLCommand;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;
import com.sysavio.workflow.message.command.ICommandExecutor;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroupQueueItem;
import com.sysavio.workflow.resourcemanager.mgmt.allocation.AllocationUtility;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.util.SortingOrder;
import com.sysavio.workflow.web.formbeans.QueuedUserTask;
import com.sysavio.workflow.web.formbeans.QueuedUserTasksForm;
import com.sysavio.workflow.web.table.Column;
import com.sysavio.workflow.web.util.ExportUtility;
import com.sysavio.workflow.web.util.PageSizeHandler;

import java.lang.reflect.Method;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Struts action to display queued resource tasks relevant to a particular user.
 * It is possible that the non-administrative user can actually control which
 * resources to view, in the event they belong to more than one group. In this 
 * case, the user can select the applicable group, thus restricting the queued
 * tasks to just the applicable tasks. This action is also utilized to update
 * the user's email notification preference for queued tasks.
 * 
 */
public class QueuedUserTasksAction extends BaseDispatchAction {
	/** Logger */
	private static final Logger logger = Logger.getLogger(QueuedUserTasksAction.class);
	
	/** Forward name for the queued task view */
	private static final String QUEUED_USER_TASKS_VIEW_FORWARD = "queuedUserTasksView";
	
	/** Name of section that authorizes the ability to assign tasks to others */
	private static final String ASSIGN_TO_OTHERS_SECTION = "Assign Task To Others";
	
	/** Error code for a preference save error */
	private static final String PREFERENCE_SAVE_ERROR = "error.queuedUserTasks.preferenceSaveFailure";
	/** Error code for when there are no queued tasks available */
	private static final String NO_TASKS_AVAILABLE = "error.queuedUserTasks.noTasksAvailable";
	/** Error code for when no tasks are selected for assignment */
	private static final String NO_TASKS_SELECTED = "error.queuedUserTasks.noTasksSelectedError";
	/** Error code for when no task assignee is provided */
	private static final String NO_TASK_ASSIGNEE_SELECTED = "error.queuedUserTasks.noTaskAssigneeError";
	/** Error code when the requested proxy resource is no longer available */
	private static final String RESOURCE_INVALID = "error.queuedUserTasks.resourceInvalidError";
	/** Error code when the requested proxy resource is not available */
	private static final String RESOURCE_UNAVAILABLE = "error.queuedUserTasks.resourceUnavailable";
	/** Error code when the requested proxy resource is over capacity */
	private static final String TOO_MANY_ASSIGNMENTS = "error.queuedUserTasks.tooManyAssignments";
	/** Message code when a single task has been scheduled for assignment */
	private static final String ASSIGNMENT_SCHEDULED = "queuedUserTasks.taskAssignment.scheduled";
	/** Message code when multiple tasks have been scheduled for assignment */
	private static final String ASSIGNMENTS_SCHEDULED = "queuedUserTasks.taskAssignments.scheduled";
	/** Message code when a single assignment has failed */
	private static final String TASK_ASSIGNMENT_FAILURE = "queuedUserTasks.taskAssignment.failure";
	/** Message code when multiple assignments have failed */
	private static final String TASK_ASSIGNMENTS_FAILURE = "queuedUserTasks.taskAssignments.failure";
	
	/***
	 * Obtain the list of queued tasks for a given user representing the queue for a 
	 * given resource group.
	 * 
	 * @param mapping action mapping information
	 * @param form action form
	 * @param request the servlet request
	 * @param response the servlet response
	 * 
	 * @return struts ActionForward instance
	 * 
	 * @throws Exception on error
	 */
	public ActionForward getTasks(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		QueuedUserTasksForm actionForm = (QueuedUserTasksForm) form;
		Credentials credentials = getCredentials(request);
		ActionMessages messages = new ActionMessages();
		ActionMessages errors = new ActionMessages();

		// Update the form with applicable information for display
		updateForm(actionForm, credentials, messages, errors, false, request, response);
		
		// Save messages into the request
		saveMessages(request, messages);
		// Save errors into the request
		saveErrors(request, errors);
		// Save the form into the request
		request.setAttribute("Search_Criteria", actionForm);
		return mapping.findForward(QUEUED_USER_TASKS_VIEW_FORWARD);
	}
	
	/**
	 * Handle a request to go to the queued tasks view after updating the user's
	 * email preferences.
	 * 
	 * @param mapping action mapping information
	 * @param form action form to be updated
	 * @param request the servlet request
	 * @param response the servlet response
	 * 
	 * @return struts ActionForward instance
	 * 
	 * @throws Exception on error
	 */
	public ActionForward updateEmailNotification(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		QueuedUserTasksForm actionForm = (QueuedUserTasksForm) form;
		Credentials credentials = getCredentials(request);
		String userName = credentials.getName();
		ActionMessages messages = new ActionMessages();
		ActionMessages errors = new ActionMessages();
		
		String value = Boolean.toString(actionForm.isSendEmailNotification());
		// Only runtime failures become a page error. The view is still rendered with the previous
		// preference reloaded by updateForm.
		try {
    			ServiceRegistry registry = ServiceRegistry.getDefault();
    			IUserPreferenceManager manager = 
    				registry.lookup(IUserPreferenceManager.class);
    			manager.setUserPreference(userName, "sendQueuedTaskNotification", value);
		} catch (RuntimeException e) {				
			errors.add(ActionMessages.GLOBAL_MESSAGE, 
						new ActionMessage(PREFERENCE_SAVE_ERROR, userName));					
		}
		
		// Preserve the select all state across the form update
        boolean allSelected = actionForm.isSelectAll();
		updateForm(actionForm, credentials, messages, errors, false, request, response);
        actionForm.setSelectAll(allSelected);
		
        // Ensure that the previously made selections (if any) are included in the response
        updateFormSelections(actionForm);
        
		// Save messages into the request
		saveMessages(request, messages);
		// Save errors into the request
		saveErrors(request, errors);
		// Save the form into the request
		request.setAttribute("Search_Criteria", actionForm);
		return mapping.findForward(QUEUED_USER_TASKS_VIEW_FORWARD);
	}
	
	/**
	 * Obtain the list of queued tasks for a given user representing the queue for a 
	 * given resource group and then export the results of the search as an 
	 * Excel file.
	 * 
	 * @param mapping action mapping information
	 * @param form action form
	 * @param request the servlet request
	 * @param response the servlet response
	 * 
	 * @return struts ActionForward instance
	 * 
	 * @throws Exception on error
	 */
	public ActionForward exportTasks(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		QueuedUserTasksForm actionForm = (QueuedUserTasksForm) form;
		Credentials credentials = getCredentials(request);
		ActionMessages messages = new ActionMessages();
		ActionMessages errors = new ActionMessages();
	
		// Update the form with applicable information for display
		updateForm(actionForm, credentials, messages, errors, true, request, response);
		
		ExportUtility exportUtility = new ExportUtility();
		// Export the search results as an Excel file.
		exportUtility.exportDataToExcel(request, 
									response, 
									actionForm.getTable(), 
									actionForm,
									actionForm.getTasks(),
									"WorkFlowMessageResources");
	    // The export writes the response itself, so no forward is returned.
	    return null;
	}
	 
	/**
	 * Assign the selected tasks to the current user if valid.
	 * 
	 * @param mapping action mapping information
	 * @param form action form
	 * @param request the servlet request
	 * @param response the servlet response
	 * 
	 * @return struts ActionForward instance
	 * 
	 * @throws Exception on error
	 */
	public ActionForward assignTasksToSelf(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		QueuedUserTasksForm actionForm = (QueuedUserTasksForm) form;
		// Assign the task to the current user
		actionForm.setSelectedUser(getCredentials(request).getName());
		// Assign the tasks
		return assignSelectedTasks(mapping, actionForm, request, response);
	}
	
	/**
	 * Assign the selected tasks to the indicated user if valid.
	 * 
	 * @param mapping action mapping information
	 * @param form action form
	 * @param request the servlet request
	 * @param response the servlet response
	 * 
	 * @return struts ActionForward instance
	 * 
	 * @throws Exception on error
	 */
	public ActionForward assignTasksToUser(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return assignSelectedTasks(mapping, (QueuedUserTasksForm) form, request, response);
	}

	/**
	 * Assign the selected tasks to the indicated user if valid.
	 * 
	 * @param mapping action mapping information
	 * @param form action form
	 * @param request the servlet request
	 * @param response the servlet response
	 * 
	 * @return struts ActionForward instance
	 * 
	 * @throws Exception on error
	 */
	private ActionForward assignSelectedTasks(ActionMapping mapping, QueuedUserTasksForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {		QueuedUserTasksForm actionForm = form;
		Credentials credentials = getCredentials(request);
		ActionMessages messages = new ActionMessages();
		ActionMessages errors = new ActionMessages();
		String taskAssignee = actionForm.getSelectedUser();
		String taskAssigner = credentials.getName();
		String[] selectedTasks = actionForm.getSelectedTasks();
		List<CustomToken> selectedTokens = new ArrayList<CustomToken>();
		boolean invalid = false;
		
		if(selectedTasks != null && selectedTasks.length != 0) {
			// Ensure there is an assignee selected
			if(taskAssignee == null) {
	   			// The flag true means the value is treated as a resource key.
	   			errors.add(ActionMessages.GLOBAL_MESSAGE,
	   						new ActionMessage(NO_TASK_ASSIGNEE_SELECTED, true));
				invalid = true;
			} else {
				ServiceRegistry registry = ServiceRegistry.getDefault();
				IPersistenceService processService =
					registry.lookup(IPersistenceService.class);

				for(String key: selectedTasks) {
					// Obtain the selected tokens
					selectedTokens.add(processService.getToken(Long.valueOf(Long.parseLong(key))));
				}
		
			
				try {
					// Ensure valid assignment
					TaskAssignmentValidator.validateTaskAssignment(taskAssigner, taskAssignee, selectedTokens);
				} catch(Exception e) {
		   			// The exception's localized message is shown as literal text (resource flag
		   			// false), not looked up as a message key.
		   			errors.add(ActionMessages.GLOBAL_MESSAGE,
							new ActionMessage(e.getLocalizedMessage(), false));					
					invalid = true;
				}
			}
		} else {
			// None selected
   			errors.add(ActionMessages.GLOBAL_MESSAGE,
						new ActionMessage(NO_TASKS_SELECTED, true));
			invalid = true;
		}
		
		if(!invalid) {
			// Find the applicable resource
			ServiceRegistry registry = ServiceRegistry.getDefault();
			ResourceManagement manager =
				registry.lookup(ResourceManagement.class);
			// A null result is reported as RESOURCE_INVALID by the check below.
			Resource resource = manager.getResourceByUser(taskAssignee);
			
			if(isResourceValidForAssignment(resource, actionForm, messages, errors)) {
				assignTasks(resource, taskAssigner, actionForm, selectedTokens, messages, errors);
			}			
		}
		
		// Update the form with applicable information for display
		updateForm(actionForm, credentials, messages, errors, false, request, response);
		
		// Save messages into the request
		saveMessages(request, messages);
		// Save errors into the request
		saveErrors(request, errors);
		// Save the form into the request
		request.setAttribute("Search_Criteria", actionForm);
		return mapping.findForward(QUEUED_USER_TASKS_VIEW_FORWARD);
	}	
	
	/**
	 * Get the credentials from the given request.
	 * 
	 * @param request the servlet request
	 * 
	 * @return Credentials instance associated with this user
	 */
	private Credentials getCredentials(HttpServletRequest request) {
		return (Credentials)request.getSession().getAttribute("credentials");
	}
	
	/**
	 * Update the supplied form with user preferences, resource group information
	 * and task information.
	 * 
	 * @param form action form
	 * @param credentials the Credentials instance for the current user
	 * @param messages messages for success
	 * @param errors messages for failure
	 * @param export true if export processing, false otherwise
	 * @param request the servlet request
	 * @param response the servlet response
	 * 
	 * @throws FinderException on resource group (driver) lookup failure
	 */
	private void updateForm(QueuedUserTasksForm form, Credentials credentials, ActionMessages messages, ActionMessages errors, boolean export, HttpServletRequest request, HttpServletResponse response) throws FinderException {
		// Obtain page size information
		PageSizeHandler pageSizeHandler = new PageSizeHandler("QueuedUserTasks_pageSize");
		int pageSize = pageSizeHandler.getPageSize(request, response);
        // A non-positive size from the handler leaves the form's existing page size in place.
        if(pageSize > 0 ) {
			form.setPageSize(pageSize);
        }
		
 		ServiceRegistry registry = ServiceRegistry.getDefault();
		// Obtain the current user name
		String userName = credentials.getName();
		// Obtain the user preference manager
		IUserPreferenceManager preferenceManager =
			registry.lookup(IUserPreferenceManager.class);
		// Obtain the resource management instance
		ResourceManagement manager =
			registry.lookup(ResourceManagement.class);
		// Obtain the persistence service
		IPersistenceService processService =
			registry.lookup(IPersistenceService.class);		
		
		form.setCurrentUser(userName);
		
		// Check user preferences regarding queued task email notifications
		boolean sendNotification = true;
		String value = preferenceManager.getUserPreference(userName, "sendQueuedTaskNotification");
		if(!isBlank(value)) {
			sendNotification = Boolean.parseBoolean(value);
		}
		form.setSendEmailNotification(sendNotification);		
		
		// Obtain all of the external driver-based resource groups that the
		// current user is part of.
		List<ResourceGroup> groups = manager.getExternallyAcquiredResourceGroupsByUser(userName);
		// Make sure the groups are properly sorted by name
		Collections.sort(groups, new Comparator<ResourceGroup>() {
			public int compare(ResourceGroup r1, ResourceGroup r2) {
				// Names are compared with the default-locale Collator, so the ordering follows
				// that locale's rules rather than raw char order.
				return Collator.getInstance().compare(r1.getName(), r2.getName());
			}				
		});
		form.setResourceGroups(groups);
		
		// Processing continues with an empty group list, so the form is still populated with empty
		// tasks and users.
		if(groups.size() == 0) {
			// No groups, no tasks
           	errors.add(ActionMessages.GLOBAL_MESSAGE, 
               				new ActionMessage(NO_TASKS_AVAILABLE, userName)); 
		}

		// Obtain the currently selected group
		String selectedGroupId = form.getSelectedResourceGroupId();
		ResourceGroup selectedGroup = groups.size() > 0 ?
				groups.get(0) : null;
		// Default selection picks the first group whose queue is non-empty, falling back to the
		// first group when all are empty, but an id match from the form always wins and ends the
		// loop. Example: groups A (empty), B (3 items), C (id 7). Selected id "7" gives C, an
		// unknown id gives B, and if B were empty too it gives A.
		for(ResourceGroup group: groups) {
			if(Long.toString(group.getId()).equals(selectedGroupId)) {
				// We have a selection
				selectedGroup = group;
				break;
			}

			// Default selection is first non-empty resource group
			boolean queueEmpty = group.getQueue().isEmpty();
			boolean selectedGroupEmpty = selectedGroup == null ||
				selectedGroup.getQueue().isEmpty();
			
			if(selectedGroupEmpty && !queueEmpty) {
				// Select this group
				selectedGroup = group;
			}
		}

		// With no group, the id becomes the empty string rather than null.
		selectedGroupId = selectedGroup != null ?
				Long.toString(selectedGroup.getId()) : "";
		form.setSelectedResourceGroup(selectedGroup);
		form.setSelectedResourceGroupId(selectedGroupId);
		
		// Indicate that the select all should be cleared
		form.setSelectAll(false);

		// Now obtain the queue for this group, if applicable
		List<QueuedUserTask> tasks = new ArrayList<QueuedUserTask>();
		if(selectedGroup != null) {
			// Refetch the resource group to obtain its full queue
			selectedGroup = manager.getResourceGroup(selectedGroup.getId());
			form.setSelectedResourceGroup(selectedGroup);
			
			// The index records queue position before sorting. The comparator relies on it as the
			// final tie-break.
			int queueIndex = 0;
			for(ResourceGroupQueueItem queueItem: selectedGroup.getQueue()) {
				// We need to get the CustomToken for this 
				// item. Treat the consumer key as an ID.
				long tokenId = queueItem.getResourceConsumerKey().getId();
				CustomToken token = processService.getToken(tokenId);
				// Create the wrapper for this data so it can be
				// used in the display.
				QueuedUserTask task = new QueuedUserTask(queueItem, token);
				// Assign the queue position (index)
				task.setQueueIndex(queueIndex++);
				// Add the task
				tasks.add(task);
			}
		}
		
		sortAndPageTasks(tasks, form, export);
		form.setTasks(tasks);
		
		// If we can assign tasks to other users send along the list of pertinent resources.
		List<Resource> resources = new ArrayList<Resource>();
		String selectedUser = null;
		// Only users holding this section get the resource list. Others get an empty list and a
		// null selected user.
		if(credentials.getSections().contains(ASSIGN_TO_OTHERS_SECTION)) {
			// Add the resources for this group
			if(selectedGroup != null) {
				resources.addAll(selectedGroup.getResources());
			}
			
			// Make sure the resources are properly sorted by user name
			Collections.sort(resources, new Comparator<Resource>() {
				public int compare(Resource r1, Resource r2) {
					return Collator.getInstance().compare(r1.getUserName(), r2.getUserName());
				}				
			});
			
			// Keep the previous selection if it is in the list,
			// otherwise default to the current user.
			selectedUser = form.getSelectedUser();
			Resource selectedResource = null;
			for(Resource resource: resources) {
				if(resource.getUserName().equals(selectedUser)) {
					// Found it!
					selectedResource = resource;
					break;
				}
			}
			
			// A previous selection that is not in the group's resources falls back to the current
			// user, even if that user is not listed.
			selectedUser = selectedResource != null ?
					selectedResource.getUserName() : userName; 
		}
		
		form.setUsers(resources);
		form.setSelectedUser(selectedUser);
	}
	
	/**
	 * Sort and page the tasks contained within the supplied list per the view criteria
	 * provided by the form.
	 * 
	 * @param tasks list of queued tasks
	 * @param form the queued user tasks form
	 * @param export true if the tasks are for an export request
	 */
	private void sortAndPageTasks(List<QueuedUserTask> tasks, final QueuedUserTasksForm form, boolean export) {		
		// First sort the tasks based upon sort criteria (if any)
		Collections.sort(tasks, new QueuedUserTasksComparator(form));
		
		// Indicate how many total records this search will generate.
		form.setTotalRecords(tasks.size());
		
		// Next trim the tasks list based on current page request
		if(!export) {
			// Trim the list for display. Paging is done here so
			// that the total record count stays accurate.
			SearchCriteria criteria = form.getSearchCriteria();
			// Clamp the window into [0, size]. Example: 25 tasks, start 20, page size 10 gives end
			// 25, so items 20 to 24 are kept. Start 40 gives an empty page, and a negative start
			// is treated as 0.
			int startIndex = criteria.getStartingRecordNumber();
			startIndex = Math.max(0, startIndex);
			startIndex = Math.min(tasks.size(), startIndex);
			int endIndex = Math.min(tasks.size(), startIndex + form.getPageSize()); 
			
			// Removal goes through the iterator, so the list is not modified behind the loop. The
			// index still advances after a removal, so it always counts positions in the full
			// sorted list.
			ListIterator<QueuedUserTask> iterator = tasks.listIterator();
			int index = 0;
			while(iterator.hasNext()) {
				iterator.next();
				if(index < startIndex || index >= endIndex) {
					iterator.remove();
				} 
				index++;
			}
		}
	}
	
	/**
	 * Update the selection based upon the form's selected task state. This
	 * method does not return anything but will update the form. The method
	 * may be used to simply "hard wire" the information into the page used
	 * for display.
	 * 
	 * @param form the queued user tasks form
	 */
	private void updateFormSelections(QueuedUserTasksForm form) {
		Map<String, QueuedUserTask> taskMap = new HashMap<String, QueuedUserTask>();
		for(QueuedUserTask task: form.getTasks()) {
			taskMap.put(task.getTaskId(), task);
		}
		
		String[] selectedTasks = form.getSelectedTasks();
		int count = selectedTasks != null ? selectedTasks.length : 0;
		for(int i = 0; i < count; i++) {
			String name = selectedTasks[i];
			// Selections for tasks that are not on the current page are ignored.
			if(taskMap.keySet().contains(name)) {
				taskMap.get(name).setSelected(true);
			}
		}		
	}

	/**
	 * Verify that the selected proxy user is still a valid user and 
	 * that the selected proxy resource is available and has available
	 * concurrent user capability. If any of these conditions are not
	 * satisfied we must error out to the user so that they know.
	 * 
	 * @param resource the selected resource
	 * @param form queued tasks form
	 * @param messages info messages
	 * @param errors error messages
	 * 
	 * @return true if valid and we can proceed, false otherwise
	 */
	private boolean isResourceValidForAssignment(Resource resource, QueuedUserTasksForm form, ActionMessages messages, ActionMessages errors) { 
		String taskAssignee = form.getSelectedUser();
		
		// First check if the resource currently exists
		if(resource == null) {
			// Resource no longer exists
	   		errors.add(ActionMessages.GLOBAL_MESSAGE,
			   			new ActionMessage(RESOURCE_INVALID, taskAssignee));
			return false;
		}
		
		// Next check if the resource is available
		if(!AllocationUtility.isResourceAvailable(resource)) {
			// Resource is not available
	   		errors.add(ActionMessages.GLOBAL_MESSAGE,
			   			new ActionMessage(RESOURCE_UNAVAILABLE, taskAssignee));
			return false;
		}
		
		// Lastly, check that capacity supports our selections.
		int taskCount = form.getSelectedTasks().length;
		int maxUsers = resource.getMaxConcurrentUsers();
		if(maxUsers == 0) {
			// 0 equates to unlimited users
			maxUsers = Integer.MAX_VALUE;
		} 
		// A limit of 0 means unlimited. Example: limit 5 with 3 current users leaves 2, so
		// selecting 3 tasks fails and reports 2. With limit 0 and 4 users the room is
		// Integer.MAX_VALUE - 4.
		int availableAssignments = maxUsers - resource.getUserCount();
		if(availableAssignments < taskCount) {
			// Resource is over capacity
	   		errors.add(ActionMessages.GLOBAL_MESSAGE,
			   			new ActionMessage(TOO_MANY_ASSIGNMENTS,
			   					taskAssignee,
			   					availableAssignments));
			return false;
		}
		
		return true;
	}
	
	/**
	 * Assign the selected items to the applicable resource and record any
	 * resulting successes or failures. This operation does not return anything
	 * but records the resulting state into the provided message lists.
	 * 
	 * @param resource the proxied resource
	 * @param taskAssigner the name of the user responsible for the assignment
	 * @param form queued tasks form
	 * @param selectedTokens list of selected tokens that must be reassigned
	 * @param messages info messages
	 * @param errors error messages
	 */
	private void assignTasks(Resource resource, String taskAssigner, QueuedUserTasksForm form, List<CustomToken> selectedTokens, ActionMessages messages, ActionMessages errors) {
		// Obtain the command executor for the entire operation
		ServiceRegistry registry = ServiceRegistry.getDefault();
		ICommandExecutor executor =
			registry.lookup(ICommandExecutor.class);

		// Keep track of which operations were good 
		// and bad for the two types of summary messages.
		// The failure map is indexed by token id.
		List<CustomToken> success = new ArrayList<CustomToken>();
		// Insertion order keeps failures in selection order for the report. Keying by token id
		// means a token selected twice produces only one failure entry, while the success list
		// keeps duplicates.
		Map<Long, Object[]> failure = new LinkedHashMap<Long, Object[]>();
		
		// Now for each selected task, reassign it to the
		// applicable proxy.
		for(CustomToken token: selectedTokens) {
			try {
				// Make WorkflowMessage for token update
            	WorkflowMessage message = WorkflowMessageFactory.
            			createControlMessage("010101");

                MessageKeyImpl key = new MessageKeyImpl(token.getId());
                message.setKey(key);
                
                // set commands 
                WPCLCommand command = new WPCLCommand("task-update");
                command.addParameter("percent", "0");
                command.addParameter("_task_assigner", taskAssigner);
                message.setCommand(command);
                
                // set the workflow message source
                message.setSource(new HTTPDevice(resource.getConnectionString()));

                // execute and fail on error
                WorkflowMessage response = executor.execute(message);
                // Only an ack response counts as success. Any other response type is recorded as a
                // failure with no exception.
                if(WorkflowMessage.MessageType.ack.
                		equals(response.getType())){
                	// Record the success
                	success.add(token);
                } else {
                	// Record the failure
                	failure.put(token.getId(), new Object[]{token, null});
                }
			} catch(Exception e) {
				// Record the failure
            	failure.put(token.getId(), new Object[]{token, e});
				logger.error("Failure assigning " + token + 
						" to user " + resource.getUserName(), e);
			}
		}
		
		String assignee = resource.getUserName();
		
		// Create the info summary message
		reportSuccessMessage(success, messages, assignee);
		
		// Create the error summary message
		reportFailureMessage(failure, messages, assignee);
	}
	
	/**
	 * Report which operations were successfully assigned for the applicable user.
	 * 
	 * @param success List of successful token assignments
	 * @param messages info messages
	 * @param assignee the applicable user receiving the assignments
	 */
	private void reportSuccessMessage(List<CustomToken> success, ActionMessages messages, String assignee) {
        if (success.size() == 0) {
            return;
        }

        // All IDs except the last are joined with ", " and the last is passed as its own message
        // argument. Example: process IDs 11, 12, 13 give "11, 12" and "13". A single success uses
        // only the last ID.
        String lastId = Long.toString(success.get(success.size()-1).getProcessInstance().getId());
        	
		StringBuilder buf = new StringBuilder();
		for (int i=0; i < success.size() - 1; i++) {
			if (buf.length() != 0) {
				buf.append(", ");
			}
			
			buf.append(success.get(i).getProcessInstance().getId());
		}
		
		if (success.size() == 1) {
			messages.add("infoMessages", 
					new ActionMessage(ASSIGNMENT_SCHEDULED, lastId, assignee));
		} else {
			messages.add("infoMessages", 
					new ActionMessage(ASSIGNMENTS_SCHEDULED, buf.toString(), lastId, assignee));
		}
	}
	
	/**
	 * Report which operations did not validate for the applicable user.
	 * 
	 * @param failure List of invalid (failed) token assignments
	 * @param messages info messages
	 * @param assignee the applicable user receiving the assignments
	 */	
	private void reportFailureMessage(Map<Long, Object[]> failure, ActionMessages messages, String assignee) {
        if (failure.size() == 0) {
            return;
        }

        int size = failure.size();
        int count = 0;
        StringBuilder buf = new StringBuilder();
        String lastId = null;
        
        // Collect the process instance IDs of each failed token
		for(Long key: failure.keySet()) {
			// Get the failed token ID for display
			Object[] values = failure.get(key);
			CustomToken token = (CustomToken) values[0];
			String id = Long.toString(token.getProcessInstance().getId());
        	
        	// The pre-increment matches size only on the final key, which becomes lastId. Example:
        	// three failures 11, 12, 13 give "11, 12" and "13".
        	if(++count == size) {
        		// This is the last one in the group
        		lastId = id;
        	} else {
				if (buf.length() != 0) {
					buf.append(", ");
				}
				
				buf.append(id);
        	}
		}
		
		if (count == 1) {
			messages.add("infoMessages", 
					new ActionMessage(TASK_ASSIGNMENT_FAILURE, lastId, assignee));
		} else if(count > 1) {
			messages.add("infoMessages", 
					new ActionMessage(TASK_ASSIGNMENTS_FAILURE, buf.toString(), lastId, assignee));
		}
	}
	
	/**
	 * Helper method to determine whether the provided string is null or
	 * contains just whitespace.
	 * 
	 * @param str the string to test
	 * 
	 * @return true if the string is null or just whitespace, false if it
	 *         contains data
	 */
	private static boolean isBlank(String str) {
		// Whitespace-only strings count as blank.
		return str == null || str.trim().isEmpty();
	}
	
	/**
	 * Private class that is responsible for sorting
	 * queued user tasks per the form sort criteria.
	 */
	private final static class QueuedUserTasksComparator implements Comparator<QueuedUserTask> {
		private final QueuedUserTasksForm form;
		
		public QueuedUserTasksComparator(QueuedUserTasksForm form) {
			this.form = form;
		}
		
		@Override
		public int compare(QueuedUserTask o1, QueuedUserTask o2) {
			SearchCriteria criteria = form.getSearchCriteria();
			SortParameter sortParameter = getSortParameter(criteria);
			int result = 0;
			
			// Compare the values based upon the criteria (if applicable) 
			if(sortParameter != null) {
				String name = sortParameter.getSortingColumn();
				Column column = !isBlank(name) ? form.getTable().getColumnBySortName(name) : null;
				Method method = getMethod(column);
				
				if(method != null) {
					Object value1 = getColumnValue(o1, method, column);
					Object value2 = getColumnValue(o2, method, column);

					// One null value: the null sorts after the non-null value. Both null: the
					// values are equal and the queue index decides.
					if(value1 == null || value2 == null) {
						result = value1 == value2 ? 0 : 
								(value1 == null ? +1 : -1);
					} else if(value1 instanceof Comparable) {
						// compareTo is used only when value2 is an instance of value1's class.
						// Mixed types fall back to comparing their string forms.
						if(value1.getClass().isInstance(value2)) {
							@SuppressWarnings({ "unchecked", "rawtypes" })
							Comparable comparable = (Comparable) value1;
							result = comparable.compareTo(value2);
						} else {
							// Compare the string values
							result = value1.toString().compareTo(value2.toString());
						}
					} else {
						// Compare the string values
						result = value1.toString().compareTo(value2.toString());
					}
					
					// The direction is applied only to the column comparison. Ties therefore fall
					// through to queue order ascending in both directions, and nulls, which sort
					// last ascending, sort first descending.
					if(SortingOrder.DESCENDING.equals(sortParameter.getSortingOrder())) {
						// Reverse the sort order
						result = result * -1;
					}
				}
			}
			
			// If they are equal then maintain relative position in the queue
			if(result == 0) {
				Integer index1 = o1.getQueueIndex();
				Integer index2 = o2.getQueueIndex();
				result = index1.compareTo(index2);
			}
			
			return result;
		}		

		/**
		 * Obtain the sort parameter specified by the provided search criteria.
		 * 
		 * @param criteria search criteria containing the sort parameter
		 * 
		 * @return SortParameter instance or null if none specified
		 */
		private SortParameter getSortParameter(SearchCriteria criteria) {
			// Only the first sort parameter in the criteria is used. With none, ordering is by
			// queue index alone.
			for(SearchParameterBase parameter: criteria.getSearchList()) {
				if(parameter instanceof SortParameter) {
					return (SortParameter) parameter;
				}
			}
			
			return null;
		}
		
		/**
		 * Obtain the applicable public method to use for retrieving column data
		 * for use in sorting.
		 * 
		 * @param column the column to be processed
		 * 
		 * @return the applicable method for retrieving data or null if none present
		 */
		private Method getMethod(Column column) {
			if(column == null) {
				return null;
			}
			
			String methodName = column.getMethodName();
			Class<?>[] parameterTypes = null;
			if(methodName != null) {
				// A property name becomes a getter name. Example: "taskId" becomes "getTaskId".
				methodName = "get" + methodName.substring(0, 1).toUpperCase() +
						methodName.substring(1);
			} else if(column.getParameter() != null) {
				methodName = "getParamValue";
				parameterTypes = new Class<?>[] {String.class};
			}

			Method method;
			try {
				// Look up the getter for this column
				method = QueuedUserTask.class.getMethod(methodName, parameterTypes);
			} catch(Exception e) {
				// Something went awry, no data or mismatched base data!
				logger.warn("Failed to get " + QueuedUserTask.class.getName() + 
						" method for column: " + column.getColumnName() + ", ignoring sort.", e);
				method = null;
			}  
				
			return method;
		}

		/**
		 * Obtain the value for the given column and task.
		 * 
		 * @param task the queued task
		 * @param method invocation target for obtaining the data value
		 * @param column the column in which to obtain the data
		 * 
		 * @return column value or null if data could not be obtained
		 */
		private Object getColumnValue(QueuedUserTask task, Method method, Column column) {
			Object[] parameters = null;
			// These arguments must match the parameter types chosen in getMethod. A no-argument
			// getter is invoked with null arguments.
			if(column.getMethodName() == null && column.getParameter() != null) {
				parameters = new Object[] {column.getParameter()};
			}
			try {
				return method.invoke(task, parameters);
			} catch(Exception e ) {
				// Something went awry, no data or mismatched base data!
				logger.warn("Failed to get value from " + QueuedUserTask.class.getName() +
						" bean for column: " + column.getColumnName() + ", using null.", e);
				// A failed read yields null, which sorts the same way as a genuinely null value.
				return null;
			}  
		}
	}
}
