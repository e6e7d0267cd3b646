/*
 * Static helpers over the jBPM task instances of a workflow process, which getProcess loads
 * through the IPersistenceService found in the default ServiceRegistry. getActiveTaskInstance
 * accepts a task instance only when its id matches, some token in the process sits at its task
 * node, it has not ended, and its token status is BUSY. Otherwise it throws
 * InvalidTaskInstanceException, with messages built in handleInvalidTaskInstance.
 * getTaskFormParameters turns a task controller's variables into form parameters, filling empty
 * values from defaults and adding a request key to URL values when the task is externally
 * performed. The two flag readers look up the reserved underscore-named boolean variables.
 */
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
import java.util.List;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.springframework.util.CollectionUtils;

public class ProcessHelper 
{
	private static final Logger logger = Logger.getLogger(ProcessHelper.class);
	private static final String EXTERNAL_PAGE = "_external_page";
	private static final String EXTERNALLY_PERFORMED = "_externally_performed";
	/**
	 * Message prefixes for the exceptions thrown by handleInvalidTaskInstance and by the BUSY
	 * check.
	 */
	private static final String TaskInstanceEndedError = "This task may have already completed";
	private static final String InvalidTaskInstanceError = "This task is invalid";
	private static final String processFailureError = "Cannot proceed, this work order has already failed. This could be caused by the the time allowed for the current task elapsing.";
	
	/**
	 * Ids that fail with InvalidTaskInstanceException are logged and skipped, so the result can be
	 * shorter than ids. Results follow the iteration order of ids.
	 */
	public static List<TaskInstance> getActiveTaskInstances(Collection<TaskIdentifier> ids) 
	{
		List<TaskInstance> tasks = new ArrayList<TaskInstance>();
		for(TaskIdentifier id: ids) {
			try {
				TaskInstance task = getActiveTaskInstance(id); 
				tasks.add(task);
			} catch (InvalidTaskInstanceException e) {
				logger.error("encountering problems when to get task instance with id: "+id, e);
			}
		}
		return tasks;
	}
	
	public static TaskInstance getActiveTaskInstance(TaskIdentifier id) throws InvalidTaskInstanceException 
	{
		return getActiveTaskInstance(id.getProcessID(), id.getTaskInstanceID());
	}
	
	/**
	 * Get the task instance given the process id and task instance id.
	 * @param processID
	 * @param taskInstanceID
	 * @return
	 * @throws InvalidTaskInstanceException 
	 */
	@SuppressWarnings("rawtypes")
	private static TaskInstance getActiveTaskInstance(long processID, long taskInstanceID) throws InvalidTaskInstanceException
	{
		WorkflowProcess processInstance = getProcess(processID);
		
		TaskInstance foundTaskInstance = null;
		// An empty or null collection throws the "This task is invalid" message, since no task was
		// found.
		Collection ti = processInstance.getTaskMgmtInstance().getTaskInstances();
		
		if( CollectionUtils.isEmpty(ti) ) { 
			handleInvalidTaskInstance(foundTaskInstance, processInstance, taskInstanceID);
			return null;
		}
		
		logger.debug("number of tasks:" + ti.size());			
		for (Object o : ti) {
			TaskInstance taskInstance = (TaskInstance) o;
			logger.debug("currently checking node:" + taskInstance.getTask().getTaskNode().getName());
			// A matching id is not enough: some active token of the process must sit at this
			// task's node, so a task whose node the process has left is rejected.
			if (taskInstance.getId() == taskInstanceID 
					&& isAnyTokenAtNode(processInstance.getRootToken(),taskInstance.getTask().getTaskNode().getId())) {
				logger.debug("Found task instance: " + taskInstance.getId() + ", with token: " + taskInstance.getToken().toString());
				foundTaskInstance = taskInstance;
				break;
			}
		}
		
		// An instance that was not found gets the "invalid" message with its id. An ended instance
		// gets the "already completed" message naming its token's node.
		if( foundTaskInstance == null  || foundTaskInstance.hasEnded()) {
			handleInvalidTaskInstance(foundTaskInstance, processInstance, taskInstanceID);
			return null;
		} 
		
		// The token is expected to be a CustomToken. Any status other than BUSY is reported as a
		// failed work order.
		CustomToken token = (CustomToken)foundTaskInstance.getToken();
		if  ( token.getStatus()!=ProcessStatus.BUSY ) {
			throw new InvalidTaskInstanceException(processFailureError);
		} 
		
		return foundTaskInstance;
	}
	
	public static List<TaskFormParameter> getTaskFormParameters(TaskInstance taskInstance)
	{
		List<TaskFormParameter> parameters = new ArrayList<TaskFormParameter>();
		List<?> variables = taskInstance.getTask().getTaskController().getVariableAccesses();
		for(Object obj:variables)
		{
			TaskVariable variable = (TaskVariable)obj;
			// Underscore-prefixed variables, such as _external_page, are control flags and never
			// appear on the form.
			if(variable.getVariableName().startsWith("_")) continue;
			String mappedName = variable.getMappedName();
			Object value = taskInstance.getVariable(mappedName);
			// Defaults are read only when isValueEmpty holds. An initial value without commas is
			// always used. A comma list such as "a,b" is used only for LIST variables; for other
			// types the empty value is kept.
			if(isValueEmpty(value) && variable.getInitialValue() != null) {
                String[] defaultValues = variable.getInitialValue().split(",");
                if (defaultValues.length ==1) {
                    value = variable.initialValueWithQuietMode();
                } else if (variable.getDatatype().equals(Datatype.LIST)) {
                    value =variable.initialValueWithQuietMode();
                }
            }
			TaskFormParameter parameter = new TaskFormParameter(variable, value);
			if(getIsExternallyPerformed(taskInstance) && variable.getDatatype()==Datatype.URL && value != null && value.toString().length()>0)
			{
				IMessageKeyGenerationStrategy strategy =  new DefaultMessageKeyGenerator();
				String key  = strategy.generate(taskInstance.getToken()).toString();	
				parameter.setParamValue((value+(value.toString().indexOf('?') < 0 ? "?" : "&")+"request_key="+key));				
			}
			parameters.add(parameter);
		}
		return parameters;
	}
	
