/*
 * Looks up workflow processes through the persistence service in the service registry, finds task
 * instances by ID, and reads or writes their variables. setVariables goes through
 * getActiveTaskInstance, which loads the process and accepts a task instance only if its ID
 * matches, the root token or one of its active descendants sits at the task's node, and the
 * instance has not ended. Missing or ended instances go to handleInvalidTaskInstance, which always
 * throws. setVariables does not persist anything itself; saveProcess does the save through the
 * same persistence service.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.DriverRuntimeException;
import com.sysavio.workflow.driver.service.IPersistenceService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jbpm.context.def.VariableAccess;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * ProcessHelper class, used to get value objects from workflow processes.
 *
 */
public class ProcessHelper {

	private static final Logger logger = Logger.getLogger(ProcessHelper.class);
	
	/**
	 * These messages are prefixes; handleInvalidTaskInstance appends the task instance and process
	 * IDs to the first two.
	 */
	private static final String TaskInstanceEndedError = "Cannot proceed, current task has already completed.";
	private static final String InvalidTaskInstanceError = "Cannot proceed, current task is invalid.";
	private static final String processFailureError = "Cannot proceed, this work order has already failed. This could be caused by the the time allowed for the current task elapsing.";
	
	
    /**
     * Set process variables on the current processes task instance.
     * @param processID
     * @param taskInstanceID
     * @param taskVariables
     * @param tokenErrorStatusOK whether a token in error status is accepted
     * @return the task instance the variables were set on
     */
    public static TaskInstance setVariables(long processID, long taskInstanceID, Map<String, String> taskVariables, boolean tokenErrorStatusOK) throws Exception {
    	
    	TaskInstance taskInstance = getActiveTaskInstance(processID, taskInstanceID);
    	
    	// Because handleInvalidTaskInstance always throws, the else branch runs only for a live
    	// task instance.
    	if( taskInstance == null || taskInstance.hasEnded() ) {
    		handleInvalidTaskInstance(taskInstance, processID, taskInstanceID);
    	}
    	else {
    		//check if workflow is in error status; if yes, throw exception.
    		if (!tokenErrorStatusOK) {
    			// The cast requires the task's token to be a CustomToken; only that type exposes
    			// the status checked below.
    			CustomToken token = (CustomToken)taskInstance.getToken();
    			if (token.getStatus() == ProcessStatus.ERROR) {
    				throw new Exception(processFailureError);
    			}
    		}
	    	// Entries with null values are skipped inside assignTaskVariables, so a null never
	    	// clears an existing variable.
	    	assignTaskVariables(taskInstance, taskVariables);
    	}
    	
    	return taskInstance;
    }

	public static void saveProcess(TaskInstance taskInstance) throws Exception {
		// The process is reached through the task's context instance and must be a WorkflowProcess
		// for the cast to succeed.
		WorkflowProcess processInstance = (WorkflowProcess)taskInstance.getContextInstance().getProcessInstance();
		try {
			ServiceRegistry.getDefault().lookup(IPersistenceService.class).save(processInstance);
		}
		catch(DriverRuntimeException e) {
			logger.error("Failed to save task for process " + processInstance.getId() + " of " + processInstance.getProcessDefinition().getName(), e);
			// The unchecked driver exception is logged with the process ID and definition name,
			// then rethrown wrapped in a checked Exception.
			throw new Exception(e);
		}
	}    
    
    /**
     * Get the active task instance of the process with the given ID
     * @param processID
     * @param taskInstanceID
     * @return the active task instance
     */
    public static TaskInstance getActiveTaskInstance(long processID, long taskInstanceID) throws Exception {
    	
    	// Initialise process instance handle
    	WorkflowProcess processInstance = getProcess(processID);

    	Collection taskInstances = processInstance.getTaskMgmtInstance().getTaskInstances();
		logger.debug("number of tasks:" + taskInstances.size());
		
		// Find correct task intance based on the specified ID
		TaskInstance foundTaskInstance = null;
		Iterator iter = taskInstances.iterator();
		while( iter.hasNext() ) {
			TaskInstance taskInstance = (TaskInstance)iter.next();
			logger.debug("currently checking node:" + taskInstance.getTask().getTaskNode().getName());
			// Both conditions must hold, so a task instance with the right ID is still treated as
			// not found when no active token is at its node.
			if( (taskInstance.getId() == taskInstanceID) &&
					(isAnyTokenAtNode(processInstance.getRootToken(), taskInstance.getTask().getTaskNode().getId())) ) {
				logger.debug("Found task instance " + taskInstance.getId() );
				foundTaskInstance = taskInstance;
				break;
			}
		}
		
		// If instance ended, or didn't exist: throw an error
		if( (foundTaskInstance == null) || foundTaskInstance.hasEnded() ) {
			
			// This call always throws, so the return below is reached only with a live, matching
			// task instance.
			handleInvalidTaskInstance(foundTaskInstance, processID, taskInstanceID);
		}
		
    	return foundTaskInstance;
    }
    
