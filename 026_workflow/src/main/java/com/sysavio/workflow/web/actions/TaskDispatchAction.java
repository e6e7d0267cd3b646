package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.ITaskCompletionService;
import com.sysavio.workflow.web.entities.InvalidTaskInstanceException;
import com.sysavio.workflow.web.entities.TaskIdentifier;
import com.sysavio.workflow.web.formbeans.TaskForm;
import com.sysavio.workflow.web.util.PrincipalFinder;
import com.sysavio.workflow.web.util.ProcessHelper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.ActionRedirect;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * <p>
 * The Process specific actions like "select task", "save task" and
 * "save and close task". A DispatchAction is used.
 * </p>
 */
public class TaskDispatchAction extends BaseDispatchAction
{
  /**
   * <p>
   * Handle the selection of a process collection used to display the task
   * details or fill the <code>TaskInstances</code> as input to the modal
   * window.
   * </p>
   * 
   * @param mapping The ActionMapping used to select this instance
   * @param form The TaskForm
   * @param request The HTTP request we are processing
   * @param response The HTTP response we are creating
   * 
   * @return This method returns an ActionForward that points to the successPath
   *         jsp page
   * 
   * @exception Exception if an error occurs
   */
  @SuppressWarnings("unchecked")
  public ActionForward selectTaskInstance(ActionMapping mapping, ActionForm form, HttpServletRequest request,
      HttpServletResponse response) throws Exception
  {
    saveToken(request);
    final TaskForm taskForm= (TaskForm) form;
    ActionForward forward = null;
    
    final String[] tasks= taskForm.getTask();
    if (tasks == null)
    {
      logger.error(new Exception(NO_TASK_EXCEPTION));
      forward = handleSelectTaskInstanceException(request, mapping, "error.userTasks.noTaskSelected");
      return forward;
    }
    
    if (tasks.length == 1)
    {
      taskForm.setMultipleSelected(false);
      TaskIdentifier id = new TaskIdentifier(tasks[0]);
      try
      {
        // Task identifier is *expected* to be valid
        TaskInstance taskInstance = ProcessHelper.getActiveTaskInstance(id);
                
        taskForm.setTaskInstance(taskInstance);
      }
      catch (InvalidTaskInstanceException e)
      {
        logger.error("Failed to get task " + tasks[0], e);
        forward = handleSelectTaskInstanceException(request, mapping, "error.userTasks.noTask");
        return forward;
      }
    }
    else
    {
      Collection<TaskIdentifier> ids = taskForm.getTaskIdentifiers();
      
      if (!isHomogeneous(ids))
      {
        logger.error(new Exception(TASKS_NOT_HOMOGENEOUS));
        forward = handleSelectTaskInstanceException(request, mapping, "error.userTasks.notHomogeneous");
        return forward;
      }

      taskForm.setMultipleSelected(true);
      
      // Task identifiers are *expected* to be valid
      List<TaskInstance> list = ProcessHelper.getActiveTaskInstances(ids);
      
      taskForm.setTaskInstances(list);
    }

    return mapping.findForward("success");
  }

  /**
   * <p>
   * Handle a save request
   * </p>
   * 
   * @param mapping The ActionMapping used to select this instance
   * @param form The TaskForm
   * @param request The HTTP request we are processing
   * @param response The HTTP response we are creating
   * 
   * @return This method returns an ActionForward that points to the tasklist
   *         jsp page
   * 
   * @exception Exception if an error occurs
   */
  @SuppressWarnings("unchecked")
  public ActionForward saveTask(ActionMapping mapping, ActionForm form, HttpServletRequest request,
      HttpServletResponse response) throws Exception
  {
    
    final TaskForm taskForm= (TaskForm) form;
    final String[] tasks= taskForm.getTask();
    final ITaskCompletionService taskService = ServiceRegistry.getDefault().lookup(ITaskCompletionService.class);
    ActionForward forward = null;
    
    if (tasks != null)
    {
      if (tasks.length == 1)
      {
        TaskIdentifier id = new TaskIdentifier(tasks[0]);
        logger.debug("Task: " + id);
        TaskInstance taskInstance = ProcessHelper.getActiveTaskInstance(id);
        
        CustomToken token = CustomToken.class.cast(taskInstance.getToken());
        Map<String,Object> values = taskForm.getValues(taskInstance);
        
        taskService.saveTask(token, taskInstance, values);
      }
      else
      {
        final Collection<TaskIdentifier> ids = taskForm.getTaskIdentifiers();
        
        for (TaskIdentifier id : ids)
        {
          TaskInstance taskInstance = ProcessHelper.getActiveTaskInstance(id);
          
          CustomToken token = CustomToken.class.cast(taskInstance.getToken());
          Map<String, Object> values = taskForm.getSelectedValues(taskInstance);
          
          taskService.saveTask(token, taskInstance, values);
        }
      }
    }
    else
    {
      logger.error(new Exception(NO_TASK_EXCEPTION));
      forward = handleException(request, mapping, "error.userTasks.noTaskSelected");
      return forward;
    }
    ActionRedirect redirect = new ActionRedirect(mapping.findForward("tasksList"));
    if(taskForm.getResource() != null){
      redirect.addParameter("resource", taskForm.getResource());
    }
    forward = redirect;
    
    return forward;
  }

