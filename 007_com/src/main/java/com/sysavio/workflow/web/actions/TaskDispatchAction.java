/*
 * Handles the task screen requests: selecting one or more tasks for display, saving their form
 * values, and saving then ending them. Each handler reads the selected task ID strings from the
 * TaskForm and turns them into TaskIdentifier objects. It loads the active jBPM task instances
 * through ProcessHelper and hands them, with the form values, to the task completion service. A
 * single selection uses the form's full values, and a multiple selection uses its selected values.
 * Problems found before any task is touched add a message and forward to the task list.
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
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * The TaskDispatchAction will dispatch
 * the request to the correct action method for manipulating tasks
 *
 */
public class TaskDispatchAction extends BaseDispatchAction {

	/** Logger. */
	private static final Logger logger = Logger.getLogger(TaskDispatchAction.class);

	/**
	 * These texts are wrapped in exceptions only for the log; the user is shown the message keys
	 * below instead.
	 */
	private static final String NO_TASK_EXCEPTION = "No Task specified to show task details";
	private static final String TASKS_NOT_HOMOGENEOUS = "Selected tasks are not homogeneous";

	/**
	 * Message keys passed to handleException, which shows them on the task list page.
	 */
	private static final String ERROR_NO_TASKS_SELECTED = "error.userTasks.noTaskSelected";
	private static final String ERROR_NOT_HOMOGENEOUS = "error.userTasks.notHomogeneous";
	private static final String ERROR_TASK_NOT_FOUND = "error.userTasks.noTask";

	/**
	 *  This action is called when we selected a task and want to work with it.
	 * 
	 * @param mapping ActionMapping
	 * @param form ActionForm
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward selectTaskInstance(ActionMapping mapping,
			ActionForm form, HttpServletRequest request, HttpServletResponse response)
	throws Exception {
		// Stores a new Struts transaction token in the session before the task is shown, so a
		// later submit of this page can be checked against it.
		saveToken(request);
		TaskForm taskForm = (TaskForm) form;

		String [] tasks = taskForm.getTask();
		// A request with no task parameter at all gives null here, and the user goes back to the
		// list with a message instead of an error page.
		if (tasks == null) {
			logger.error(new Exception(NO_TASK_EXCEPTION));
			return handleException(request, mapping, ERROR_NO_TASKS_SELECTED);
		}
		
		// With one selection the task instance itself goes on the form, and a missing or inactive
		// instance ends in the not-found message.
		if (tasks.length == 1) {
			taskForm.setMultipleSelected(false);
			
			// TaskIdentifier parses the request string into the process ID and task instance ID it
			// carries.
			TaskIdentifier id = new TaskIdentifier(tasks[0]);
			try {
				TaskInstance ti = ProcessHelper.getActiveTaskInstance(id);
				taskForm.setTaskInstance(ti);
			}
			catch (InvalidTaskInstanceException e) {
				logger.error("Failed to get task " + tasks[0], e);
				return handleException(request, mapping, ERROR_TASK_NOT_FOUND);
			}
			return mapping.findForward("success");
		}

		// Several selections can only be shown together if every task sits at the same template
		// node, and isHomogeneous checks this before any instance is loaded. An empty array also
		// reaches this branch.
		Collection<TaskIdentifier> ids = taskForm.getTaskIdentifiers();
        if (!isHomogeneous(ids)) {
			logger.error(new Exception(TASKS_NOT_HOMOGENEOUS));
			return handleException(request, mapping, ERROR_NOT_HOMOGENEOUS);
        }
		
		taskForm.setMultipleSelected(true);

		// All instances are loaded in one call, and the form is switched to multiple mode for the
		// view.
		List<TaskInstance>tis = ProcessHelper.getActiveTaskInstances(ids);
		taskForm.setTaskInstances(tis);

		return mapping.findForward("success");
	}

	/**
	 * Save button is pressed - save data then go back to the list
	 * maybe display a confirmation message?
	 * 
	 * @param mapping ActionMapping
	 * @param form ActionForm
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward saveTask(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws Exception {
		TaskForm taskForm = (TaskForm) form;

		String [] tasks = taskForm.getTask();
		ITaskCompletionService taskCompletionService = ServiceRegistry.getDefault().lookup(ITaskCompletionService.class);
		
		if (tasks == null) {
			logger.error(new Exception(NO_TASK_EXCEPTION));
			return handleException(request, mapping, ERROR_NO_TASKS_SELECTED);
		}
		
		// For one task the form's full value map is saved. For several tasks each one gets only
		// the values chosen for the group, through getSelectedValues. Each map is copied into a
		// new HashMap before the service receives it.
		if (tasks.length == 1) {
			TaskIdentifier id = new TaskIdentifier(tasks[0]);
			logger.debug("Task: " + id);

			TaskInstance taskInstance = ProcessHelper.getActiveTaskInstance(id);
			// The jBPM token is cast to CustomToken because the completion service is called with
			// that type.
			CustomToken	 token = CustomToken.class.cast(taskInstance.getToken());
			taskCompletionService.saveTask(token, taskInstance, new HashMap<String, Object>(taskForm.getValues(taskInstance)));

		} else {
			Collection<TaskIdentifier> ids = taskForm.getTaskIdentifiers();
			
			// Every listed task is saved in turn with no homogeneity check, and an exception on
			// one stops the loop with the earlier tasks already saved.
			for (TaskIdentifier id: ids) {
				TaskInstance taskInstance = ProcessHelper.getActiveTaskInstance(id);
				CustomToken	 token = CustomToken.class.cast(taskInstance.getToken());
				taskCompletionService.saveTask(token, taskInstance, new HashMap<String, Object>(taskForm.getSelectedValues(taskInstance)));
			}
		}
		return mapping.findForward("tasksList");
	}

	/**
	 * End Task button is pressed. Save data, end Task command, go back to the list.
	 * 
	 * @param mapping ActionMapping
	 * @param form ActionForm
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward saveAndCloseTask(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws Exception {
		TaskForm taskForm = (TaskForm) form;

		String [] tasks = taskForm.getTask();
		// The logged-in user name is only needed for the audit log lines written after each task
		// ends.
		String userID = PrincipalFinder.current(request).getName();
		ITaskCompletionService taskCompletionService = ServiceRegistry.getDefault().lookup(ITaskCompletionService.class);

		if (tasks == null) {
			logger.error(new Exception(NO_TASK_EXCEPTION));
			return handleException(request, mapping, ERROR_NO_TASKS_SELECTED);
		}
		
		if (tasks.length == 1) {
			TaskIdentifier id = new TaskIdentifier(tasks[0]);

			TaskInstance taskInstance = ProcessHelper.getActiveTaskInstance(id);
			CustomToken	 token = CustomToken.class.cast(taskInstance.getToken());
			// The node name is read before endTask so the log names the node the task was at, even
			// if ending the task moves the token on.
			String node = token.getCurrentNode().getName();
			taskCompletionService.endTask(token, taskInstance, new HashMap<String, Object>(taskForm.getValues(taskInstance)));
			logAction(token, node, userID);

		} else {
			Collection<TaskIdentifier> ids = taskForm.getTaskIdentifiers();
			
			for (TaskIdentifier id: ids) {
				TaskInstance taskInstance = ProcessHelper.getActiveTaskInstance(id);
				CustomToken	 token = CustomToken.class.cast(taskInstance.getToken());
				String node = token.getCurrentNode().getName();
				taskCompletionService.endTask(token, taskInstance, new HashMap<String, Object>(taskForm.getSelectedValues(taskInstance)));
				logAction(token, node, userID);
			}
		}
		return mapping.findForward("tasksList");
	}

	/**
	 * Writes one info line per ended task, giving the user, the token, the node name and the
	 * process definition name of the token's process instance.
	 */
	private void logAction(CustomToken token, String node, String userID) {
		String templateName = token.getProcessInstance().getProcessDefinition().getName();

		logger.info("[User] " + userID + " performed task " + token + " (" + node + "), template " + templateName);

	}
	