    public static List<TaskFormParameter> getTaskInstanceVariables(TaskInstance taskInstance) {
    	
    	List<TaskFormParameter> taskInstanceVariables = new ArrayList<TaskFormParameter>();
    	
    	// One TaskFormParameter is built per variable access declared on the task's controller, in
    	// the order that list returns them, each paired with the task variable stored under its
    	// mapped name.
    	List taskVariables = taskInstance.getTask().getTaskController().getVariableAccesses();
    	
        for (Object obj : taskVariables) {
			VariableAccess variableAccess = (VariableAccess) obj;
			String mappedName = variableAccess.getMappedName();
			Object value = taskInstance.getVariable(mappedName);
			TaskFormParameter taskInstanceVariable = new TaskFormParameter(variableAccess, value);
			taskInstanceVariables.add(taskInstanceVariable);
		}    	

        return taskInstanceVariables;
    }

    public static String getTemplateNodeID(long processID, long taskInstanceID) {
    	
    	// Initialise process instance handle
    	WorkflowProcess processInstance = getProcess(processID);

    	Collection taskInstances = processInstance.getTaskMgmtInstance().getTaskInstances();
		logger.debug("number of tasks:" + taskInstances.size());
		
		// Find correct task intance based on the specified ID
		TaskInstance foundTaskInstance = null;
		Iterator iter = taskInstances.iterator();
		while( iter.hasNext() ) {
			TaskInstance taskInstance = (TaskInstance)iter.next();
			logger.debug("currently checking node:" + taskInstance.getTask().getTaskNode().getName());
			// Unlike getActiveTaskInstance, this matches on ID alone, with no token-position or
			// ended check.
			if( (taskInstance.getId() == taskInstanceID) ) {
				foundTaskInstance = taskInstance;
				break;
			}
		}
		
		if(foundTaskInstance != null) {
			long templateID = processInstance.getProcessDefinition().getId();
			long nodeID = foundTaskInstance.getTask().getTaskNode().getId();
			
			// For example, a process definition with ID 12 and a task node with ID 40 give
			// "12_40"; null is returned when no task instance has the given ID.
			return String.valueOf(templateID) + "_" + String.valueOf(nodeID);
		}
		
    	return null;
    }    
    
    private static WorkflowProcess getProcess(long processID) {

    	WorkflowProcess processInstance = ServiceRegistry.getDefault().lookup(
				IPersistenceService.class).get(processID);

    	return processInstance;
    }
    
    private static boolean isAnyTokenAtNode(Token token, long nodeID) {
    	
    	// Depth-first search: this token is checked first, then each active child token
    	// recursively, so tokens that are not active children are never visited.
    	if( token.getNode().getId() == nodeID ) {
    		return true;
    	}
    	
    	List<CustomToken> ct = ((CustomToken)token).getActiveChildTokens();
    	for( Iterator it = ct.iterator(); it.hasNext(); ) {
    		Token ctoken = (CustomToken)it.next();
    		if( isAnyTokenAtNode(ctoken, nodeID) ) return true;
    	}
    	
    	return false;
    }

    private static void assignTaskVariables(TaskInstance taskInstance, Map<String, String> taskVariables) {
		// Update variables
        for( Map.Entry<String, String> variablesMapEntry : taskVariables.entrySet()) {
        	// Null values are only logged, so setVariable is not called for them and any earlier
        	// value stays as it was.
        	if(variablesMapEntry.getValue() != null) {
        		taskInstance.setVariable(variablesMapEntry.getKey(), variablesMapEntry.getValue());
        	} else {
        		logger.warn("Ignoring: " + variablesMapEntry.getKey() + " from saving to the task as the value is null");
        	}
		}    	
    }
    
    private static void handleInvalidTaskInstance(TaskInstance taskInstance, long processID, long taskInstanceID) throws Exception {
		// An ended instance gets the "already completed" message; a null instance falls through to
		// the "invalid" message.
		if( (taskInstance != null) && taskInstance.hasEnded() ) {
			throw new Exception(TaskInstanceEndedError + " TaskInstanceId:"+ taskInstanceID + " Process:" + processID);
		}
		
		throw new Exception(InvalidTaskInstanceError + " TaskInstanceId:"+ taskInstanceID + " ProcessID:" + processID);
		
    }
}
