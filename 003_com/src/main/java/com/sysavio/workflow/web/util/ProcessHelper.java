/*
 * Static helpers that fetch a workflow process from the engine driver singleton, find one of its
 * task instances by id, and work on that instance. getActiveTaskInstance accepts an instance only
 * if it has not ended and some active token sits on its task node. setVariables builds on that
 * check and writes the caller's string values into the instance. saveProcess passes the owning
 * process back to the driver's save. A rejected lookup always ends in an Exception from
 * handleInvalidTaskInstance.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.driver.DriverRuntimeException;
import com.sysavio.workflow.driver.EngineDriver;
import com.sysavio.workflow.driver.IEngineDriver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jbpm.context.def.VariableAccess;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;

public class ProcessHelper {
	private static final Logger logger = Logger.getLogger(ProcessHelper.class);
	
	/**
	 * These messages become Exception text; handleInvalidTaskInstance appends the task instance
	 * and process ids to the first two.
	 */
	private static final String TaskInstanceEndedError = "Cannot proceed, current task has already completed.";
	private static final String InvalidTaskInstanceError = "Cannot proceed, current task is invalid.";
	private static final String processFailureError = "Cannot proceed, this work order has already failed. This could be caused by the the time allowed for the current task elapsing.";
	
	/**
	 * With tokenErrorStatusOK false, a task whose token has ERROR status is refused. The token is
	 * cast to CustomToken, so the engine must create tokens of that type.
	 */
	public static TaskInstance setVariables(long processID, long taskInstanceID, Map<String, String> taskVariables, boolean tokenErrorStatusOK) throws Exception {
		TaskInstance taskInstance = getActiveTaskInstance(processID, taskInstanceID);
		if (taskInstance != null && (! taskInstance.hasEnded())) {			
			if (!tokenErrorStatusOK) {
				if (((CustomToken)taskInstance.getToken()).getStatus() == ProcessStatus.ERROR) {
					throw new Exception(processFailureError);
				}
			}
			// Entries with null values are skipped with a warning, not written.
			assignTaskVariables (taskInstance, taskVariables);		
		} 
		else {
			handleInvalidTaskInstance(taskInstance, processID, taskInstanceID);
			return null;
		}
		return taskInstance;
	}
	
	public static void saveProcess(TaskInstance taskInstance) throws Exception {
		// The owning process is reached through the task's context instance and cast to
		// WorkflowProcess, the type the driver saves.
		WorkflowProcess processInstance = (WorkflowProcess) taskInstance.getContextInstance().getProcessInstance();
		try {
			IEngineDriver engineDriver = EngineDriver.getInstance();
			engineDriver.save(processInstance);
		} catch (DriverRuntimeException e) {
			logger.error("Failed to save task for process " + processInstance.getId() + " of " + processInstance.getProcessDefinition().getName(), e);
			throw new Exception (e);
		}
	}		

	@SuppressWarnings("unchecked")
	public static TaskInstance getActiveTaskInstance(long processID, long taskInstanceID) throws Exception {
		WorkflowProcess processInstance = getProcess (processID);
		Collection taskInstances = processInstance.getTaskMgmtInstance().getTaskInstances();

        logger.debug("number of tasks:" + taskInstances.size());

		TaskInstance foundTaskInstance = null;
        Iterator iterator = taskInstances.iterator();
        while (iterator.hasNext()) {
            TaskInstance taskInstance=(TaskInstance)iterator.next();
            logger.debug("currently checking node:" + taskInstance.getTask().getTaskNode().getName());
            if (taskInstance.getId() == taskInstanceID) {
            	if (ProcessHelper.isAnyTokenAtNode(processInstance.getRootToken(), taskInstance.getTask().getTaskNode().getId())) {
            		logger.debug("Found task instance " + taskInstance.getId());
            		foundTaskInstance = taskInstance;
            		break;
            	}
            }
        }
        if (foundTaskInstance == null || foundTaskInstance.hasEnded()) {
        	handleInvalidTaskInstance (foundTaskInstance, processID, taskInstanceID);
        	return null;
        }
        
        return foundTaskInstance;
	}
	
	/**
	 * Retrieves the variable definition and assigned value for a given token node. 
	 * 
	 */
	public static List<TaskFormParameter> getTaskInstanceVariables (TaskInstance taskInstance) {
		List<TaskFormParameter> taskInstanceVariables = new ArrayList<TaskFormParameter>();		
		@SuppressWarnings("unchecked")
		List taskVariables = taskInstance.getTask ().getTaskController ().getVariableAccesses();
		// Each variable access becomes one TaskFormParameter, paired with the instance's value
		// under the access's mapped name. The list keeps the controller's order.
		for (Object obj : taskVariables) {
			VariableAccess variableAccess = (VariableAccess) obj;
			String mappedName = variableAccess.getMappedName();
			Object value = taskInstance.getVariable(mappedName);
			TaskFormParameter taskInstanceVariable = new TaskFormParameter(variableAccess, value);
			taskInstanceVariables.add(taskInstanceVariable);
		}
		return taskInstanceVariables;
	}
	
	/**
	 * Unlike getActiveTaskInstance, this ignores token position and ended state. It returns null
	 * for an unknown id. Ids are joined with "_": template 12 and node 345 give
	 * "12_345".
	 */
	public static String getTemplateNodeID (long processID, long taskInstanceID) {
		WorkflowProcess processInstance = getProcess (processID);
		// Same id scan as getActiveTaskInstance, but without the token or ended checks.
		Collection taskInstances = processInstance.getTaskMgmtInstance().getTaskInstances();

        logger.debug("number of tasks:" + taskInstances.size());

		TaskInstance foundTaskInstance = null;
        Iterator iterator = taskInstances.iterator();
        while (iterator.hasNext()) {
            TaskInstance taskInstance=(TaskInstance)iterator.next();
            logger.debug("currently checking node:" + taskInstance.getTask().getTaskNode().getName());
            if (taskInstance.getId() == taskInstanceID) {
            	foundTaskInstance = taskInstance;
            	break;
            }
        }
    	String result = null;
    	if (foundTaskInstance != null) {
    		long templateID = processInstance.getProcessDefinition().getId();
        	long nodeID = foundTaskInstance.getTask().getTaskNode().getId();
        	result = String.valueOf(templateID) + "_" + String.valueOf(nodeID);
    	}
        return result;
	}
	
	private static WorkflowProcess getProcess (long processID) {
		IEngineDriver engineDriver = EngineDriver.getInstance();
		return engineDriver.get(processID);
	}
	
	/**
	 * Checks the root and its active descendants at every depth.
	 */
	private static boolean isAnyTokenAtNode (Token token, long nodeID) {
		if (token.getNode().getId() == nodeID)  {
			return true;
		}
		@SuppressWarnings("unchecked")
		Iterator iterator = ((CustomToken)token).getActiveChildTokens().iterator();
    	while (iterator.hasNext())
    	{
    		CustomToken childToken = (CustomToken) iterator.next ();
    		if (isAnyTokenAtNode(childToken, nodeID)) {
    			return true;
    		}
    	}
    	return false;
	}
	
	/**
	 * Only non-null values are set. For {"a":"1","b":null}, only "a" is written and "b" produces a
	 * warning.
	 */
	private static void assignTaskVariables(TaskInstance taskInstance, Map<String, String> taskVariables) {		
		for (Map.Entry<String, String> variablesMapEntry: taskVariables.entrySet()) {
			if (variablesMapEntry.getValue() != null) {
				taskInstance.setVariable(variablesMapEntry.getKey(), variablesMapEntry.getValue());				
			} else {
				logger.warn("Ignoring: " + variablesMapEntry.getKey() + " from saving to the task as the value is null");
			}
		}
	}

	/**
	 * Always throws. A non-null ended instance gets the completed-task message. A null instance,
	 * or one that has not ended, gets the invalid-task message.
	 */
	private static void handleInvalidTaskInstance(TaskInstance taskInstance, long processID, long taskInstanceID) throws Exception {
		if (taskInstance != null && taskInstance.hasEnded()) {
			throw new Exception(TaskInstanceEndedError + " TaskInstanceId:" + taskInstanceID + " Process:" + processID);
		} else {
			throw new Exception(InvalidTaskInstanceError + " TaskInstanceId:" + taskInstanceID + " ProcessID:" + processID);
		}
	}
}
