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

/**
 * <p/>
 * ProcessHelper - class to help processes with TaskInstances.
 * 
 */
public class ProcessHelper
{
   /** log */
   private static final Logger logger = Logger.getLogger(ProcessHelper.class);
   /** external page flag */
   private final static String EXTERNAL_PAGE = "_external_page";
   /** externally performed flag */
   private final static String EXTERNALLY_PERFORMED = "_externally_performed";

   /**
    * These messages are shown with task and process details appended by handleInvalidTaskInstance.
    */
   private static final String TaskInstanceEndedError = "This task may have already completed";
   private static final String InvalidTaskInstanceError = "This task is invalid";
   private static final String processFailureError = "Cannot proceed, this work order has already failed. This could be caused by the the time allowed for the current task elapsing.";

   /**
    * getActiveTaskInstances - returns the active task instances for the given ids, skipping
    * invalid ones.
    * 
    * @param ids
    * @return
    */
   public static List<TaskInstance> getActiveTaskInstances(final Collection<TaskIdentifier> ids)
   {
      // Ids whose task is missing, ended or not busy are skipped silently. The input order is kept
      // for the rest.
      final List<TaskInstance> tasks = new ArrayList<TaskInstance>();

      for (final TaskIdentifier id : ids)
      {
         try
         {
            final TaskInstance task = getActiveTaskInstance(id);
            tasks.add(task);
         }
         catch (final InvalidTaskInstanceException e)
         {
         }
      }
      return tasks;
   }

   /**
    * Return an active task instance.
    * 
    * @param id
    *           the task identifier.
    * @return
    * @throws InvalidTaskInstanceException
    */
   public static TaskInstance getActiveTaskInstance(final TaskIdentifier id)
         throws InvalidTaskInstanceException
   {
      return getActiveTaskInstance(id.getProcessID(), id.getTaskInstanceID());
   }

   /**
    * getTaskInstance - gets task instance from process.
    * 
    * @param processID
    *           the process instance id.
    * @param taskInstanceID
    *           the task instance id.
    * @return TaskInstance
    * @throws InvalidTaskInstanceException
    */
   private static TaskInstance getActiveTaskInstance(final long processID,
         final long taskInstanceID) throws InvalidTaskInstanceException
   {
      final WorkflowProcess processInstance = ProcessHelper.getProcess(processID);

      final Collection<?> ti = processInstance.getTaskMgmtInstance().getTaskInstances();
      logger.debug("number of tasks:" + ti.size());
      TaskInstance foundTaskInstance = null;

      for (final Object o : ti)
      {
         final TaskInstance taskInstance = (TaskInstance) o;
         logger.debug("currently checking node:" + taskInstance.getTask().getTaskNode().getName());
         // A match needs the id and a token at the task's node, so a task whose flow has moved on
         // is treated as missing.
         if ((taskInstance.getId() == taskInstanceID)
               && ProcessHelper.isAnyTokenAtNode(processInstance.getRootToken(), taskInstance
                     .getTask().getTaskNode().getId()))
         {
            logger.debug("Found task instance " + taskInstance.getId());
            foundTaskInstance = taskInstance;
            break;
         }
      }

      if ((foundTaskInstance == null) || foundTaskInstance.hasEnded())
      {
         // The task instance is missing or has ended.
         handleInvalidTaskInstance(foundTaskInstance, processInstance, taskInstanceID);
         // handleInvalidTaskInstance always throws, so this return is never reached and callers
         // never receive null.
         return null;
      }

      final CustomToken token = (CustomToken) foundTaskInstance.getToken();
      // The task's token must be busy. Any other status is reported as a failed work order.
      if (token.getStatus() != ProcessStatus.BUSY)
      {
         throw new InvalidTaskInstanceException(ProcessHelper.processFailureError);
      }

      return foundTaskInstance;
   }

   /**
    * getTaskFormParameters - gets variables from task instance.
    * 
    * @param taskInstance
    *           the task instance.
    * @return List of task form parameters.
    */
   public static List<TaskFormParameter> getTaskFormParameters(final TaskInstance taskInstance)
   {
      final List<TaskFormParameter> parameters = new ArrayList<TaskFormParameter>();

      // Now get any variables.
      final List<?> variables = taskInstance.getTask().getTaskController().getVariableAccesses();
      String[] defaultValues;
      for (final Object obj : variables)
      {
         final TaskVariable variable = (TaskVariable) obj;

         // Names starting with "_" are internal flags, such as _external_page, and are not form
         // fields.
         if (variable.getVariableName().startsWith("_"))
            continue;

         final String mappedName = variable.getMappedName();

         Object value = taskInstance.getVariable(mappedName);

         // Integer 0 counts as empty too, so it is replaced by the initial value.
         if (isValueEmpty(value) && (variable.getInitialValue() != null))
         {
            defaultValues = variable.getInitialValue().split(",");
            // A comma-separated initial value is used as a default only for LIST variables. For
            // other types, several values are left unset.
            if (defaultValues.length == 1)
            {
               value = variable.initialValue();
            }
            else if (variable.getDatatype().equals(Datatype.LIST))
            {
               value = variable.initialValue();
            }
         }

         final TaskFormParameter parameter = new TaskFormParameter(variable, value);
         if (getIsExternallyPerformed(taskInstance))
         {
            if ((variable.getDatatype() == Datatype.URL) && (value != null)
                  && (value.toString().length() > 0))
            {
               IMessageKeyGenerationStrategy strategy = new DefaultMessageKeyGenerator();
               String key = strategy.generate(taskInstance.getToken()).toString();

               parameter.setParamValue(value + (value.toString().indexOf('?') < 0 ? "?" : "&") + "request_key=" + key);
            }
         }
         parameters.add(parameter);
      }
      return parameters;
   }

