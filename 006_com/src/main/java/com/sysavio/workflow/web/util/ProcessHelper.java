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

/**
 * Provides helper methods on process related objects. 
 */
public class ProcessHelper {

    private static final Logger logger = Logger.getLogger(ProcessHelper.class);
    
    private static final String EXTERNAL_PAGE = "_external_page";
    private static final String EXTERNALLY_PERFORMED = "_externally_performed";
    
    final private static String TaskInstanceEndedError = "This task may have already completed";
    final private static String InvalidTaskInstanceError = "This task is invalid";        
    final private static String processFailureError= "Cannot proceed, this work order has already failed. This could be caused" +
                                                    " by the the time allowed for the current task elapsing.";
    
    /**
     * Retrieves the task instances as List which are currently within an active state (InProgess or Pending)
     * based upon the input task identifiers collection. Invalid task instances are skipped.
     * @param ids the identifiers which identify the task instances
     */
    public static List<TaskInstance> getActiveTaskInstances(Collection<TaskIdentifier> ids){
        // Invalid, ended or non-busy tasks are silently dropped, so the result can be shorter than
        // ids; the order follows ids.
        List<TaskInstance> tasks = new ArrayList<TaskInstance>();
        for (TaskIdentifier id: ids){
            try{
                TaskInstance task = getActiveTaskInstance(id);
                tasks.add(task);
            }catch(InvalidTaskInstanceException ex){}
        }
        return tasks;
    }
    
    /**
     * Retrieves the TaskInstance as per the input object as long as it is valid and returns it.
     * @param id the task identifier
     * @return the {@link TaskInstance} which is of valid status and availability.
     * @throws InvalidTaskInstanceException
     */
    public static TaskInstance getActiveTaskInstance(TaskIdentifier id)
        throws InvalidTaskInstanceException{
        return getActiveTaskInstance(id.getProcessID(),id.getTaskInstanceID());
    }
    
    /**
     * Gets the taskinstance for the specified process and task ids and throws invalidtaskinstance
     * exception if it is not valid
     */
    private static TaskInstance getActiveTaskInstance(long processID,long taskInstanceID) throws InvalidTaskInstanceException{

        WorkflowProcess processInstance = getProcess(processID);
        
        Collection<?> ti = processInstance.getTaskMgmtInstance().getTaskInstances();
        logger.debug("number of tasks:" + ti.size());
        TaskInstance foundTaskInstance = null;
        
        for (Object element : ti) {
            TaskInstance taskInstance = (TaskInstance)element;
            logger.debug("currently checking node:" + taskInstance.getTask().getTaskNode().getName());
            
            // Check task id to the one we are trying to get
            if (taskInstance.getId() == taskInstanceID){
                
                // a token must currently be at the task's node (also within a fork)
                if(!isAnyTokenAtNode(processInstance.getRootToken(),taskInstance.getTask().getTaskNode().getId())){
                    //token not on a task of interest (multiple tasks with same name that have been started)
                    continue;
                }
                logger.debug("Found task instance " + taskInstance.getId());
                foundTaskInstance = taskInstance;
                break;
            }            
        }
        //check if task instance has ended
        if (foundTaskInstance == null || foundTaskInstance.hasEnded()){
            handleInvalidTaskInstance(foundTaskInstance,processInstance,taskInstanceID);
            
        }else{
            
            // Assumes the task's token is a CustomToken.
            CustomToken token = (CustomToken)foundTaskInstance.getToken();
            
            // A live task is still rejected when its token is not BUSY.
            if (token.getStatus() != ProcessStatus.BUSY){
                throw new InvalidTaskInstanceException(processFailureError);
            }
        }
        return foundTaskInstance;
    }
     
    /**
     * Returns list of TaskFormParamaters valuated
     * @param taskInstance
     * @return list of TaskFormParamater objects with values applied
     */
    public static List<TaskFormParameter> getTaskFormParameters(TaskInstance taskInstance){
        // Returns one parameter per non-hidden variable, in the task controller's order.
        List<TaskFormParameter> parameters = new ArrayList<TaskFormParameter>();
                
        List<?> variables = taskInstance.getTask().getTaskController().getVariableAccesses();
    
        for(Object obj : variables){
            TaskVariable variable = (TaskVariable) obj;
            
            // Do not include "hidden" variables (those beginning with _)
            if (variable.getVariableName().startsWith("_")){
                continue;
            }
            
            String mappedName = variable.getMappedName();
            Object value =  taskInstance.getVariable(mappedName);
            
            // If task variable exists and has a default value set, then just set it as the
            // value else if only one default and a list, use default.
            if (isValueEmpty(value) && variable.getInitialValue() != null){
                String[] defaultValues = variable.getInitialValue().split(",");
                if (defaultValues.length == 1){
                    value = variable.initialValue();
                }else if (variable.getDatatype().equals(Datatype.LIST)){
                    value = variable.initialValue();
                }
            }            
            TaskFormParameter parameter = new TaskFormParameter(variable, value);
            
            // if externally performed, pass the request key with the url as param
            if (getIsExternallyPerformed(taskInstance) && 
                    variable.getDatatype() == Datatype.URL && value != null && value.toString().length()>0){
                IMessageKeyGenerationStrategy strategy = new DefaultMessageKeyGenerator();                    
                String key = strategy.generate(taskInstance.getToken()).toString();
                parameter.setParamValue(value + (value.toString().indexOf('?') < 0 ? "?" : "&") + "request_key="+key);
            }            
            parameters.add(parameter);
        }
        return parameters;
    }
    
