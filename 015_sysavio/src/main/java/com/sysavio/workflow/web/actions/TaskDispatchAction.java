/*
 * Struts dispatch action behind the user-task screens: it selects one or more task instances for
 * display, saves their form values without ending them, or ends them so their tokens move on. Each
 * handler reads raw identifier strings from the TaskForm. Exactly one string is resolved directly
 * and read with getValues, while several are resolved through getTaskIdentifiers and read with
 * getSelectedValues. Showing several tasks at once requires them all to sit on the same template
 * node, which isHomogeneous checks. Selection errors redirect to the task list with an
 * exceptionCode parameter, and a missing selection when saving forwards to the error page.
 */
package com.sysavio.workflow.web.actions;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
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

	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(TaskDispatchAction.class));

	private static final String NO_TASK_EXCEPTION = "No Task specified to show task details";
	private static final String TASKS_NOT_HOMOGENEOUS = "Selected tasks are not homogeneous";
	/**
	 * These three are message resource keys, not display text; they travel as the exceptionCode
	 * redirect value or as ActionMessage keys.
	 */
	private static final String ERROR_NO_TASKS_SELECTED = "error.userTasks.noTaskSelected";
	private static final String ERROR_NOT_HOMOGENEOUS = "error.userTasks.notHomogeneous";
	private static final String ERROR_TASK_NOT_FOUND = "error.userTasks.noTask";
	
	/**
	 * Request parameter name that handleSelectTaskInstanceException adds to the task-list
	 * redirect.
	 */
	public static final String EXCEPTION_CODE = "exceptionCode";

	/**
	 * Create task form bean 
	 * @throws Exception
	 */
	public ActionForward selectTaskInstance(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// The Struts transaction token is saved before any early return, so error redirects also
		// refresh it.
		saveToken(request);
		
		TaskForm taskForm = (TaskForm) form;

		// Get the taskIdentifiers from the form
		String[] tasks = taskForm.getTask();

		// Make sure anything was selected.
		if(tasks == null) {
			// A new Exception is logged only to carry the message and a stack trace; nothing is
			// thrown.
			logger.error(new Exception(NO_TASK_EXCEPTION));
			return handleSelectTaskInstanceException(request, mapping, ERROR_NO_TASKS_SELECTED );
		}
		
		// An empty array (length 0) passes the null check and falls through to the
		// multiple-selection branch below.
		if(tasks.length == 1) {
			taskForm.setMultipleSelected(false);
			
			TaskIdentifier id = new TaskIdentifier(tasks[0]);
			TaskInstance taskInstance = null;
			
			// Get the task instance based on the identifiers
			try {
				// An identifier that does not resolve to an active task throws
				// InvalidTaskInstanceException, which here becomes a redirect rather than an error
				// page.
				taskInstance = ProcessHelper.getActiveTaskInstance(id);
				taskForm.setTaskInstance(taskInstance);
			} catch (InvalidTaskInstanceException e) {
				logger.error("Failed to get task " + tasks[0], e);
				return handleSelectTaskInstanceException(request, mapping, ERROR_TASK_NOT_FOUND);	
			}
			
			return mapping.findForward("success");
		}
		
		// Otherwise, multiple tasks are selected. Show a form to set the input.
		Collection<TaskIdentifier> ids = taskForm.getTaskIdentifiers();
		
		// Verify that all taskInstances are homogeneous
		if (!isHomogeneous(ids)) {
			// isHomogeneous runs before any instance is loaded; if an identifier has no template
			// node it throws a plain Exception that leaves this action uncaught.
			logger.error(new Exception(TASKS_NOT_HOMOGENEOUS));
			return handleSelectTaskInstanceException(request, mapping, ERROR_NOT_HOMOGENEOUS);
		}
		
		taskForm.setMultipleSelected(true);
		
		List<TaskInstance> list = ProcessHelper.getActiveTaskInstances(ids);
		
		taskForm.setTaskInstances(list);
		
		return mapping.findForward("success");
	}

	/**
	 * Save the task form, return to the task list (don't advance the token).
	 * @throws Exception
	 */
	public ActionForward saveTask(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		TaskForm taskForm = (TaskForm) form;
		
		// Get the taskIdentifiers from the form
		String[] tasks = taskForm.getTask();
		
		// The service is looked up on every call, before the selection is checked.
		ITaskCompletionService service = ServiceRegistry.getDefault().lookup(ITaskCompletionService.class);

		// Make sure anything was selected.
		if(tasks == null) {
			logger.error(new Exception(NO_TASK_EXCEPTION));
			return handleException(request, mapping, ERROR_NO_TASKS_SELECTED);
		}
			
		if(tasks.length == 1) {
			TaskIdentifier id = new TaskIdentifier(tasks[0]);
			logger.debug("Task: " + id);

			TaskInstance taskInstance = ProcessHelper.getActiveTaskInstance(id);
			CustomToken token = CustomToken.class.cast(taskInstance.getToken());
			// saveTask stores the values but, unlike endTask, keeps the task open.
			service.saveTask(token, taskInstance, taskForm.getValues(taskInstance));
		} else {
			for(TaskIdentifier id: taskForm.getTaskIdentifiers()) {
				TaskInstance taskInstance = ProcessHelper.getActiveTaskInstance(id);
				CustomToken token = CustomToken.class.cast(taskInstance.getToken());

				service.saveTask(token, taskInstance, taskForm.getSelectedValues(taskInstance));
			}
		}
		
		// The resource value, when the form has one, is passed on to the task list as a request
		// parameter.
		ActionRedirect redirect = new ActionRedirect(mapping.findForward("tasksList"));
		
		if(taskForm.getResource() != null) {
			redirect.addParameter("resource", taskForm.getResource());
		}
		
		return redirect;
	}

	/**
	 * Save the task form, advance the token.
	 * @throws Exception
	 */
	public ActionForward saveAndCloseTask(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		TaskForm taskForm = (TaskForm) form;

		// Get the taskIdentifiers from the form
		String[] tasks = taskForm.getTask();
		
		// The principal name is read only for the log line written by logAction.
		String name = PrincipalFinder.current(request).getName();

		
		ITaskCompletionService service = ServiceRegistry.getDefault().lookup(ITaskCompletionService.class);
		// Make sure anything was selected.
		if(tasks == null) {
			logger.error(new Exception(NO_TASK_EXCEPTION));
			return handleException(request, mapping, ERROR_NO_TASKS_SELECTED);
		}
			
		if(tasks.length == 1) {
			TaskIdentifier id = new TaskIdentifier(tasks[0]);
			TaskInstance taskInstance = ProcessHelper.getActiveTaskInstance(id);
			CustomToken token = CustomToken.class.cast(taskInstance.getToken());
							
			// The node name is captured before endTask because ending the task advances the token,
			// after which getCurrentNode would report the next node.
			String node = token.getCurrentNode().getName();
			
			service.endTask(token, taskInstance, taskForm.getValues(taskInstance));
		
			logAction(token, node, name);
		} else {
			for(TaskIdentifier id: taskForm.getTaskIdentifiers()) {
				TaskInstance taskInstance = ProcessHelper.getActiveTaskInstance(id);
				CustomToken token = CustomToken.class.cast(taskInstance.getToken());

				
				String node = token.getCurrentNode().getName();
				
				service.endTask(token, taskInstance, taskForm.getSelectedValues(taskInstance));
			
				logAction(token, node, name);
			}
		}
		
		ActionRedirect redirect = new ActionRedirect(mapping.findForward("tasksList"));
		
		if(taskForm.getResource() != null) {
			redirect.addParameter("resource", taskForm.getResource());
		}
		
		return redirect;
	}
	
	/**
	 * Writes one audit line per ended task, e.g. "[User] alice performed task <token> (Review),
	 * template Ingest".
	 */
	private void logAction(final CustomToken token, final String node, final String userName) {
		String template = token.getProcessInstance().getProcessDefinition().getName();
		logger.info("[User] " + userName + " performed task " + token + " (" + node + "), template " + template);
	}
	
	/**
	 * Return true if all given tasks belong to the same template node.
	 * @param ids
	 * @return true if the tasks are homogeneous
	 * @throws Exception 
	 */
	private boolean isHomogeneous(Collection<TaskIdentifier> ids) throws Exception {
		// An empty or one-element collection is homogeneous. With template node IDs A, A, B the
		// third ID differs, so the loop stops there and returns false.
		boolean isHomogeneous = true;
		String prevTemplateNodeID = null;
		
		for(TaskIdentifier id: ids) {
			String templateNodeID = ProcessHelper.getTemplateNodeID(id.getProcessID(), id.getTaskInstanceID());
			if (templateNodeID == null) {
				throw new Exception("No Task Instance found for ProcessID: " + id.getProcessID() + " | Task Instance ID: " + id.getTaskInstanceID());
			}
			if (prevTemplateNodeID == null) {
				prevTemplateNodeID = templateNodeID;
			} else {
				if (templateNodeID.equals(prevTemplateNodeID)) {
					// The tasks are the same so far
				} else {
					isHomogeneous = false;
					break;
				}
			}
		}
		return isHomogeneous;
	}
	
	/**
	 * The same message is stored as both messages and errors under "infoMessages" before
	 * forwarding to "forwardToError".
	 */
	private ActionForward handleException(HttpServletRequest request, ActionMapping mapping, String exception) {
		ActionMessages actionMessages = new ActionMessages();
		actionMessages.add("infoMessages", new ActionMessage(exception));
		saveMessages(request, actionMessages);
		saveErrors(request, actionMessages);

		return mapping.findForward("forwardToError");
	}

	/**
	 * Produces a redirect to "tasksList" carrying, for example,
	 * exceptionCode=error.userTasks.noTask.
	 */
	private ActionForward handleSelectTaskInstanceException(HttpServletRequest request, ActionMapping mapping, String exception) {
		ActionRedirect actionRedirect = new ActionRedirect(mapping.findForward("tasksList"));
		actionRedirect.addParameter(EXCEPTION_CODE, exception);
		
		return actionRedirect;
	}
}