   /**
    * Checks whether value is empty, taking type into consideration.
    * 
    * @param value
    * @return
    */
   public static boolean isValueEmpty(final Object value)
   {
      boolean isEmpty = false;

      if (value == null)
      {
         isEmpty = true;
      }
      else if (value instanceof Collection)
      {
         isEmpty = ((Collection<?>) value).isEmpty();
      }
      else if (value instanceof String)
      {
         isEmpty = ((String) value).trim().isEmpty();
      }
      else if (value instanceof Integer)
      {
         isEmpty = (((Integer) value).intValue() == 0);
      }

      return isEmpty;
   }

   /**
    * getTemplateNodeID - returns a String with template id and node id concatenated, for processID
    * and taskInstanceID.
    * 
    * @param processID
    *           the process instance id.
    * @param taskInstanceID
    *           the task instance id.
    * @return String of concatenated template id and node id, or null if the task is not found.
    */
   public static String getTemplateNodeID(final long processID, final long taskInstanceID)
   {

      final WorkflowProcess processInstance = ProcessHelper.getProcess(processID);

      final Collection<?> ti = processInstance.getTaskMgmtInstance().getTaskInstances();
      logger.debug("number of tasks:" + ti.size());
      TaskInstance foundTaskInstance = null;

      for (final Object o : ti)
      {
         final TaskInstance taskInstance = (TaskInstance) o;
         logger.debug("currently checking node:" + taskInstance.getTask().getTaskNode().getName());
         // Unlike getActiveTaskInstance, there is no token or ended check here.
         if (taskInstance.getId() == taskInstanceID)
         {
            foundTaskInstance = taskInstance;
            break;
         }
      }

      if (foundTaskInstance != null)
      {
         // return template and node ID, concatenated.
         final long templateID = processInstance.getProcessDefinition().getId();
         final long nodeID = foundTaskInstance.getTask().getTaskNode().getId();
         // Joined with "_": template 12 and node 345 give "12_345".
         return String.valueOf(templateID) + "_" + String.valueOf(nodeID);
      }
      else
      {
         return null;
      }
   }

   /**
    * getIsExternalPage - gets external page flag.
    * 
    * @param ti
    *           the task instance
    * @return the external page flag; true if the task has no such flag.
    */
   public static boolean getIsExternalPage(final TaskInstance ti)
   {
      final Collection<TaskVariable> variables = ti.getTask().getTaskController().getVariableAccesses();
      for (final TaskVariable variable : variables)
      {
         final String name = variable.getVariableName();
         if (EXTERNAL_PAGE.equals(name) && (variable.getDatatype() == Datatype.BOOLEAN))
         {
            // Returns the value of the first boolean variable with this name, or true if it is unset.
            final Object value = ti.getVariable(variable.getVariableName());
            return (value == null) || (Boolean) value;
         }
      }
      // Default to true.
      return true;
   }

   /**
    * getIsExternallyPerformed - gets the externally performed flag.
    * @param ti - task instance
    * @return boolean flag.
    */
   public static boolean getIsExternallyPerformed(final TaskInstance ti)
   {
      final Collection<TaskVariable> variables = ti.getTask().getTaskController().getVariableAccesses();
      for (final TaskVariable variable : variables)
      {
         final String name = variable.getVariableName();
         if (EXTERNALLY_PERFORMED.equals(name) && (variable.getDatatype() == Datatype.BOOLEAN))
         {
            Object value = ti.getVariable(name);
            // A non-Boolean value is passed over. If nothing matches, the result is false.
            if (value instanceof Boolean)
            {
               return (Boolean) value;
            }
         }
      }
      // Default to false.
      return false;
   }

   /**
    * getProcess - fetches the process with the given processId from the persistence service.
    * 
    * @param processID
    * @return process instance.
    */
   private static WorkflowProcess getProcess(final long processID)
   {
      return ServiceRegistry.getDefault().lookup(IPersistenceService.class).get(processID);
   }

   /**
    * isAnyTokenAtNode - Returns true if any token is at the given node.
    * @param token
    * @param nodeID
    * @return boolean true if token found at node.
    */
   private static boolean isAnyTokenAtNode(final Token token, final long nodeID)
   {
      if (token.getNode().getId() == nodeID)
         return true;

      for (final Token childToken : ((CustomToken) token).getActiveChildTokens())
      {
         if (isAnyTokenAtNode(childToken, nodeID))
            return true;
      }
      return false;
   }

   /**
    * Always throws. The message names the node when the task has ended, or the task id when it was
    * not found, for example " (Task 42 of <process name>, ID 7)".
    */
   private static void handleInvalidTaskInstance(final TaskInstance task,
         final WorkflowProcess process, final long id) throws InvalidTaskInstanceException
   {
      final String suffix = process.getProcessDefinition().getFullName() + ", ID "
            + process.getId();
      if ((task != null) && (task.hasEnded()))
      {
         final String message = " (" + task.getToken().getNode().getName() + " of " + suffix + ")";
         throw new InvalidTaskInstanceException(ProcessHelper.TaskInstanceEndedError + message);
      }

      final String message = " (Task " + id + " of " + suffix + ")";
      throw new InvalidTaskInstanceException(ProcessHelper.InvalidTaskInstanceError + message);
   }

}
