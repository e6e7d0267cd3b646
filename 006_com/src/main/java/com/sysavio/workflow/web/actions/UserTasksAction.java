/*
 * Struts dispatch handlers for a user's task list. They find the workflow tasks assigned through a
 * resource, group them by template and node, apply the form's filters, and then either render the
 * userTasksView page or export the tasks to Excel. updateFormData is the shared path: it reads the
 * email-notification preference, decides whose tasks to show, and builds the set of resources the
 * logged-in user may view, falling back to that user when the requested one is not in the set.
 * Credentials come from the session attribute "credentials". Messages built with false as the
 * second argument carry literal text rather than resource keys.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.auth.Credentials;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.preferences.IUserPreferenceManager;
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
import java.util.Enumeration;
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

public class UserTasksAction extends BaseDispatchAction {
	private final static Logger logger = Logger.getLogger(UserTasksAction.class);
	private static final String EMPTY_STRING = "";
	private static final String RESOURCE_NOT_FOUND_FOR = "No Resource Found for ";
	private static final String TASKS_NOT_FOUND_FOR = "No Tasks Found for ";
	private static final String NO_MATCHING_RECORD = "No Matching Record";
	private static final String PREFERENCE_SAVE_ERROR = "error.userTasks.preferenceSaveFailure";
	private static final String WORKFLOW_MESSAGE_RESOURCES_FILE_NAME = "WorkFlowMessageResources";
	private static final String USER_TASKS_VIEW_FORWARD = "userTasksView";
	
	
	/**
	 * Refreshes the form first. When the request has exportData=export, it flattens every group
	 * into one list, writes that list to the response as Excel and returns null so no page is
	 * forwarded; messages gathered on that path are not saved. Otherwise it saves the messages and
	 * shows the task view.
	 */
	public ActionForward getUserTasks(ActionMapping mapping,
			ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		UserTasksForm userTasksForm = (UserTasksForm) form;
		ActionMessages errors = new ActionMessages();
		updateFormData(userTasksForm, getCredentials(request), errors);
		
		if ((request.getParameter("exportData")!=null) && 
				(request.getParameter("exportData").toString().equals("export"))) {
			ExportUtility exportUtility = new ExportUtility();

			Collection<UserTask> allUserTasks = new ArrayList<UserTask>();
			if (userTasksForm.getUserTaskGroups()!=null) {
				for (UserTaskGroup userTaskGroup : userTasksForm.getUserTaskGroups()) {
					allUserTasks.addAll(userTaskGroup.getUserTasks());
				}
			}

			exportUtility.exportDataToExcel(request, response, userTasksForm, allUserTasks, 
					TableConfigHelper.getTableConfigFile(), 
					WORKFLOW_MESSAGE_RESOURCES_FILE_NAME);
			return null; 
		}
		
		saveErrors(request, errors);
		return mapping.findForward(USER_TASKS_VIEW_FORWARD);
	}
	
	/**
	 * Stores the form's checkbox as the string "true" or "false" under
	 * sendAssignedTaskNotification for the logged-in user. A RuntimeException from the preference
	 * manager becomes a page message rather than an error page.
	 */
	public ActionForward updateEmailNotification(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		UserTasksForm userTasksForm = (UserTasksForm) form;
		Credentials credentials = getCredentials(request);
		String userName = credentials.getName();
		ActionMessages errors = new ActionMessages();
		String sendNotification = Boolean.toString(userTasksForm.isSendEmailNotification());
		
        ServiceRegistry registry = ServiceRegistry.getDefault();
        try {
        	IUserPreferenceManager manager = (IUserPreferenceManager)registry.lookup(IUserPreferenceManager.class);
        	manager.setUserPreference(userName, "sendAssignedTaskNotification", sendNotification);
        }
        catch (RuntimeException e) {
        	errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(PREFERENCE_SAVE_ERROR, userName));
        }
		// updateFormData must run before updateTaskSelection, because the selection step finds
		// groups in the form that this call fills.
		updateFormData(userTasksForm, credentials, errors);
		updateTaskSelection(userTasksForm, request);
		saveErrors(request, errors);
		return mapping.findForward(USER_TASKS_VIEW_FORWARD);
	}
	
	
	/**
	 * Refreshes the form for the given credentials. The notification flag defaults to true unless
	 * a non-empty stored value exists; Boolean.parseBoolean treats anything other than a
	 * case-insensitive "true" as false. When the logged-in user has no resource, the set is empty,
	 * the not-found message is already in errors, and no tasks are loaded.
	 */
	private void updateFormData(UserTasksForm userTasksForm, Credentials credentials, ActionMessages errors) throws Exception {
        ServiceRegistry registry = ServiceRegistry.getDefault();
        IUserPreferenceManager preferenceManager = (IUserPreferenceManager)registry.lookup(IUserPreferenceManager.class);
        String user = credentials.getName();
        String value = preferenceManager.getUserPreference(user, "sendAssignedTaskNotification");
        boolean sendNotification = true;
        if (value != null && !value.isEmpty()) {
        	sendNotification = Boolean.parseBoolean(value);
        }
        userTasksForm.setSendEmailNotification(sendNotification);
        
		String userName = getUserName(credentials, userTasksForm);
		
		logger.debug("User Name from ActionForm: " + userName);
		
		Set<Resource> resourceList = getResourceList(credentials, errors);
		
		logger.debug("Resources List Size: " + resourceList.size());
		
		if(resourceList.size() != 0) {
			// A requested user outside the viewer's resource set is replaced by the logged-in
			// user, and the form is updated so the page shows whose tasks are listed.
			if (!isPermittedResource(userName, resourceList)) {
				userName = credentials.getName();
				userTasksForm.setResource(userName);
			}
			userTasksForm.setResourceList(resourceList);
			
			populateUserTasks(userTasksForm, userName, userTasksForm.getTemplateName(), 
			        userTasksForm.getTaskName(), userTasksForm.getGroupKey());
			
			// populateUserTasks leaves the groups null when nothing matched. With no template or
			// task filter this is reported as no tasks at all; otherwise it is reported as no
			// match for the filter.
			if (userTasksForm.getUserTaskGroups()==null) {
				if (userTasksForm.getTemplateName().equals(EMPTY_STRING) && userTasksForm.getTaskName().equals(EMPTY_STRING)) {
					errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(TASKS_NOT_FOUND_FOR+userName, false));
				} else {
					errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(NO_MATCHING_RECORD, false));
				}
			}
		}
	}
	
    /**
     * Builds task groups from every ResourceUser of the user's resource. Blank filters become null
     * and match everything. The template and task names of every entry are added to the form
     * before filtering, so the filter choices cover all entries. An entry is kept only if it
     * matches both filters and the selected group key (when one is set), and only if its process
     * has an open task instance on the token's node.
     */
    private void populateUserTasks(UserTasksForm form, String userName, 
            String filterTemplateName, String filterTaskName,
            String selectedGroupKey) throws Exception {
        Map <String, UserTaskGroup> userTaskGroupsMap = new HashMap<String, UserTaskGroup>();
 
        if (filterTemplateName!=null && filterTemplateName.trim().length()==0) {
            filterTemplateName = null;
        }
        if (filterTaskName!=null && filterTaskName.trim().length()==0) {
            filterTaskName = null;
        }
        
        IPersistenceService service = (IPersistenceService) ServiceRegistry.getDefault().lookup(IPersistenceService.class);

        ResourceManagement resourceManager = (ResourceManagement) ServiceRegistry.getDefault().lookup(ResourceManagement.class);
        
        Resource resource = resourceManager.getResourceByUser(userName);
        
        Collection<ResourceUser> resourceUsers = resource.getUsers();

        if (resourceUsers!=null) {
            for (ResourceUser resourceUser : resourceUsers) {
                long resourceGroupID = resourceUser.getResourceGroupId();
                // The process is found through the parent id of the resource consumer key, and its
                // token through the resource user's own id.
                WorkflowProcess process = service.get(resourceUser.getResourceConsumerKey().getParentId());
                Token token = process.findToken(resourceUser.getId());
                String templateName = process.getProcessDefinition().getFullName();
                form.addTemplateName(templateName);
                String nodeName = token.getNode().getName();
                form.addTaskName(nodeName);
                if ((filterTemplateName==null || filterTemplateName.equals(templateName)) &&
                        (filterTaskName==null || filterTaskName.equals(nodeName))) { 
                    long templateID = process.getProcessDefinition().getId();
                    long nodeID = token.getNode().getId();
                    // The group key joins template id and node id with a colon; for example,
                    // template 12 and node 34 give "12:34". updateTaskSelection parses parameter
                    // names built from this key.
                    String groupKey = templateID + ":" + nodeID;
                    if (selectedGroupKey != null && !selectedGroupKey.equals("") &&
                            !selectedGroupKey.equals(groupKey) ) {
                        continue;
                    }
                    UserTask userTask = new UserTask(groupKey);
                    userTask.setWorkflowProcess(process);
                    userTask.setTaskName(nodeName);
                    String resourceGroupName = 
                        resourceManager.getResourceGroup(resourceGroupID).getName();
                    userTask.setResourceGroup(resourceGroupName);

                    // getTaskInstanceID returns -1 when no unfinished task instance sits on this
                    // node, and such entries are dropped.
                    long taskInstanceID = getTaskInstanceID(process, token.getNode().getId());
                    if ( taskInstanceID > 0 ) { 
                    userTask.setTaskInstanceID(taskInstanceID);
                    userTask.setAssignedDateTime(CommonUtils.formatTime(token.getNodeEnter()));
                    
                    UserTaskGroup userTaskGroup = null;
                    // Groups are created on first use, so entries sharing a key end up in one
                    // group titled "template : node".
                    if (userTaskGroupsMap.containsKey(groupKey)) {
                        userTaskGroup = (UserTaskGroup)userTaskGroupsMap.get(groupKey);
                    } else {
                        userTaskGroup = new UserTaskGroup(groupKey, templateName + " : " + nodeName);
                        userTaskGroupsMap.put(groupKey, userTaskGroup);
                        }
                    userTaskGroup.addUserTask(userTask);
                    }
                }
            }
        }
        
        // Groups are set only when at least one task was found; an empty result leaves the form's
        // groups unchanged, and updateFormData tests them for null.
        if (userTaskGroupsMap.size()>0) {
            form.setUserTaskGroups(userTaskGroupsMap.values());
        }
    }


    /**
     * Returns the id of the first task instance that has not ended and whose task belongs to the
     * given node. Returns -1 when there is no such instance or the process has no task instances.
     */
    private long getTaskInstanceID(WorkflowProcess process, long nodeID) {

        Collection<TaskInstance> taskInstances = process
        .getTaskMgmtInstance()
        .getTaskInstances();
    
        if (taskInstances!=null) {
            for (TaskInstance t : taskInstances) {
                if (!t.hasEnded() && t.getTask().getTaskNode().getId() == nodeID)
                { 
                    logger.debug("[" + process.getId() + "] current task instance " + t.getId());
                    return t.getId();
                }
            }
        } 
        
        return -1;
    }

	/**
	 * Returns the resources the logged-in user may view, ordered by name. Users whose sections
	 * include "Perform Tasks" get every resource in each of their groups, with each group read
	 * again by id before its resources are taken; other users get only their own resource. A user
	 * without a resource gets an empty set plus a literal message. A FinderException is logged and
	 * rethrown.
	 */
	public Set<Resource> getResourceList(Credentials credentials, ActionMessages errors) throws FinderException {
		
		// The comparator looks at names only, so two resources with the same name count as one
		// entry, and contains matches by name.
		Set<Resource> resourceSet = new TreeSet<Resource>(new Comparator<Resource>() {
			@Override
			public int compare(Resource o1, Resource o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		
		String loggedInUser = credentials.getName();
		logger.debug("Logged-in User Name: " + loggedInUser);
		
		ResourceManagement resourceManager = (ResourceManagement) ServiceRegistry.getDefault().lookup(ResourceManagement.class);
		Resource resource = resourceManager.getResourceByUser(loggedInUser);
		
		if(resource == null) {
			logger.debug("Resource for user: " + loggedInUser + " is null");
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(RESOURCE_NOT_FOUND_FOR + loggedInUser, false));
		}
		else {
			logger.debug("Resource for user: " + loggedInUser + " is not null");
			if(credentials.getSections().contains("Perform Tasks")) {
				for (ResourceGroup shallowResourceGroup : resource.getResourceGroups()) {
					try {
						ResourceManagement rm = (ResourceManagement)ServiceRegistry.getDefault().lookup(ResourceManagement.class);
						ResourceGroup resourceGroup = rm.getResourceGroup(shallowResourceGroup.getId());					
						resourceSet.addAll(resourceGroup.getResources());
					} catch (FinderException e) {
						logger.error(e);
						throw e;
					}
				}
			}
			else {
				resourceSet.add(resource);
			}
		}
		
		return resourceSet;
	}
	
	/**
	 * True only when the requested user has a resource and the set contains it; the set's name
	 * comparator decides containment.
	 */
	private boolean isPermittedResource(String userName, Set<Resource> resourceList) throws Exception {
		ResourceManagement resourceManager = (ResourceManagement) ServiceRegistry.getDefault().lookup(ResourceManagement.class);
		Resource requested = resourceManager.getResourceByUser(userName);
		return requested != null && resourceList.contains(requested);
	}
	
	/**
	 * An empty or missing resource on the form means the logged-in user, and that name is written
	 * back to the form.
	 */
	private String getUserName(Credentials credentials, UserTasksForm userTasksForm) {
		String userName = null;
		userName = userTasksForm.getResource();
		if(userName == null || userName.equals(EMPTY_STRING)) {
			userName = credentials.getName();
			userTasksForm.setResource(userName);
		}
		return userName;
	}
	
	private Credentials getCredentials(HttpServletRequest request) {
		return (Credentials) request.getSession().getAttribute("credentials");
	}

	/**
	 * Restores checkbox state from request parameter names. "all" selects everything. A name with
	 * two colon-separated parts, for example "12:34", selects that group. A name with four parts,
	 * for example "12:34:a:b", looks up a task by that whole name within group "12:34". Names with
	 * three parts, or more than four, or naming an unknown group change nothing.
	 */
	private void updateTaskSelection(UserTasksForm form, HttpServletRequest request) {
		Enumeration<?> names = request.getParameterNames();
		
		while (names.hasMoreElements()) { 
			String name = (String)names.nextElement();

			if (name != null && name.equals("all")) {
				form.setAllSelected(true);
				continue;
			}

			if (name != null && name.contains(":")) {
				String[] parts = name.split(":");

				if (parts.length > 1) {
					UserTaskGroup group = form.findUserTaskGroup(parts[0] + ":" + parts[1]);

					if (group != null) {
						if (parts.length == 2) {
							group.setSelected(true);
							continue;
						}

						if (parts.length == 4) {
							UserTask task = group.findUserTask(name);
							if (task != null) {
								task.setSelected(true);
							}
						}
						
					}
				}	
			}
		}
	}
}