	// check that tasks can be aggregated
	private boolean isHomogeneous(Collection<TaskIdentifier> ids) 
	throws Exception {
        // Remembers the template node of the first task, and every later task must match it. For
        // IDs at nodes A, A, B the third comparison returns false; an empty collection or a single
        // ID returns true.
        String prevTemplateNodeID = null;
    	for (TaskIdentifier id: ids) {
    		String templateNodeID = ProcessHelper.getTemplateNodeID(id.getProcessID(), id.getTaskInstanceID());
    		// A task that resolves to no template node is an error, not a mismatch, and the
    		// exception propagates out of selectTaskInstance.
    		if (templateNodeID == null) {
                throw new Exception("No Task Instance found for ProcessID: " + id.getProcessID()  + 
                        " | Task Instance ID: " + id.getTaskInstanceID());    			
    		}
    		else if (prevTemplateNodeID == null) {
    			prevTemplateNodeID = templateNodeID;
    		}
    		else {
    			if (!templateNodeID.equals(prevTemplateNodeID)) {
    				return false;
    			}
    		}
    	}
    	return true;
	}

	/**
	 * Shows the given message key under the infoMessages property and forwards to the task list;
	 * no exception object is involved.
	 */
	private ActionForward handleException(HttpServletRequest request, ActionMapping mapping, String exception) {
		ActionMessages actionMessages = new ActionMessages();
		actionMessages.add("infoMessages", new ActionMessage(exception));
		this.saveMessages(request, actionMessages);
		return mapping.findForward("tasksList");
	}
	
}