    /**
     * Returns true if a value is null or empty, false otherwise
     * @param o object to test
     * @return true if a value is null or empty, false otherwise
     */
    public static boolean isValueEmpty(Object o){
        // Integer 0 counts as empty; any other type, such as Long or Boolean, is never empty.
        boolean isEmpty = false;
        if (o == null){
            isEmpty = true;
        }else if (o instanceof Collection ){
            isEmpty = ((Collection<?>) o).isEmpty();
        }else if (o instanceof String){
            isEmpty = ((String) o).trim().isEmpty();  // needs java 6
        }else if(o instanceof Integer){
            isEmpty = ((Integer) o) == 0 ? true : false;
        }
        
        return isEmpty;
    }
    
    /**
     * returns unique identifier of node
     */
    public static String getTemplateNodeID(long processID, long taskInstanceID){

        WorkflowProcess processInstance = getProcess(processID);
        
        Collection<?> ti = processInstance.getTaskMgmtInstance().getTaskInstances();
        logger.debug("number of tasks:" + ti.size());
        TaskInstance foundTaskInstance = null;
        
        for (Object element : ti) {
            TaskInstance taskInstance = (TaskInstance)element;
            logger.debug("currently checking node:" + taskInstance.getTask().getTaskNode().getName());
            
            // Check task id to the one we are trying to get
            if (taskInstance.getId() == taskInstanceID){
                foundTaskInstance = taskInstance;
                break;
            }            
        }
        
        if (foundTaskInstance != null){
            long templateID = processInstance.getProcessDefinition().getId();
            long nodeID = foundTaskInstance.getTask().getTaskNode().getId();
            
            return String.valueOf(templateID) + "_" + String.valueOf(nodeID);
        }        
        return null;
    }
    
    
    /**
     * Defaults to true unless a BOOLEAN _external_page variable holds a Boolean.
     */
    public static boolean getIsExternalPage(TaskInstance ti ){
        Collection<TaskVariable> variables = ti.getTask().getTaskController().getVariableAccesses();
        for(TaskVariable variable: variables){
            String name = variable.getVariableName();
            if(EXTERNAL_PAGE.equals(name) && variable.getDatatype() == Datatype.BOOLEAN ){
                Object value = ti.getVariable(variable.getVariableName());
                if(value instanceof Boolean){
                    return (Boolean) value;
                }
            }
        }
        return true;
    }
    
    /**
     * Defaults to false unless a BOOLEAN _externally_performed variable holds a Boolean.
     */
    public static boolean getIsExternallyPerformed(TaskInstance ti ){
        Collection<TaskVariable> variables = ti.getTask().getTaskController().getVariableAccesses();
        for(TaskVariable variable: variables){
            
            String name = variable.getVariableName();
            if(EXTERNALLY_PERFORMED.equals(name) && variable.getDatatype() == Datatype.BOOLEAN ){
                Object value = ti.getVariable(name);
                if(value instanceof Boolean){
                    return (Boolean) value ;
                }                
            }            
        }
        return false;
    }    
    
    /**
     * Returns the process given the id passed
     * @param processID Facilitated by the persistance layer
     * @return Process
     */
    private static WorkflowProcess getProcess(long processID){
        IPersistenceService service = (IPersistenceService) ServiceRegistry.getDefault().lookup(IPersistenceService.class);
        return (WorkflowProcess) service.get(processID);
    }
    
    /**
    * This will go through the set of tokens in a JPBM token to check if any of such
    * represent the node that is passed in the parameter
    * @param token token whose children need to be looked at
    * @param nodeID node id of interest
    */
    private static boolean isAnyTokenAtNode(Token token,long nodeID){           
        if (token.getNode().getId() == nodeID){
            return true;
        }
        
        //get the collection of active child tokens
        for ( Iterator iterator = ((CustomToken) token).getActiveChildTokens().iterator(); iterator.hasNext(); ){
            Token childToken = (CustomToken)iterator.next();
            if (isAnyTokenAtNode(childToken, nodeID)){
                return true;
            }
        }      
        return false;
    }
    
    /**
     * Checks given task instance to see if it can be valid. If not, it throws an exception
     * with relevant error message.
     * @param task the input task to be checked.
     * @param id the task instance id
     * @param process Process that the task instance is associated with
     * @throws InvalidTaskInstanceException 
     */
    private static void handleInvalidTaskInstance(TaskInstance task, WorkflowProcess process, long id) 
        throws InvalidTaskInstanceException{
         
        // This method always throws; the branch only chooses the message.
        String suffix = process.getProcessDefinition().getFullName() + ", ID " + process.getId(); 
        
        if (task != null && task.hasEnded()){
            // Names the node where the ended task's token now is.
            String message = " (" + task.getToken().getNode().getName() + " of " + suffix + ")";
            throw new InvalidTaskInstanceException(TaskInstanceEndedError + message);
        }else{
            String message = " (Task " + id + " of " + suffix + ")";
            throw new InvalidTaskInstanceException(InvalidTaskInstanceError + message);
        }         
    }
}