	/**
	 * Counts as empty: null, an empty Collection, a String that is blank after trim, and Integer
	 * 0. Any other type, including Long 0, is never empty.
	 */
	public static boolean isValueEmpty( Object value )
	{
		boolean isEmpty = false;
		
		if ( value == null ) { 
			isEmpty = true;
		} else if( value instanceof Collection ) { 
			isEmpty =  ((Collection<?>)value).isEmpty();
		} else if ( value instanceof String ) {
			isEmpty =  ((String)value).trim().isEmpty();
		} else if ( value instanceof Integer ) {
			isEmpty = ((Integer) value).intValue() == 0;
		}
		
		return isEmpty;
	}
	
	/**
	 * Get the template/node id, the templateID and the nodeID joined with "_", given the process id and task instance id.
	 * @param processID
	 * @param taskInstanceID
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static String getTemplateNodeID(long processID, long taskInstanceID)
	{
		// Unlike getActiveTaskInstance, this matches on id alone, with no token, ended or status
		// checks, and returns null when the id is absent.
		WorkflowProcess processInstance = getProcess(processID);
		
		Collection ti = processInstance.getTaskMgmtInstance().getTaskInstances();
		logger.debug("number of tasks:" + ti.size());
		
		TaskInstance foundTaskInstance = null;
		for (Object o : ti) {
			TaskInstance taskInstance = (TaskInstance) o;
			logger.debug("currently checking node:" + taskInstance.getTask().getTaskNode().getName());
			if (taskInstance.getId() == taskInstanceID) {
				foundTaskInstance = taskInstance;
				break;
			}
		}
		if (foundTaskInstance != null) {
			long templateID = processInstance.getProcessDefinition().getId();
			long nodeID = foundTaskInstance.getTask().getTaskNode().getId();
			// The ids are joined with "_". Example: template 12 and node 345 give
			// "12_345".
			return String.valueOf(templateID)+"_"+String.valueOf(nodeID);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Defaults to true. Only an _external_page BOOLEAN variable holding Boolean.FALSE gives false;
	 * a null or non-Boolean value also counts as true.
	 */
	public static boolean getIsExternalPage(TaskInstance ti)
	{
		Collection<TaskVariable> variables = ti.getTask().getTaskController().getVariableAccesses();
		for(TaskVariable variable:variables) {
			String name = variable.getVariableName();
			if(EXTERNAL_PAGE.equals(name)  && variable.getDatatype()==Datatype.BOOLEAN) {
				return !Boolean.FALSE.equals(ti.getVariable(variable.getVariableName()));
			}				
		}
		return true;
	}
	
	/**
	 * Defaults to false. Only an _externally_performed BOOLEAN variable holding a Boolean returns
	 * that value; otherwise the search goes on.
	 */
	public static boolean getIsExternallyPerformed(TaskInstance ti)
	{
		Collection<TaskVariable> variables = ti.getTask().getTaskController().getVariableAccesses();
		for(TaskVariable variable:variables) {
			String name = variable.getVariableName();
			if(EXTERNALLY_PERFORMED.equals(name)  && variable.getDatatype()==Datatype.BOOLEAN) {				 
				Object value = ti.getVariable(name);
				if(value instanceof Boolean)				 
					return (Boolean)value;
			}				
		}
		return false;
	}	

	private static WorkflowProcess getProcess(long processID)
	{
		// The service is looked up again on every call; nothing is cached here.
		IPersistenceService persistenceService = (IPersistenceService)ServiceRegistry.getDefault().lookup(IPersistenceService.class);
		return persistenceService.get(processID);
	}
	
	/**
	 * Depth-first search from the given token through each level of active child tokens, stopping
	 * at the first token whose node id matches.
	 */
	private static boolean isAnyTokenAtNode(Token token, long nodeID) {
		if (token.getNode().getId()==nodeID) return true;
		for (Token childToken : ((CustomToken)token).getActiveChildTokens()) {
			if (isAnyTokenAtNode(childToken, nodeID)) return true;
		}
		return false;
	}
	
	private static void handleInvalidTaskInstance( TaskInstance task, WorkflowProcess process, long id ) throws InvalidTaskInstanceException {
		// The suffix names the process definition and process id, e.g. " (Task 42 of <full name>,
		// ID 7)".
		String suffix = process.getProcessDefinition().getFullName() + ", ID " + process.getId();
		if ( task != null && task.hasEnded()) { 
			String message = " (" + task.getToken().getNode().getName() + " of "+suffix+")";
			throw new InvalidTaskInstanceException(TaskInstanceEndedError + message);
		} else {
			String message = " (Task " + id + " of "+suffix+")";
			throw new InvalidTaskInstanceException(InvalidTaskInstanceError + message );
		}
	}

}