  /**
   * <p>
   * Handle a save and close request
   * </p>
   * 
   * @param mapping The ActionMapping used to select this instance
   * @param form The TaskForm
   * @param request The HTTP request we are processing
   * @param response The HTTP response we are creating
   * 
   * @return This method returns an ActionForward that points to the tasklist
   *         jsp page
   * 
   * @exception Exception if an error occurs
   */
  @SuppressWarnings("unchecked")
  public ActionForward saveAndCloseTask(ActionMapping mapping, ActionForm form, HttpServletRequest request,
      HttpServletResponse response) throws Exception
  {
    final TaskForm taskForm= (TaskForm) form;
    final String[] tasks= taskForm.getTask();
    final String userName = PrincipalFinder.current(request).getName();
    final ITaskCompletionService taskService = ServiceRegistry.getDefault().lookup(ITaskCompletionService.class);
    ActionForward forward = null;

    if (tasks != null)
    {
      if (tasks.length == 1)
      {
        TaskIdentifier id = new TaskIdentifier(tasks[0]);
        TaskInstance taskInstance = ProcessHelper.getActiveTaskInstance(id);
    
        CustomToken token = CustomToken.class.cast(taskInstance.getToken());
        
        String nodeName = token.getCurrentNode().getName();        
        Map<String,Object> values = taskForm.getValues(taskInstance);
        
        taskService.endTask(token, taskInstance, values);
        logAction(token, nodeName, userName);
      }
      else
      {
        final Collection<TaskIdentifier> ids = taskForm.getTaskIdentifiers();

        for (TaskIdentifier id : ids)
        {
          // each task instance is loaded afresh before it is ended
          TaskInstance taskInstance = ProcessHelper.getActiveTaskInstance(id);
          
          CustomToken token = CustomToken.class.cast(taskInstance.getToken());
          String nodeName = token.getCurrentNode().getName();
          Map<String, Object> values = taskForm.getSelectedValues(taskInstance);
          
          taskService.endTask(token, taskInstance, values);
          logAction(token, nodeName, userName);
        }
      }
    }
    else
    {
      logger.error(new Exception(NO_TASK_EXCEPTION));
      forward = handleException(request, mapping, "error.userTasks.noTaskSelected");
      return forward;
    }
    ActionRedirect redirect = new ActionRedirect(mapping.findForward("tasksList"));
    if(taskForm.getResource() != null){
      redirect.addParameter("resource", taskForm.getResource());
    }
    forward = redirect;
    
    return forward;
  }

  /**
   * Writes the log out.
   *
   * @param token the token
   * @param nodeName the node name
   * @param userName the user name
   */
  private void logAction(CustomToken token, String nodeName, String userName) {
    String processName = token.getProcessInstance().getProcessDefinition().getName();
      
    logger.info("[User] " + userName + " performed task " + token + " (" + nodeName + "), template " + processName);
  }
    
  /**
   * <p>
   * Check if the tasks are homogeneous, e.g. they have the same type.
   * </p>
   * 
   * @param ids The task id collection which should be checked
   * @return boolean value which indicates if tasks are homogeneous or not
   */
  private boolean isHomogeneous(Collection<TaskIdentifier> ids) throws Exception
  {
    String prevTemplateNodeID= null;
    for (TaskIdentifier id : ids)
    {
      String templateNodeID = ProcessHelper.getTemplateNodeID(id.getProcessID(), id.getTaskInstanceID());
      if (templateNodeID == null)
      {
        // Program invariant violated
        throw new Exception("No Task Instance found for ProcessID: " + id.getProcessID() + " | Task Instance ID: "
            + id.getTaskInstanceID());
      }
      
      if (prevTemplateNodeID == null)
      {
        prevTemplateNodeID= templateNodeID;
      }
      else
      {
        if (!templateNodeID.equals(prevTemplateNodeID))
        {
          return false;
        }
      }
    }
    return true;
  }
  
  /**
   * <p>
   * Handles an exception
   * </p>
   * 
   * @param request The servlet request
   * @param mapping The action mapping
   * @param exception The exception
   * 
   * @return ActionForward that points to an forward key in struts-config
   */
  private ActionForward handleException(HttpServletRequest request, ActionMapping mapping, String exception)
  {
	  ActionMessages actionMessages = new ActionMessages();
	  actionMessages.add("infoMessages", new ActionMessage(exception));
	  saveMessages(request, actionMessages);
	  saveErrors(request, actionMessages);
	  
	  return mapping.findForward("forwardToError");
  }
  
  /**
   * <p>
   * Handles an exception for selectTaskInstance()
   * </p>
   * 
   * @param request The servlet request
   * @param mapping The action mapping
   * @param exception The exception
   * 
   * @return ActionForward that points to an forward key in struts-config
   */
  private ActionForward handleSelectTaskInstanceException(HttpServletRequest request, ActionMapping mapping, String exception)
  {
    ActionRedirect actionRedirect = new ActionRedirect(mapping.findForward("tasksList"));
    actionRedirect.addParameter(EXCEPTION_CODE, exception);
    
    return actionRedirect;
  }
  
  private static final Logger logger = Logger.getLogger(TaskDispatchAction.class);
  private static final String NO_TASK_EXCEPTION = "No Task specified to show task details";
  private static final String TASKS_NOT_HOMOGENEOUS = "Selected tasks are not homogeneous";
  private static final String ERROR_NO_TASKS_SELECTED = "error.userTasks.noTaskSelected";
  private static final String ERROR_NOT_HOMOGENEOUS = "error.userTasks.notHomogeneous";
  private static final String ERROR_TASK_NOT_FOUND = "error.userTasks.noTask";
  public static final String EXCEPTION_CODE = "exceptionCode";
}
