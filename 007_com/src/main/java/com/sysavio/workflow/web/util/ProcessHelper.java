package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.Datatype;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.message.util.DefaultMessageKeyGenerator;
import com.sysavio.workflow.message.util.IMessageKeyGenerationStrategy;
import com.sysavio.workflow.web.entities.InvalidTaskInstanceException;
import com.sysavio.workflow.web.entities.TaskIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;

public class ProcessHelper {
	private static final Logger logger = Logger.getLogger(ProcessHelper.class);
	
	//variable which is set if the external page was tagged
	private static final String EXTERNAL_PAGE = "_external_page";
	
	// variable which is set if the external page was tagged with performed externally
	private static final String EXTERNALLY_PERFORMED="_externally_performed";
	
	/*
	 * Error strings used as the messages of InvalidTaskInstanceException.
	 */
	private static final String TaskInstanceEndedError = "This task may have already completed";
	private static final String InvalidTaskInstanceError = "This task is invalid";
	private static final String processFailureError = "Cannot proceed, this work order has already failed. " +
			"This could be caused by the the time allowed for the current task elapsing.";

	
	
	/**
	 * Looks up the active task instances for the specified task identifiers.
	 *
	 * Identifiers that do not refer to an active task instance are skipped.
	 * 
	 * @param ids
	 * @return the active task instances found
	 */
	public static List<TaskInstance> getActiveTaskInstances(Collection<TaskIdentifier> ids){
		// Identifiers that fail any validity check are skipped. The result keeps the order of ids
		// and may be shorter.
		List<TaskInstance> tasks = new ArrayList<TaskInstance>();
		for (TaskIdentifier id : ids){
			try{
				TaskInstance task = getActiveTaskInstance(id);
				tasks.add(task);
			}catch (InvalidTaskInstanceException e){
				continue; //ignore
			}
		}
		return tasks;
	}
	
	/**
	 * Looks up the active task instance for the specified process and task ids.
	 * 
	 * @param id the task identifier to find.
	 * @return the task instance
	 * @throws InvalidTaskInstanceException if the task instance is not available
	 */
	public static TaskInstance getActiveTaskInstance(TaskIdentifier id) throws InvalidTaskInstanceException{
		return getActiveTaskInstance(id.getProcessID(), id.getTaskInstanceID());
	}
	
	/**
	 * Looks up the active task instance for the specified process and task instance ids.
	 * 
	 * @param processID
	 * @param taskInstanceID
	 * @return the task instance
	 * @throws InvalidTaskInstanceException if the task instance is ended or otherwise not active
	 */
	private static TaskInstance getActiveTaskInstance(long processID, long taskInstanceID) throws InvalidTaskInstanceException{
		// Valid only when the id matches, a token sits at the task's node, the instance has not
		// ended, and its token status is BUSY. Each failure throws InvalidTaskInstanceException
		// with its own message.
		WorkflowProcess processInstance = getProcess(processID);
	 
		Collection<?> ti = processInstance.getTaskMgmtInstance().getTaskInstances();
		logger.debug("number of tasks:"+ti.size());
		TaskInstance foundTaskInstance = null;
		Iterator<?> taskInstances = ti.iterator();
		while (taskInstances.hasNext()) {
			TaskInstance taskInstance = (TaskInstance) taskInstances.next();
			logger.debug("currently checking node:"+taskInstance.getTask().getTaskNode().getName());
			// the task instance must match and a token must be at its node
			if (taskInstance.getId() == taskInstanceID && 
			    isAnyTokenAtNode(processInstance.getRootToken(), taskInstance.getTask().getTaskNode().getId())) {
					logger.debug("Found task instance "+taskInstance.getId());
					foundTaskInstance = taskInstance;
					break;
			}
		}	
		if (foundTaskInstance == null || foundTaskInstance.hasEnded()){
			// handleInvalidTaskInstance always throws, so null is never returned.
			handleInvalidTaskInstance(foundTaskInstance, processInstance, taskInstanceID);
			return null;
		}
		else{
            CustomToken token = (CustomToken) foundTaskInstance.getToken();
			if (token.getStatus()!=ProcessStatus.BUSY){
				throw new InvalidTaskInstanceException(processFailureError);
			}
			else return foundTaskInstance;
		}
	}
	
