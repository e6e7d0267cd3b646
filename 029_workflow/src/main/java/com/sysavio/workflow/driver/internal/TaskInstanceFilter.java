package com.sysavio.workflow.driver.internal;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ManualTaskNode;
import com.sysavio.workflow.core.WorkflowProcess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jbpm.taskmgmt.exe.TaskInstance;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * Used to filter out the task instances we are interested in.
 */
public class TaskInstanceFilter
{
	/**
	 * Returns a ManualTaskInstance that is tied to the specified WorkflowProcess instance and is deemed
	 * a "new manual task".
	 * @param process the WorkflowProcess
	 * @return A ManualTaskInstance; null if no new instance is found.
	 */
	public TaskInstance findNewManualTaskInstance(WorkflowProcess process)
	{
		Assert.notNull(process, "WorkflowProcess cannot be null");
		
		// Without any task instances there is nothing to scan, so the result is null.
		if (CollectionUtils.isEmpty(process.getTaskMgmtInstance().getTaskInstances()))
		{
			return null;
		}
		
		TaskInstance newTi = null;
		CustomToken token;
		Boolean isNotPersisted;
		for (Object ti : process.getTaskMgmtInstance().getTaskInstances())
		{
			TaskInstance taskInstance = (TaskInstance)ti;
			
			token = (CustomToken)taskInstance.getToken();
			
			// An id of zero or below means the instance has not been saved yet, which is what
			// makes it "new".
			isNotPersisted = (taskInstance.getId() <= 0);
			
			// The first match in iteration order wins; any later matches are ignored.
			if (this.isManualTaskRunning(process, token, taskInstance) && isNotPersisted)
			{
				newTi = taskInstance;
				break;
			}
		}
		return newTi;
	}
	
	/**
	 * Returns a list of ManualTask instances that are tied to the specified token.
	 * @param token the token to look for instances on.
	 * @return The TaskInstance objects for the specified token, may not be null.
	 */
	public List<TaskInstance> findManualTaskInstances(CustomToken token)
	{
		WorkflowProcess process = token.getProcessInstance();
		if (CollectionUtils.isEmpty(process.getTaskMgmtInstance().getTaskInstances()))
		{
			// This empty list is immutable, so callers must not add to it.
			return Collections.<TaskInstance>emptyList();
		}
		
		List<TaskInstance> instances = new ArrayList<>();
		for (Object ti : process.getTaskMgmtInstance().getTaskInstances())
		{
			TaskInstance taskInstance = (TaskInstance)ti;
			
			long tokenIdOnTask = taskInstance.getToken().getId();
			// Instances on other tokens of the same process are skipped even when they belong to a
			// manual task.
			boolean isForTargetToken = (tokenIdOnTask == token.getId());
			if (isManualTaskFound(process, taskInstance, tokenIdOnTask) && isForTargetToken)
			{
				instances.add(taskInstance);
			}
		}
		return instances;
	}
	
	/**
	 * Returns a boolean value indicating whether or not the specified CustomToken has a running
	 * ManualTask current.
	 * @param process The WorkflowProcess to process the token for.
	 * @param token The CustomToken in question.
	 * @param taskInstance the task instance
	 * @return true if the specified token contains a running ManualTask; false otherwise.
	 */
	public boolean isManualTaskRunning(WorkflowProcess process, CustomToken token, TaskInstance taskInstance)
	{
		// Two checks must both hold: the task sits on a ManualTaskNode, and the token is currently
		// on one.
		return (isManualTaskFound(process, taskInstance, token.getId()) && (isCurrentlyManualTask(token)));
	}
	
	/**
	 * Determines if the specified task instance refers to a manual task.
	 * @param process The WorkflowProcess to process the token for
	 * @param taskInstance The task instance
	 * @param tokenId token id
	 * @return true if the token exists in the process and the task belongs to a ManualTaskNode; false otherwise.
	 */
	public boolean isManualTaskFound(WorkflowProcess process, TaskInstance taskInstance, long tokenId)
	{
		return (process.findToken(tokenId) != null && 
				(taskInstance.getTask().getTaskNode() instanceof ManualTaskNode));
	}
	
	/**
	 * Returns a boolean value indicating whether or not the specified Token is currently
	 * working on a ManualTaskNode.
	 * @param token the Token in question.
	 * @return true if the Token is currently working on a ManualTaskNode; false otherwise.
	 */
	public static boolean isCurrentlyManualTask(CustomToken token)
	{
		return token.getCurrentNode() instanceof ManualTaskNode;
	}
}
