/*
 * Handles the Struts requests for workflow user tasks: showing one or several selected tasks,
 * saving their entered values, or saving and ending them. Each handler reads task id strings from
 * TaskForm. One id is handled alone, and several go through the form's TaskIdentifier collection.
 * Showing several tasks requires that they all sit on the same template node; the save handlers do
 * not check this. Selection problems go through handleException to the "forwardToError" page. Both
 * save handlers finish by redirecting to "tasksList", passing the resource parameter on when the
 * form has one.
 */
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

public class TaskDispatchAction extends BaseDispatchAction {
	
	private static final Logger logger = Logger.getLogger(TaskDispatchAction.class);
	
	private static final String NO_TASK_EXCEPTION = "No Task specified to show task details";
	private static final String TASKS_NOT_HOMOGENEOUS = "Selected tasks are not homogeneous";
	
	private static final String ERROR_NO_TASKS_SELECTED = "error.userTasks.noTaskSelected";
	private static final String ERROR_NOT_HOMOGENEOUS = "error.userTasks.notHomogeneous";
	private static final String ERROR_TASK_NOT_FOUND = "error.userTasks.noTask";
	
	/**
	 * Method selectTaskInstance
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward selectTaskInstance(ActionMapping mapping, ActionForm form,
                                            HttpServletRequest request, HttpServletResponse response)
	throws Exception {
		
		// generates a transaction token for this request
		saveToken(request);
		
		// queried form
		TaskForm taskForm = (TaskForm)form;
		
		// tasks list
        String[] tasks = taskForm.getTask();

		// Only a null array is rejected; an empty array goes on to the multi-task branch.
		if (tasks == null) {
                logger.error(new Exception(NO_TASK_EXCEPTION));
			return handleException(request, mapping, ERROR_NO_TASKS_SELECTED);
		}
		
		/*
		 * SINGLE TASK
		 */
		
		if (tasks.length == 1) {
			taskForm.setMultipleSelected(false);
			
			TaskIdentifier id = new TaskIdentifier(tasks[0]);
			
			// gets the requested TaskInstance, if it is invalid show error
			try {
				// Only InvalidTaskInstanceException becomes the task-not-found page; any other
				// exception leaves this method.
				TaskInstance taskInstance = ProcessHelper.getActiveTaskInstance(id);

				taskForm.setTaskInstance(taskInstance);
			} catch (InvalidTaskInstanceException e) {
				logger.error("Failed to get task " + tasks[0], e);
				return handleException(request, mapping, ERROR_TASK_NOT_FOUND);
			}
			
			return mapping.findForward("success");
		}
		
		/*
		 * HOMOGENEOUS TASKS
		 */
		
        Collection<TaskIdentifier> ids = taskForm.getTaskIdentifiers();

		// isHomogeneous also throws when a task has no template node, and that exception
		// propagates instead of reaching the error page.
		if (isHomogeneous(ids) == false) {
                logger.error(new Exception(TASKS_NOT_HOMOGENEOUS));
			return handleException(request, mapping, ERROR_NOT_HOMOGENEOUS);			
		}
		
		// Set only after the check passes, so the page can tell the single view from the combined
		// view.
		taskForm.setMultipleSelected(true);
		
        List<TaskInstance> list = ProcessHelper.getActiveTaskInstances(ids);
		
		taskForm.setTaskInstances(list);
		
