/*
 * Builds the list of user tasks held by the resource mapped to the calling user, newest first, for
 * the dashboard. After the authorization check it reads an optional upper limit from the UI
 * properties and looks up the persistence and resource-management services. It then turns each
 * ResourceUser of that resource into a UserTask. It does this by treating the user's id as a
 * workflow token id and following the token to its process, its current node, the resource group
 * and an open task instance. The total reported in the list counts every resource user, even when
 * the limit cuts the returned tasks short.
 */
package com.sysavio.workflow.neptune.server;

import com.sysavio.neptune.authorization.service.IAuthorizationService;
import com.sysavio.neptune.util.InjectionUtil;
import com.sysavio.neptune.widgettoolkit.client.application.NeptuneException;
import com.sysavio.neptune.widgettoolkit.client.security.InsufficientRolesException;
import com.sysavio.neptune.widgettoolkit.server.remote.NeptuneRemoteService;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.neptune.client.IListUserTasks;
import com.sysavio.workflow.neptune.client.UserTask;
import com.sysavio.workflow.neptune.client.UserTaskList;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;

public class ListUserTasksImpl implements IListUserTasks, NeptuneRemoteService {

	private static final Logger logger = Logger.getLogger(ListUserTasksImpl.class);
	
	/**
	 * UI property whose integer value caps how many tasks are returned; if it is absent or blank,
	 * there is no cap.
	 */
	private static final String PROP_UPPER_LIMIT = "workflow.userTasks.upperLimit";
	
	private IAuthorizationService authService = 
			InjectionUtil.injectInstance("cms/AuthorizationService/local", IAuthorizationService.class);
	
	@Override
	public String getRelativePath() {
		return "service/watchpoint/IListUserTasks";
	}

	@Override
	public Class<?> getServiceImplementation() {
		return this.getClass();
	}
	
	private void verifyAuthority() throws InsufficientRolesException {
		if (!authService.isAuthorized("Home", "Dashboard")) {
			throw new InsufficientRolesException();
		}		
	}

	@Override
	public UserTaskList getUserTasks() throws NeptuneException {

		verifyAuthority();
		
		UserTaskList userTaskList = new UserTaskList();
		
		Integer numUserTasks = null;
		
		// Any failure reading or parsing the limit, such as a non-numeric value, is logged and
		// leaves numUserTasks null, so tasks are still returned without a cap.
		try {
			UIPropertyProvider propProvider = new UIPropertyProvider();
			String numUserTasksStr = propProvider.getInfo().get(PROP_UPPER_LIMIT);
			if (numUserTasksStr != null && numUserTasksStr.trim().length() != 0) {
				numUserTasks = Integer.parseInt(numUserTasksStr);
			}
		} catch (Exception e) {
			logger.error("Unable to get upper limit for number of user tasks [" +
					PROP_UPPER_LIMIT + "] for User Tasks List Portlet. Ignoring limit.", e);
		}
		
		IPersistenceService service = ServiceRegistry.getDefault().lookup(IPersistenceService.class);
		
		ResourceManagement resourceManager = 
				ServiceRegistry.getDefault().lookup(ResourceManagement.class);
		
		String userName = authService.getUserName();
		
		Resource resource = resourceManager.getResourceByUser(userName);
		
		// A user with no mapped resource, or a resource whose users collection is null, gets an
		// empty list with the total left unset.
		if (resource != null) {
			Collection<ResourceUser> resourceUsers = resource.getUsers();
			if (resourceUsers != null) {
				userTaskList.setTotalNumUserTasks(resourceUsers.size());
				// The sort works on a copy, so the resource's own collection keeps its order. The
				// comparator compares o2 to o1, which sorts by descending usage start date, newest
				// first.
				ArrayList<ResourceUser> sortedResourceUsers = new ArrayList<ResourceUser>(resourceUsers);
				Collections.sort(sortedResourceUsers, new Comparator<ResourceUser>() {

					@Override
					public int compare(ResourceUser o1, ResourceUser o2) {
						return o2.getUsageStartDate().compareTo(o1.getUsageStartDate());
					}
				});
				int count = 0;
				for (ResourceUser resourceUser: sortedResourceUsers) {
					// count is compared before it is incremented. With a limit of 3, the fourth
					// pass sees count 3 and breaks, so exactly three tasks are added. A limit of 0
					// adds none.
					if (numUserTasks != null && count++ == numUserTasks) {
						break;
					}
					UserTask userTask = new UserTask();
					// The resource user's id serves as the token id that leads to the workflow
					// token and its process instance.
					long tokenID = resourceUser.getId();
					Token token = service.getToken(tokenID);
					WorkflowProcess process = (WorkflowProcess) token.getProcessInstance();
					userTask.setTemplateName(process.getProcessDefinition().getFullName());
					userTask.setTemplateId(process.getProcessDefinition().getId());
					userTask.setName(token.getNode().getName());
					userTask.setNodeId(token.getNode().getId());
					long rgId = resourceUser.getResourceGroupId();
					String rgName = null;
					// An unknown group id is logged and leaves the group name null, so one bad
					// group does not fail the whole list.
					try {
						rgName = resourceManager.getResourceGroup(rgId).getName();
					} catch (FinderException e) {
						logger.error("Human resource [" + userName + "] is associated with a resource group of id [" + rgId + 
								"] that does not exist", e);
					}
					userTask.setResourceGroupName(rgName);
					userTask.setProcessId(process.getId());
					// Now, the taskInstanceId.
					Collection<TaskInstance> taskInstances = process.getTaskMgmtInstance().getTaskInstances();
					if (taskInstances != null) {
						for (TaskInstance t: taskInstances) {
							if (t.hasEnded()) {
								continue;
							}
							if (t.getTask().getTaskNode().getId() == token.getNode().getId()) {
								userTask.setTaskInstanceId(t.getId());
								break;
							}
						}
					}
					userTaskList.addUserTask(userTask);
				}
			}
		}
		
		return userTaskList;

	}

}
