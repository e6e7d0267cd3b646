/*
 * Builds the user-tasks page of the workflow web UI: it lists a chosen resource's open task
 * instances, grouped by template and node, and can export them, save an email-notification
 * preference or restore checkbox selections. Both public request methods call updateFormData
 * first. That method reads the notification preference, then picks whose tasks to show from
 * getUserName, getResourceList and isListedResource. It then hands off to populateUserTasks, which
 * loads each assigned process, finds its open task instance and files it under a
 * "templateId:nodeId" group. Credentials come from the session. Errors pile up in one
 * ActionMessages, which is saved to the request before forwarding to the view.
 */
package com.sysavio.workflow.web.actions;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.auth.Credentials;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.preferences.IUserPreferenceManager;
import com.sysavio.workflow.core.util.DateFormatter;
import com.sysavio.workflow.driver.process.WorkflowProcessCache;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceUser;
import com.sysavio.workflow.web.formbeans.UserTask;
import com.sysavio.workflow.web.formbeans.UserTaskGroup;
import com.sysavio.workflow.web.formbeans.UserTasksForm;
import com.sysavio.workflow.web.util.HttpFileExporter;
import com.sysavio.workflow.web.util.ServiceLookup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.springframework.util.CollectionUtils;

public class UserTasksAction extends BaseDispatchAction {

    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(UserTasksAction.class));

    /**
     * Compared against the form's resource field in getUserName; whitespace-only values do not
     * match it.
     */
    private static final String EMPTY_STRING = "";
    
    /**
     * RESOURCE_NOT_FOUND_FOR, TASKS_NOT_FOUND_FOR and PREFERENCE_SAVE_ERROR are given the user
     * name as their argument, while NO_MATCHING_RECORD takes none.
     */
    private static final String RESOURCE_NOT_FOUND_FOR = "error.userTasks.resourceNotFound";
    private static final String TASKS_NOT_FOUND_FOR = "error.userTasks.taskNotFound";
    private static final String NO_MATCHING_RECORD = "error.userTasks.recordNotFound";
    private static final String PREFERENCE_SAVE_ERROR = "error.userTasks.preferenceSaveFailure";
    
    /**
     * Message bundle name handed to HttpFileExporter when the tasks are written as a spreadsheet.
     */
    private static final String WORKFLOW_MESSAGE_RESOURCES_FILE_NAME = "WorkFlowMessageResources";

    private static final String USER_TASKS_VIEW_FORWARD = "userTasksView";
    
    /**
     * This method will get the UserTasks.
     */
    public ActionForward getUserTasks(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        UserTasksForm userTasksForm = (UserTasksForm) form;
        ActionMessages errors = new ActionMessages();
        
        // Runs before the export check, so an export contains exactly the groups the filters and
        // selected resource would show on screen.
        updateFormData(userTasksForm, getCredentials(request), errors);

        // Only the literal value "export" triggers the download; any errors gathered by
        // updateFormData are dropped on this path.
        if (request.getParameter("exportData") != null && request.getParameter("exportData").toString().equals("export")) {
            Collection<UserTask> allUserTasks = new ArrayList<UserTask>();
            if (userTasksForm.getUserTaskGroups() != null) {
                for (UserTaskGroup userTaskGroup : userTasksForm.getUserTaskGroups()) {
                    allUserTasks.addAll(userTaskGroup.getUserTasks());
                }
            }
            new HttpFileExporter().exportDataToExcel(request, response, userTasksForm, allUserTasks,
                    WORKFLOW_MESSAGE_RESOURCES_FILE_NAME);
            // Returning null tells Struts not to forward, since the exporter has already written
            // the response.
            return null;
        }

        // an exception code passed in the request replaces any collected errors
        setException(request, errors);
          // Saved even when empty, which clears any messages from an earlier request in the view.
          saveErrors(request, errors);
          return mapping.findForward(USER_TASKS_VIEW_FORWARD);
    }
    
    /**
     * A non-empty exceptionCode parameter is used directly as a message key and replaces every
     * error gathered so far; an empty or absent one leaves the errors as they are.
     */
    private void setException(HttpServletRequest request, ActionMessages errors) {
        String exceptionCode = request.getParameter("exceptionCode");
        if (!StringUtils.isEmpty(exceptionCode)) {
            errors.clear();
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(exceptionCode));
        }
    }

    public ActionForward updateEmailNotification(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        UserTasksForm userTasksForm = (UserTasksForm) form;

        Credentials credentials = getCredentials(request);
        String userName = credentials.getName();
        
        ActionMessages errors = new ActionMessages();
        // Stored as the string "true" or "false", the same form updateFormData parses back.
        String sendNotification = Boolean.toString(userTasksForm.isSendEmailNotification());
        
        ServiceRegistry registry = ServiceRegistry.getDefault();
        try {
            IUserPreferenceManager manager = (IUserPreferenceManager) registry.lookup(IUserPreferenceManager.class);
            manager.setUserPreference(userName, "sendAssignedTaskNotification", sendNotification);
        } catch(RuntimeException e) {
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(PREFERENCE_SAVE_ERROR, userName));
        }
        
        updateFormData(userTasksForm, credentials, errors);
        // Must follow updateFormData, because selections are applied to the task groups that call
        // has just rebuilt.
        updateTaskSelection(userTasksForm, request);
        saveErrors(request, errors);
        
        return mapping.findForward(USER_TASKS_VIEW_FORWARD);
    }

    private void updateFormData(UserTasksForm userTasksForm, Credentials credentials, ActionMessages errors) throws Exception {
        
        ServiceRegistry registry = ServiceRegistry.getDefault();
        IUserPreferenceManager preferenceManager = (IUserPreferenceManager) registry.lookup(IUserPreferenceManager.class);
        
        String user = credentials.getName();
        
        String value = preferenceManager.getUserPreference(user, "sendAssignedTaskNotification");
        
        // A missing or empty preference means notifications are on; any stored value other than
        // "true" (ignoring case) turns them off.
        boolean sendNotification = true;
        if (value != null && !value.isEmpty()) {
            sendNotification = Boolean.parseBoolean(value);
        }
        userTasksForm.setSendEmailNotification(sendNotification);
        
        String userName = getUserName(credentials, userTasksForm);
        logger.debug("User Name from ActionForm: " + userName);
        
        // getResourceList never returns null; it is empty when the user has no resource (an error
        // is added) or, with the task-performing section, when the user's groups hold no resources
        // (no error).
        Set<Resource> resourceList = getResourceList(credentials ,errors);
        logger.debug("Resources List Size: " + resourceList.size());
        
        if (!CollectionUtils.isEmpty(resourceList)) {
            // A requested resource other than the user's own must appear in the allowed list, or
            // the view silently falls back to the logged-in user. Because the list is a
            // name-sorted TreeSet, the membership check compares by resource name.
            if (!userName.equals(credentials.getName()) && !isListedResource(userName, resourceList)) {
                userName = credentials.getName();
                userTasksForm.setResource(userName);
            }
            userTasksForm.setResourceList(resourceList);
            populateUserTasks(userTasksForm, userName, userTasksForm.getTemplateName(), 
            					userTasksForm.getTaskName(), userTasksForm.getGroupKey());
            // populateUserTasks leaves the groups unset when nothing survived, so null is the "no
            // tasks" signal.
            if (userTasksForm.getUserTaskGroups() == null) {
                // No user tasks were found.
            	if (StringUtils.isBlank(userTasksForm.getTemplateName()) && StringUtils.isBlank(userTasksForm.getTaskName())) {
                	errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(TASKS_NOT_FOUND_FOR, userName));
            	} else {
	            	errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(NO_MATCHING_RECORD));
            	}
            }
        }
        
    }

    /**
     * Filters are applied in order: template name, node name, then the exact group key. Each kept
     * task becomes a UserTask inside the group for its template and node.
     */
    private void populateUserTasks(UserTasksForm form, String userName, String filterTemplateNameStr, String filterTaskNameStr, String selectedGroupKey) throws Exception {

        Map<String, UserTaskGroup> userTaskGroupsMap = new HashMap<String, UserTaskGroup>();

        // Blank or whitespace filters become null, which disables that filter.
        String filterTemplateName = StringUtils.trimToNull(filterTemplateNameStr);
        String filterTaskName = StringUtils.trimToNull(filterTaskNameStr);
        
        IPersistenceService service = (IPersistenceService) ServiceRegistry.getDefault().lookup(IPersistenceService.class);
        ResourceManagement resourceManager = (ResourceManagement) ServiceRegistry.getDefault().lookup(ResourceManagement.class);
        Resource resource = resourceManager.getResourceByUser(userName);

        Collection<ResourceUser> resourceUsers = resource.getUsers();

        if (!CollectionUtils.isEmpty(resourceUsers)) {
            for (ResourceUser resourceUser : resourceUsers) {
                long resourceGroupID = resourceUser.getResourceGroupId();
                // Each ResourceUser is one assignment: its consumer key's parent id names the
                // process, and its own id locates the token waiting at the task node.
                long processId = resourceUser.getResourceConsumerKey().getParentId();
                WorkflowProcess process = service.get(processId);
                
                Token token = process.findToken(resourceUser.getId());
                
                // if no active task instance is found, reload the process and re-cache it
                long foundTaskId = getTaskInstanceID(process, token.getNode().getId());
                // No open task instance for the token's node is taken as a stale cached process.
                // The process is dropped from the cache, fetched again and cached again, and a
                // missing node-enter time is set to now so the assigned time shown later is never
                // empty.
                if (foundTaskId <= 0) {
	                WorkflowProcessCache cache = ServiceLookup.findProcessCacheService();
	                cache.uncache(processId);
	            	process = service.get(processId);
	            	token = process.findToken(resourceUser.getId());
	            	if (token.getNodeEnter() == null){
	            		token.setNodeEnter(new Date());
	    			}
	            	cache.cache(processId, process);
                }
                
                WorkflowTemplate template = process.getProcessDefinition();
                String templateName = template.getFullName();
                // Names are collected before any filter is applied, so the form's template and
                // task lists offer every value, not just the filtered ones.
                form.addTemplateName(templateName);
                
                String nodeName = token.getNode().getName();
                form.addTaskName(nodeName);
                
                // Filters compare exactly and case-sensitively against the template's full name
                // and the node name.
                if ((filterTemplateName != null && !filterTemplateName.equals(templateName)) ||
                        (filterTaskName != null && !filterTaskName.equals(nodeName))) {
                    continue;
                }
                
                long templateID = template.getId();
                long nodeID = token.getNode().getId();
                // For example, template id 12 and node id 34 give the key "12:34", which is also
                // the group's identity in the selection parameters.
                String groupKey = templateID + ":" + nodeID;
                
                if (StringUtils.isNotBlank(selectedGroupKey) && !groupKey.equals(selectedGroupKey)) {
                    continue;
                }

                UserTask userTask = new UserTask(groupKey);
                userTask.setWorkflowProcess(process);
                userTask.setTaskName(nodeName);
                
                String resourceGroupName = resourceManager.getResourceGroup(resourceGroupID).getName();
                userTask.setResourceGroup(resourceGroupName);

                // Looked up again after a possible reload; if there is still no open instance, the
                // task is skipped even though its names were already added to the filter lists.
                long taskInstanceID = getTaskInstanceID(process, token.getNode().getId());
                if (taskInstanceID <= 0) {
                    continue;
                }	

                userTask.setTaskInstanceID(taskInstanceID);
                userTask.setAssignedDateTime(DateFormatter.toStandardDisplayTime(token.getNodeEnter()));

                // Add to map
                UserTaskGroup userTaskGroup = null;
                if (!userTaskGroupsMap.containsKey(groupKey)) {
                    // The group label joins the names, e.g. "Order : Approve", while the key stays
                    // numeric.
                    userTaskGroup = new UserTaskGroup(groupKey, templateName + " : " + nodeName);
                    userTaskGroupsMap.put(groupKey, userTaskGroup);
                }
                userTaskGroup = userTaskGroupsMap.get(groupKey);
                userTaskGroup.addUserTask(userTask);
            
            }
        }

        if (!userTaskGroupsMap.isEmpty()) {
            // Set only when something matched; group order follows the HashMap and is not sorted.
            form.setUserTaskGroups(userTaskGroupsMap.values());
        }
    }

    private boolean isListedResource(String userName, Set<Resource> resourceList) throws FinderException {
        ResourceManagement resourceManager = (ResourceManagement) ServiceRegistry.getDefault().lookup(ResourceManagement.class);
        Resource resource = resourceManager.getResourceByUser(userName);
        // contains on the name-ordered TreeSet matches any listed resource with the same name.
        return resource != null && resourceList.contains(resource);
    }

    /**
     * Returns the id of the first task instance that has not ended and whose task sits on the
     * given node. If the process has no task-instance collection or none qualifies, it returns -1,
     * which callers treat as "no open task".
     */
    private long getTaskInstanceID(WorkflowProcess process, long nodeID){
    	
    	Collection<?> taskInstances = process.getTaskMgmtInstance().getTaskInstances();
                    
    	if (taskInstances == null) {
    		return -1;
    	}
    	
    	long result = -1;
    	for (Iterator<?> i = taskInstances.iterator(); i.hasNext();) {
    		TaskInstance t = (TaskInstance) i.next();
    		if (!t.hasEnded() && t.getTask().getTaskNode().getId() == nodeID) {
    			logger.debug("[" + process.getId() + "] current task instance " + t.getId());
    			result = t.getId();
    			break;
    		}
    	}
    	// return -1 if no active task instance found
    	return result;
    	
    }

    /**
     * The result is sorted by name, and two resources sharing a name collapse into one entry.
     * Users whose credentials list the "Perform Tasks" section get every resource of every group
     * their resource belongs to; anyone else gets only their own resource.
     */
    public Set<Resource> getResourceList(Credentials credentials, ActionMessages errors) throws FinderException {

        // sorted by resource name
        Set<Resource> resourceSet = new TreeSet<Resource>(new Comparator<Resource> () {
        	@Override
			public int compare(Resource o1, Resource o2) {
				return o1.getName().compareTo(o2.getName());
			}
        });
        String loggedInUser = credentials.getName();
        logger.debug("Logged-in User Name: " + loggedInUser);
        // get resources belonging to authenticated user 
        ResourceManagement resourceManager = (ResourceManagement) ServiceRegistry.getDefault().lookup(ResourceManagement.class);
        Resource resource = resourceManager.getResourceByUser(loggedInUser);
        if (resource == null) {
            logger.debug("Resource for user: " + loggedInUser + " is null");
        	errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(RESOURCE_NOT_FOUND_FOR, loggedInUser));
        } else {
            logger.debug("Resource for user: " + loggedInUser + " is not null");
            if (credentials.getSections().contains("Perform Tasks")) {
                // add all resources of every group the user's resource belongs to
                for (ResourceGroup shallowResourceGroup : resource.getResourceGroups()) {
                	try {
                        ResourceManagement rm = (ResourceManagement) ServiceRegistry.getDefault().lookup(ResourceManagement.class);
                        // Each group is fetched again by id before its resources are read, and the
                        // first lookup failure is logged and ends the whole call.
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
     * A name already in the form wins; otherwise the logged-in name is used and written back, so
     * the page's resource selector shows it.
     */
    private String getUserName(Credentials credentials, UserTasksForm userTasksForm) {
        String userName = null;
        // user name from form bean
        userName = userTasksForm.getResource();
        // if user name not found in form bean, get it from credentials
        if (userName == null || userName.equals(EMPTY_STRING)) {
            userName = credentials.getName();
            userTasksForm.setResource(userName);
        }

        return userName;
    }

    /**
     * get Credentials from HttpServletRequest 
     * 
     * @param request
     * @return Credentials
     */
    private Credentials getCredentials(HttpServletRequest request) {
    	// Reads the "credentials" session attribute; there is no fallback when it is absent.
    	return (Credentials) request.getSession().getAttribute("credentials");
    }
    
    /**
     * Parameter names encode what was checked: "all" marks everything. A two-part name such as
     * "12:34" selects that group. A four-part name such as "12:34:a:b" finds group "12:34" and
     * then the task matching the full name. Names with three parts or more than four are ignored,
     * as are groups or tasks that no longer exist.
     */
    private void updateTaskSelection(UserTasksForm form, HttpServletRequest request) {
    	Enumeration<?> names = request.getParameterNames();
    	while (names.hasMoreElements()) {
    		String name = (String) names.nextElement();
    		if (name != null && name.equals("all")) {
    			form.setAllSelected(true);
    		} else if (name != null && name.contains(":")) {
    			String[] parts = name.split(":");
    			if (parts.length > 1) {
    				UserTaskGroup group = form.findUserTaskGroup(parts[0] + ":" + parts[1]);
    				if (group != null) {
    					if (parts.length == 2) {
    						group.setSelected(true);
    					} else if (parts.length == 4) {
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