		return mapping.findForward("success");
	}
	
	/**
	 * Method saveTask
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward saveTask(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
	throws Exception {
		// queried form
		TaskForm taskForm = (TaskForm)form;
		
		// tasks list
        String[] tasks = taskForm.getTask();

        // Looked up before the null check, so it also happens on the error path.
        ITaskCompletionService service = (ITaskCompletionService) ServiceRegistry.getDefault().lookup(
                ITaskCompletionService.class);

		if (tasks == null) {
                logger.error(new Exception(NO_TASK_EXCEPTION));
			return handleException(request, mapping, ERROR_NO_TASKS_SELECTED);
		}
		
		/*
		 * SINGLE TASK
		 */
		
		if (tasks.length == 1) {			
			TaskIdentifier id = new TaskIdentifier(tasks[0]);

			logger.debug("Task: " + id);
			
			// gets the requested TaskInstance
            TaskInstance taskInstance = ProcessHelper.getActiveTaskInstance(id);

            // Class.cast throws ClassCastException when the token is not a CustomToken.
            CustomToken token = CustomToken.class.cast(taskInstance.getToken());

            // The single-task path saves getValues. The multi-task loop below saves
            // getSelectedValues for each instance, one task after another.
            service.saveTask(token, taskInstance, taskForm.getValues(taskInstance));
		} else {
			/*
			 * MULTI TASK
			 */
			for (TaskIdentifier id : taskForm.getTaskIdentifiers()) {
				// gets the requested TaskInstance
				TaskInstance taskInstance = ProcessHelper.getActiveTaskInstance(id);

                CustomToken token = CustomToken.class.cast(taskInstance.getToken());

                service.saveTask(token, taskInstance, taskForm.getSelectedValues(taskInstance));
			}			
		}
		
		// A redirect rather than a forward, so the browser loads the task list with a fresh
		// request.
		ActionRedirect redirect = new ActionRedirect(mapping.findForward("tasksList"));
		
		if (taskForm.getResource() != null)
			redirect.addParameter("resource", taskForm.getResource());
		
		return redirect;
	}
	
	/**
	 * Method saveAndCloseTask
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward saveAndCloseTask(ActionMapping mapping, ActionForm form,
                                          HttpServletRequest request, HttpServletResponse response)
	throws Exception {
		// queried form
		TaskForm taskForm = (TaskForm)form;
		
		// tasks list
        String[] tasks = taskForm.getTask();

        // Read once and used in the log line of every task ended below.
        String name = PrincipalFinder.current(request).getName();
        ITaskCompletionService service = (ITaskCompletionService) ServiceRegistry.getDefault().lookup(
                ITaskCompletionService.class);

		if (tasks == null) {
                logger.error(new Exception(NO_TASK_EXCEPTION));
			return handleException(request, mapping, ERROR_NO_TASKS_SELECTED);
		}

		/*
		 * SINGLE TASK
		 */
		
		if (tasks.length == 1) {			
			TaskIdentifier id = new TaskIdentifier(tasks[0]);
			
			// gets the requested TaskInstance
			TaskInstance taskInstance = ProcessHelper.getActiveTaskInstance(id);

			CustomToken token = (CustomToken)CustomToken.class.cast(taskInstance.getToken());
			
			// Read before endTask, so the log names the node the task was on when the user acted.
			String node = token.getCurrentNode().getName();
			
			service.endTask(token, taskInstance, taskForm.getValues(taskInstance));
			
			logAction(token, node, name);
		} else {
			/*
			 * MULTI TASK
			 */
			for (TaskIdentifier id : taskForm.getTaskIdentifiers()) {
				// gets the requested TaskInstance
				TaskInstance taskInstance = ProcessHelper.getActiveTaskInstance(id);

				CustomToken token = (CustomToken)CustomToken.class.cast(taskInstance.getToken());

				String node = token.getCurrentNode().getName();

				// Tasks are ended one at a time; an exception stops the loop, leaving later tasks
				// untouched.
				service.endTask(token, taskInstance, taskForm.getSelectedValues(taskInstance));

				logAction(token, node, name);
			}
		}

		ActionRedirect redirect = new ActionRedirect(mapping.findForward("tasksList"));
		
		if (taskForm.getResource() != null)
			redirect.addParameter("resource", taskForm.getResource());
		
		return redirect;
	}
	
	/*
	 * PRIVATE HELPERS
	 */
	
	/**
	 * Method logAction
	 * 
	 * @param token
	 * @param node
	 * @param usr
	 */
	private void logAction(CustomToken token, String node, String usr) {
		// The process definition name is logged as the template, next to the user, the token and
		// the node.
		String template = token.getProcessInstance().getProcessDefinition().getName();
		
		logger.info("[User] " + usr + " performed task " + token + " (" + node + "), template " + template);
	}
	
	/**
	 * Method isHomogeneous
	 * 
	 * @param ids
	 * @return boolean
	 * @throws Exception
	 */
	private boolean isHomogeneous(Collection<TaskIdentifier> ids)
	throws Exception {
		// Holds the first task's template node, which every later task is compared to. E.g. nodes
		// "n1", "n1", "n2" give false at the third task, while an empty collection gives true.
		String prevTemplateNodeID = null;
		
		for (TaskIdentifier id : ids) {
			String templateNodeID = ProcessHelper.getTemplateNodeID(id.getProcessID(), id.getTaskInstanceID());
			
			// A task with no template node throws instead of counting as different.
			if (templateNodeID == null) {
                throw new Exception("No Task Instance found for ProcessID: "
                        + id.getProcessID() + " | Task Instance ID: "
                        + id.getTaskInstanceID());
			}
			
			if (prevTemplateNodeID == null) {
				prevTemplateNodeID = templateNodeID;
			} else if (templateNodeID.equals(prevTemplateNodeID) == false) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Method handleException
	 * 
	 * @param request
	 * @param mapping
	 * @param exception
	 * @return ActionForward
	 */
	private ActionForward handleException(HttpServletRequest request, ActionMapping mapping, String exception) {
        ActionMessages actionMessages = new ActionMessages();

        // The key is stored under infoMessages and saved both as messages and as errors, so the
        // error page shows it whichever of the two it reads.
        actionMessages.add("infoMessages", new ActionMessage(exception));
		saveMessages(request, actionMessages);
		saveErrors(request, actionMessages);
		
		return mapping.findForward("forwardToError");
	}
	
}
