/*
 * Web-layer helper for jBPM task instances. It loads a process by id through the
 * IPersistenceService found in the ServiceRegistry and finds a live task instance in it. It also
 * writes submitted strings into task variables, builds form parameter lists from the task
 * controller's variable accesses, and saves the process back. Lookups reject a missing or ended
 * task by throwing InvalidTaskInstanceException with the process definition name and id.
 * setVariables only changes the in-memory task, so a separate saveProcess call is what persists
 * it.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.Datatype;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.DriverRuntimeException;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.message.util.DefaultMessageKeyGenerator;
import com.sysavio.workflow.message.util.IMessageKeyGenerationStrategy;
import com.sysavio.workflow.web.entities.InvalidTaskInstanceException;
import com.sysavio.workflow.web.entities.TaskIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;

public class ProcessHelper {
	final static private Logger logger = Logger.getLogger(ProcessHelper.class);

	/**
	 * Names of the task variables read as BOOLEAN flags by getIsExternalPage and
	 * getIsExternallyPerformed.
	 */
	final static private String EXTERNAL_PAGE = "_external_page";
	final static private String EXTERNALLY_PERFORMED = "_externally_performed";


	final static private String TaskInstanceEndedError = "This task may have already completed";
	final static private String InvalidTaskInstanceError = "This task is invalid";
	/**
	 * Thrown by setVariables when the task's token is in ERROR status and the caller has not
	 * allowed it.
	 */
	final static private String processFailureError = "Cannot proceed, this work order has already failed. This could be caused by the the time allowed for the current task elapsing.";

	/**
	 * The checks run in a fixed order: a null task throws, then an ended task throws through
	 * handleInvalidTaskInstance, then an ERROR token throws unless tokenErrorStatusOK is true.
	 * Only after all three pass is anything written.
	 */
	public static void setVariables(TaskInstance task, Map<String, String> taskVariables, boolean tokenErrorStatusOK) throws Exception {
		if (task == null) {
			throw new InvalidTaskInstanceException(InvalidTaskInstanceError);
		}
		if (task.hasEnded()) {
			handleInvalidTaskInstance(task, (WorkflowProcess)task.getToken().getProcessInstance(), task.getId());
		}

		if (!tokenErrorStatusOK && ((CustomToken)task.getToken()).getStatus() == ProcessStatus.ERROR) {
			throw new Exception(processFailureError);
		}

		assignTaskVariables(task, taskVariables);
	}
	
	/**
	 * Defaults to rejecting tasks whose token is in ERROR status.
	 */
	public static void setVariables(TaskInstance task, Map<String, String> taskVariables) throws Exception {
		setVariables(task, taskVariables, false);
	}

	/**
	 * The process is reached through the task's context instance. A DriverRuntimeException is
	 * logged with the process id and definition name, then wrapped in a checked Exception.
	 */
	public static void saveProcess(TaskInstance taskInstance) throws Exception {
		WorkflowProcess processInstance = (WorkflowProcess)taskInstance.getContextInstance().getProcessInstance();
		try {
			IPersistenceService persistence = ServiceRegistry.getDefault().lookup(IPersistenceService.class);
			persistence.save(processInstance);
		} catch (DriverRuntimeException e) {
			logger.error("Failed to save task for process " + processInstance.getId() + " of " + processInstance.getProcessDefinition().getName(), e);
			throw new Exception(e);
		}
	}

	/**
	 * Ids that do not resolve to an active task are dropped without notice, so the result can be
	 * shorter than the input. It keeps input order and is empty for an empty collection.
	 */
	public static List<TaskInstance> getActiveTaskInstances(Collection<TaskIdentifier> ids) {
		List<TaskInstance> tasks = new ArrayList<TaskInstance>();
		for (TaskIdentifier id : ids) {
			try {
				TaskInstance task = getActiveTaskInstance(id);
				tasks.add(task);
			} catch (InvalidTaskInstanceException e) {
			}
		}
		return tasks;
	}

	public static TaskInstance getActiveTaskInstance(TaskIdentifier id) throws InvalidTaskInstanceException {
		return getActiveTaskInstance(id.getProcessID(), id.getTaskInstanceID());
	}

	/**
	 * A task instance matches only if its id equals taskInstanceID and the root token or one of
	 * its active descendants is at that task's node. An existing task whose node holds no token is
	 * treated as not found.
	 */
	private static TaskInstance getActiveTaskInstance(long processID, long taskInstanceID) throws InvalidTaskInstanceException {
		WorkflowProcess processInstance = getProcess(processID);

		Collection ti = processInstance.getTaskMgmtInstance().getTaskInstances();
		logger.debug("number of tasks:" + ti.size());

		TaskInstance foundTaskInstance = null;
		for (Object o : ti) {
			TaskInstance taskInstance = (TaskInstance) o;
			logger.debug("currently checking node:" + taskInstance.getTask().getTaskNode().getName());

			if (taskInstance.getId() == taskInstanceID && isAnyTokenAtNode(processInstance.getRootToken(), taskInstance.getTask().getTaskNode().getId())) {
				logger.debug("Found task instance " + taskInstance.getId());
				foundTaskInstance = taskInstance;
				break;
			}
		}

		// Both the null and the ended case throw inside handleInvalidTaskInstance, so the return
		// below only ever hands back a live task.
		if (foundTaskInstance == null || foundTaskInstance.hasEnded()) {
			handleInvalidTaskInstance(foundTaskInstance, processInstance, taskInstanceID);
		}

		return foundTaskInstance;
	}

	/**
	 * Values are used by position, one for each writable variable whose name does not start with
	 * "_", in access order. For accesses [a writable, _x writable, b read-only, c writable], a
	 * gets values[0] and c gets values[1]. The array must hold at least that many entries.
	 */
	public static List<TaskFormParameter> getTaskFormParameters(TaskInstance task, String[] values) {
		List<TaskFormParameter> parameters = new ArrayList<TaskFormParameter>();
		List variables = task.getTask().getTaskController().getVariableAccesses();

		int i = 0;

		for (Object obj : variables) {
			TaskVariable variable = (TaskVariable) obj;

			if (variable.isWritable() && !variable.getVariableName().startsWith("_"))
				parameters.add(new TaskFormParameter(variable, values[i++]));
		}

		return parameters;
	}

	/**
	 * Unlike the overload above, read-only variables are included too; only names starting with
	 * "_" are skipped. Each value is read by the variable's mapped name.
	 */
	public static List<TaskFormParameter> getTaskFormParameters(TaskInstance taskInstance) {
		List<TaskFormParameter> parameters = new ArrayList<TaskFormParameter>();
		List variables = taskInstance.getTask().getTaskController().getVariableAccesses();

		for (Object obj : variables) {
			TaskVariable variable = (TaskVariable) obj;
			if (variable.getVariableName().startsWith("_"))
				continue;

			String mappedName = variable.getMappedName();
			Object value = taskInstance.getVariable(mappedName);
			TaskFormParameter parameter = new TaskFormParameter(variable, value);

			if (getIsExternallyPerformed(taskInstance)) {
				// If the variable is a URL then we tag a system generated request key on to the end
				// This can then be used by an externally performed task as part of the task completion 
				// handshake.
				if (variable.getDatatype() == Datatype.URL && value != null && value.toString().length() > 0) {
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
	 * Unlike getActiveTaskInstance, this neither checks tokens nor rejects ended tasks, and it
	 * returns null instead of throwing when the id is absent.
	 */
	public static String getTemplateNodeID(long processID, long taskInstanceID) {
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
			// The two IDs are joined with "_". For example, template 12 and node 345 give
			// "12_345".
			return String.valueOf(templateID) + "_" + String.valueOf(nodeID);
		}

		return null;
	}

	/**
	 * Defaults to true. It is false only when a BOOLEAN variable named _external_page exists and
	 * its value equals Boolean.FALSE, so a missing variable or a null value both give true.
	 */
	public static boolean getIsExternalPage(TaskInstance ti) {
		Collection<TaskVariable> variables = ti.getTask().getTaskController().getVariableAccesses();

		for (TaskVariable variable : variables) {
			String name = variable.getVariableName();

			if (EXTERNAL_PAGE.equals(name) && variable.getDatatype() == Datatype.BOOLEAN)
				return !Boolean.FALSE.equals(ti.getVariable(variable.getVariableName()));
		}

		return true;
	}

	/**
	 * Defaults to false. It is true only when the BOOLEAN _externally_performed variable holds
	 * Boolean.TRUE.
	 */
	public static boolean getIsExternallyPerformed(TaskInstance ti) {
		Collection<TaskVariable> variables = ti.getTask().getTaskController().getVariableAccesses();

		for (TaskVariable variable : variables) {
			String name = variable.getVariableName();

			if (EXTERNALLY_PERFORMED.equals(name) && variable.getDatatype() == Datatype.BOOLEAN)
				return Boolean.TRUE.equals(ti.getVariable(variable.getVariableName()));
		}

		return false;
	}

	private static WorkflowProcess getProcess(long processID) {
		return ServiceRegistry.getDefault().lookup(IPersistenceService.class).get(processID);
	}

	/**
	 * Depth-first: the given token is checked before any child, and the search stops at the first
	 * match.
	 */
	private static boolean isAnyTokenAtNode(Token token, long nodeID) {
		if (token.getNode().getId() == nodeID)
			return true;

		// The active child tokens are searched at every depth.
		for (Iterator iterator = ((CustomToken)token).getActiveChildTokens().iterator(); iterator.hasNext();) {
			Token childToken = (CustomToken)iterator.next();
			if (isAnyTokenAtNode(childToken, nodeID))
				return true;
		}

		return false;
	}

	/**
	 * A null value is skipped with a warning, leaving any existing variable value unchanged.
	 * Non-null values are stored as strings under the map key.
	 */
	private static void assignTaskVariables(TaskInstance taskInstance, Map<String, String> taskVariables) {
		for (String key : taskVariables.keySet()) {
			String value = taskVariables.get(key);
			if (value != null) {
				taskInstance.setVariable(key, value);
				logger.debug(key + "=" + value);
			} else {
				logger.warn("Ignoring: " + key + " from saving to the task as the value is null");
			}
		}
	}

	/**
	 * Always throws. An ended task gets a message with its token's node name; otherwise, including
	 * when task is null, the message carries the raw id. The process must be non-null because its
	 * definition name and id are read first.
	 */
	private static void handleInvalidTaskInstance(TaskInstance task, WorkflowProcess process, long id) throws InvalidTaskInstanceException {
		String suffix = process.getProcessDefinition().getFullName() + ", ID " + process.getId();
		if (task != null && task.hasEnded()) {
			String message = " (" + task.getToken().getNode().getName() + " of " + suffix + ")";
			throw new InvalidTaskInstanceException(TaskInstanceEndedError + message);
		}
		String message = " (Task " + id + " of " + suffix + ")";
		throw new InvalidTaskInstanceException(InvalidTaskInstanceError + message);
	}
}