	/**
	 * Returns a list of task form parameters to be filled in by the user.
	 * 
	 * @param taskInstance
	 * @return parameters
	 */
	public static List<TaskFormParameter> getTaskFormParameters(TaskInstance taskInstance){
		// Variables whose name starts with "_" (such as _external_page) are internal and are left
		// out. Values are read under the mapped name.
		List<TaskFormParameter> parameters = new ArrayList<TaskFormParameter>();
		List<?> variables = taskInstance.getTask().getTaskController().getVariableAccesses();
		for(Object obj : variables){
			TaskVariable variable = (TaskVariable)obj;
			if (variable.getVariableName().startsWith("_")){
				continue; // internal variable, ignore
			}
			String mappedName = variable.getMappedName();
			Object value = taskInstance.getVariable(mappedName);

			TaskFormParameter parameter = new TaskFormParameter(variable, value);
			if (ProcessHelper.getIsExternallyPerformed(taskInstance)){
				if (variable.getDatatype() == Datatype.URL){
                	// For externally performed tasks, a non-empty URL value gets the token's
                	// message key appended. For example, "V" becomes "V?request_key=K".
                	if((value != null) && (value.toString().length()>0)){
						IMessageKeyGenerationStrategy strategy = new DefaultMessageKeyGenerator();
						Object key = strategy.generate(taskInstance.getToken());
						parameter.setParamValue(value+(value.toString().indexOf('?') < 0 ? "?" : "&")+"request_key="+key.toString());
					}
				}
			}
			parameters.add(parameter);
		}
		return parameters;
	}

	/**
	 * Returns an identifier constructed by concatenating the process
	 * definition id and the node id of the given task instance.
	 * 
	 * @param processID, taskInstanceID
	 * @return the identifier, or null if the task instance is not found
	 */
	public static String getTemplateNodeID(long processID, long taskInstanceID){
		// Unlike getActiveTaskInstance, this does not require the task to be active or a token to
		// be at its node.
		WorkflowProcess processInstance = getProcess(processID);
	 
		Collection<?> ti = processInstance.getTaskMgmtInstance().getTaskInstances();
		logger.debug("number of tasks:"+ti.size());
		TaskInstance foundTaskInstance = null;
		Iterator<?> taskInstances = ti.iterator();
		while (taskInstances.hasNext()) {
			TaskInstance taskInstance = (TaskInstance) taskInstances.next();
			logger.debug("currently checking node:"+taskInstance.getTask().getTaskNode().getName());
			if (taskInstance.getId() == taskInstanceID) {		
					foundTaskInstance = taskInstance;
					break;
			}
		}	
		if (foundTaskInstance != null){
			long templateID = processInstance.getProcessDefinition().getId();
			long nodeID = foundTaskInstance.getTask().getTaskNode().getId();
			// Ids are joined with "_", so definition 12 and node 3 give "12_3".
			return String.valueOf(templateID)+"_"+String.valueOf(nodeID);
		}
		else {
			return null;
		}
	}
	
	
	
	/**
	 * Returns the external page variable value
	 * default to true
	 *  
	 * @param ti
	 * @return
	 */
	public static boolean getIsExternalPage(TaskInstance ti){
		Collection<TaskVariable> variables = ti.getTask().getTaskController().getVariableAccesses();
		for(TaskVariable variable : variables){
			String name = variable.getVariableName();
			if (EXTERNAL_PAGE.equals(name) && variable.getDatatype()==Datatype.BOOLEAN){
				return !Boolean.FALSE.equals(ti.getVariable(variable.getVariableName()));
			}
		}
		return true; 
	}
	
	/**
	 * Returns the is externally performed variable value
	 * default to false
	 * @param ti
	 * @return
	 */
	public static boolean getIsExternallyPerformed(TaskInstance ti){
		Collection<TaskVariable> variables = ti.getTask().getTaskController().getVariableAccesses();
		for(TaskVariable variable : variables){
			String name = variable.getVariableName();
			if (EXTERNALLY_PERFORMED.equals(name) && variable.getDatatype()==Datatype.BOOLEAN){
				return Boolean.TRUE.equals(ti.getVariable(variable.getVariableName()));
			}
		}
		return false; 

	}
	
	private static WorkflowProcess getProcess(long processID){
		// Fetched from the persistence service on every call. Nothing is cached here.
		IPersistenceService ps = (IPersistenceService)ServiceRegistry.getDefault().lookup(IPersistenceService.class);
		return ps.get(processID);
	}
	
	private static boolean isAnyTokenAtNode(Token token, long nodeID){
		
		if (token.getNode().getId() == nodeID){
			return true;
		}
		
		Iterator iterator = ((CustomToken)token).getActiveChildTokens().iterator();
		while (iterator.hasNext()){
			CustomToken childToken = (CustomToken)iterator.next();
			if (isAnyTokenAtNode(childToken, nodeID)){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Always throws. For an ended task the message names the node its token is at; otherwise it
	 * names the requested id, e.g. "This task is invalid (Task 42 of <definition>, ID 7)".
	 */
	private static void handleInvalidTaskInstance(TaskInstance task, WorkflowProcess process,
													long id) throws InvalidTaskInstanceException{
		String suffix = process.getProcessDefinition().getFullName() + ", ID " + process.getId();
		if (task != null && task.hasEnded()){
			String message = " (" + task.getToken().getNode().getName() + " of " + suffix + ")" ;
			throw new InvalidTaskInstanceException(TaskInstanceEndedError + message);
		}
		else{
			String message = " (Task " + id + " of " + suffix + ")" ;
			throw new InvalidTaskInstanceException(InvalidTaskInstanceError + message);			
		}
	}

}
