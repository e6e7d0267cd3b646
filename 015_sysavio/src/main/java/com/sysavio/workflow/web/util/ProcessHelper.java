package com.sysavio.workflow.web.util;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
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

/**
 * static helper class for getting tasks related informations.
 */
public class ProcessHelper {
    
    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(ProcessHelper.class));
    private static final String EXTERNAL_PAGE = "_external_page";
    
    private static final String EXTERNALLY_PERFORMED = "_externally_performed";    
    
    private static final String TaskInstanceEndedError = "This task may have already completed";
    private static final String InvalidTaskInstanceError = "This task is invalid";
    private static final String processFailureError = "Cannot proceed, this work order" +
            " has already failed. This could be caused by the the time allowed for the " +
            "current task elapsing.";
    
    public static List<TaskInstance> getActiveTaskInstances(
            Collection<TaskIdentifier> taskIdentifiers) {
        List<TaskInstance> tasks = new ArrayList<TaskInstance>();
        // Ids that fail are logged and skipped, so the result can be shorter than the input.
        for (TaskIdentifier id : taskIdentifiers) {
            try {
                TaskInstance task = getActiveTaskInstance(id);
                tasks.add(task);
            } catch (InvalidTaskInstanceException e) {
                logger.error("encountering problems when to get task instance with id: "
                        + id, e);
            }
        }
        return tasks;
    }

    public static TaskInstance getActiveTaskInstance(TaskIdentifier id)
            throws InvalidTaskInstanceException {
        return getActiveTaskInstance(id.getProcessID(), id.getTaskInstanceID());
    }

    /**
     * Returns the active task instance. If the task cannot be found, has
     * already been completed, or its process is no longer busy, an
     * appropriate exception is thrown.
     * 
     * @param processID
     * @param taskInstanceID
     * @return the active task instance corresponding to the input process ID and
     *         task instance ID. If a valid, active instance cannot be found, an
     *         InvalidTaskInstanceException is thrown.
     * @throws InvalidTaskInstanceException
     */
    private static TaskInstance getActiveTaskInstance(long processID,
            long taskInstanceID) throws InvalidTaskInstanceException {
        WorkflowProcess processInstance = getProcess(processID);
        TaskInstance foundTaskInstance = null;
        Collection<?> ti = processInstance.getTaskMgmtInstance()
                .getTaskInstances();
        // treat empty collection of task instances as if task instances
        // ended
        if (CollectionUtils.isEmpty(ti)) {
            // An empty task list takes the "This task is invalid" path, because the found instance
            // is still null here.
            handleInvalidTaskInstance(foundTaskInstance, processInstance,
                    taskInstanceID);
            // Unreachable: handleInvalidTaskInstance always throws.
            return null; // won't happen, need to add to compile
        }
        logger.debug("number of tasks:" + ti.size());
        for (Object o : ti) {
            TaskInstance taskInstance = (TaskInstance) o;
            logger.debug("currently checking node:"
                    + taskInstance.getTask().getTaskNode().getName());
            // The id must match, and the task's node must hold the root token or one of its active
            // children. An id match whose node holds neither token is skipped, and the scan
            // continues.
            if (taskInstance.getId() == taskInstanceID) {
                // Only accept the task instance if the root token or one of its
                // active child tokens is at the task's node
                boolean completedOnRootToken = isAnyTokenAtNode(processInstance.getRootToken(),taskInstance.getTask().getTaskNode().getId());
                if(completedOnRootToken){
                    foundTaskInstance = taskInstance;
                    logger.debug("Found task instance: " + foundTaskInstance.getId()
                            + ", with token: "
                            + foundTaskInstance.getToken().toString());
                    break;
                }
                
            }
        }

        // A null instance gives the "invalid" message. An ended instance gives the "already
        // completed" message.
        if (foundTaskInstance == null || foundTaskInstance.hasEnded()) {
            // If the task hasn't been found, or if it's ended, report the error
            handleInvalidTaskInstance(foundTaskInstance, processInstance,
                    taskInstanceID);
            return null; // won't happen, need to add to compile
        }

        // Assumes the workflow uses CustomToken. A token in any state other than BUSY means the
        // process can no longer take input for this task.
        CustomToken token = (CustomToken) foundTaskInstance.getToken();
        if (token.getStatus() != ProcessStatus.BUSY) {
            // task instance exists, the process was started, but it did not
            // complete
            // successfully
            throw new InvalidTaskInstanceException(processFailureError);
        }

        return foundTaskInstance;
    }

    public static List<TaskFormParameter> getTaskFormParameters(
            TaskInstance taskInstance) {
        List<TaskFormParameter> parameters = new ArrayList<TaskFormParameter>();
        List<?> variables = taskInstance.getTask().getTaskController()
                .getVariableAccesses();
        for (Object obj : variables) {
            TaskVariable variable = (TaskVariable) obj;
            // Names starting with "_" are control flags, such as _external_page, and never become
            // form fields.
            if (variable.getVariableName().startsWith("_")) {
                continue;
            }
            String mappedName = variable.getMappedName();
            Object value = taskInstance.getVariable(mappedName);
            if (isValueEmpty(value) && variable.getInitialValue() != null) {
                // A default is used only when the current value is empty. For example, "red"
                // splits into one part and always applies. "a,b,c" splits into three parts and
                // applies only to LIST variables; other types keep their empty value.
                String[] defaultValues = variable.getInitialValue().split(",");
                if (defaultValues.length == 1) {
                    value = variable.initialValueWithQuietMode();
                } else if (variable.getDatatype().equals(Datatype.LIST)) {
                    value = variable.initialValueWithQuietMode();
                }
            }
            TaskFormParameter parameter = new TaskFormParameter(variable, value);

            if (getIsExternallyPerformed(taskInstance)
                    && variable.getDatatype() == Datatype.URL && value != null
                    && value.toString().length() > 0) {
                IMessageKeyGenerationStrategy strategy = new DefaultMessageKeyGenerator();
                String key = ((Object) strategy.generate(taskInstance.getToken())).toString();
                parameter.setParamValue(value + (value.toString().indexOf('?') < 0 ? "?" : "&") + "request_key=" + key);
            }
            parameters.add(parameter);
        }
        return parameters;
    }

    /**
     * Checks whether the value is empty (including null and blank Strings).
     * 
     * @param value
     * @return
     */
    public static boolean isValueEmpty(Object value) {
        boolean isEmpty = false;
        if (value == null) {
            isEmpty = true;
        } else if (value instanceof Collection) {
            isEmpty = ((Collection<?>) value).isEmpty();
        } else if (value instanceof String) {
            // Whitespace-only strings count as empty.
            isEmpty = ((String) value).trim().isEmpty();
        } else if (value instanceof Integer) {
            // Integer 0 counts as empty. Other numeric types, Booleans and all other objects never
            // do.
            isEmpty = (Integer) value == 0;
        }
        return isEmpty;
    }

    public static String getTemplateNodeID(long processID, long taskInstanceID) {
        WorkflowProcess processInstance = getProcess(processID);
        Collection<?> ti = processInstance.getTaskMgmtInstance()
                .getTaskInstances();
        logger.debug("number of tasks:" + ti.size());
        TaskInstance foundTaskInstance = null;
        for (Object o : ti) {
            TaskInstance taskInstance = (TaskInstance) o;
            logger.debug("currently checking node:"
                    + taskInstance.getTask().getTaskNode().getName());
            // Unlike getActiveTaskInstance, this ignores token position and whether the task has
            // ended. It returns null only when the id is absent.
            if (taskInstance.getId() == taskInstanceID) {
                foundTaskInstance = taskInstance;
                break;
            }
        }
        if (foundTaskInstance != null) {
            long templateID = processInstance.getProcessDefinition().getId();
            long nodeID = foundTaskInstance.getTask().getTaskNode().getId();
            // Joins the two ids with "_". For example, template 12 and node 345 give
            // "12_345".
            return String.valueOf(templateID) + "_" + String.valueOf(nodeID);
        }
        return null;
    }

    public static boolean getIsExternalPage(TaskInstance ti) {
        Collection<TaskVariable> variables = ti.getTask().getTaskController()
                .getVariableAccesses();
        for (TaskVariable variable : variables) {
            String name = variable.getVariableName();
            if (EXTERNAL_PAGE.equals(name)
                    && variable.getDatatype() == Datatype.BOOLEAN) {
                Boolean value = (Boolean) ti.getVariable(variable.getVariableName());
                if (value != null) {
                    return value;
                }
            }
        }
        // Defaults to true when no BOOLEAN _external_page variable is declared or set.
        return true;
    }

    public static boolean getIsExternallyPerformed(TaskInstance ti) {
        Collection<TaskVariable> variables = ti.getTask().getTaskController()
                .getVariableAccesses();
        for (TaskVariable variable : variables) {
            String name = variable.getVariableName();
            if (EXTERNALLY_PERFORMED.equals(name)
                    && variable.getDatatype() == Datatype.BOOLEAN) {
                Object value = ti.getVariable(name);
                // Non-Boolean values are ignored and the scan continues; the default is false.
                if (value instanceof Boolean) {
                    return (Boolean) value;
                }
            }
        }
        return false;
    }

    private static WorkflowProcess getProcess(long processID) {
        return ((IPersistenceService) ServiceRegistry.getDefault().lookup(IPersistenceService.class))
                .get(processID);
    }

    /**
     * Checks the given token and its active descendants at every depth.
     */
    private static boolean isAnyTokenAtNode(Token token, long nodeID) {
        if(token.getNode().getId() == nodeID)
            return true;
        CustomToken cToken = (CustomToken) token;
        Collection<Token> aTokens = cToken.getActiveChildTokens();
        for(Token aToken : aTokens){
            if(isAnyTokenAtNode(aToken, nodeID))
                return true;
        }
        
        return false;
    }

    /**
     * convenience method for throwing an exception after the given task instance has been determined
     * to be invalid in some way.
     * @param task the task, may be invalid or <code>null</code>.
     * @param process the process the task belongs to.
     * @param id the task instance ID.
     * @throws InvalidTaskInstanceException always thrown if this method is reached; gives details
     * of why task is invalid or <code>null</code>
     */
    private static void handleInvalidTaskInstance(TaskInstance task,
            WorkflowProcess process, long id) throws InvalidTaskInstanceException {
        String suffix = process.getProcessDefinition().getFullName() + ", ID " + process.getId();
        String message;
        
        // A task that was found but has not ended is still reported as invalid. Example: "This
        // task is invalid (Task 42 of Ingest, ID 7)".
        if (task == null || !task.hasEnded()) {
            // The task was either not found, or was found to be invalid
            message = " (Task " + id + " of " + suffix + ")";
            throw new InvalidTaskInstanceException(InvalidTaskInstanceError + message);
        }
        
        // task was safely located, however it has been completed
        message = " (" + task.getToken().getNode().getName() + " of " + suffix + ")";
        throw new InvalidTaskInstanceException(TaskInstanceEndedError + message);
    }
}
