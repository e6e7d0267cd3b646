/*
 * Struts dispatch actions that load, save and end jBPM task instances picked from a task list.
 * Each request carries task keys of the form "processId:taskInstanceId" in the TaskForm's task
 * array. TaskIdentifier parses these keys, and ProcessHelper fetches or updates the matching
 * instances. selectTaskInstance fills the form for display, merging variables when several tasks
 * are picked. saveTask writes the form values and saves each process, and saveAndCloseTask writes
 * the values and then ends each task. A missing selection, or a mixed one when selecting, is
 * reported through handleException, which returns to the tasks list.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.web.formbeans.TaskForm;
import com.sysavio.workflow.web.util.ProcessHelper;
import com.sysavio.workflow.web.util.TaskFormParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.jbpm.taskmgmt.exe.TaskInstance;

public class TaskDispatchAction extends BaseDispatchAction {

    /** Logger for TaskDispatchAction. */
    private static final Logger logger = Logger.getLogger(TaskDispatchAction.class);

    /**
     * When the selected tasks disagree on a variable, read-only fields show MULTIPLE_VALUES and
     * writable fields are blanked with EMPTY_STRING, so the user types a fresh value.
     */
    private static final String MULTIPLE_VALUES = "Multiple Values";
    private static final String EMPTY_STRING = "";
    /**
     * The plain-text constants only go into log entries, while the error.* constants are message
     * resource keys passed to handleException.
     */
    private static final String NO_TASK_EXCEPTION = "No Task specified to show task details";
    private static final String TASKS_NOT_HOMOGENEOUS = "Selected tasks are not homogeneous";
    private static final String ERROR_NO_TASKS_SELECTED = "error.userTasks.noTaskSelected";
    private static final String ERROR_NOT_HOMOGENEOUS = "error.userTasks.notHomogeneous";
    /**
     * Compared case-insensitively against each applyToAll entry in getSelectedValues.
     */
    private static final String TRUE = "true";

    /**
     * Dispatch Method to select the task instances from the tasks list
     * 
     * @param mapping
     *        ActionMapping
     * @param form
     *        ActionForm
     * @param request
     *        HttpServletRequest
     * @param response
     *        HttpServletResponse
     * @return ActionForward
     */
    public ActionForward selectTaskInstance(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response) throws Exception {

        TaskForm taskForm = (TaskForm) form;
        // The array is read before reset(), so this local copy keeps the chosen task keys for the
        // rest of the method.
        String[] tasks = taskForm.getTask();

        // Clear old data
        taskForm.reset();

        // A null array means the request picked no task.
        if (tasks == null) {
            logger.error(new Exception(NO_TASK_EXCEPTION));
            return handleException(request, mapping, ERROR_NO_TASKS_SELECTED);
        }

        if (tasks.length == 1) {
            taskForm.setMultipleSelected(false);

            // A key such as "12:34" gives process 12 and task instance 34.
            TaskIdentifier taskIdentifier = new TaskIdentifier(tasks[0]);
            TaskInstance taskInstance = ProcessHelper.getActiveTaskInstance(
                taskIdentifier.getProcessID(), taskIdentifier.getTaskInstanceID());
            taskForm.setName(taskInstance.getName());
            taskForm.setDescription(taskInstance.getDescription());
            // Add process variables from task instance to TaskForm.
            taskForm.setTaskFormParameters(ProcessHelper.getTaskInstanceVariables(taskInstance));
        } else {
            // Check if the set of selected tasks is Homogeneous or not.
            Collection<TaskIdentifier> taskIdentifierList = getTaskIdentifiers(tasks);
            // Variables can only be merged when every picked task sits on the same template node,
            // because the form shows one set of fields.
            if (!isHomogeneous(taskIdentifierList)) {
                logger.error(new Exception(TASKS_NOT_HOMOGENEOUS));
                return handleException(request, mapping, ERROR_NOT_HOMOGENEOUS);
            }
            taskForm.setMultipleSelected(true);

            boolean firstIteration = true;
            // Maps each variable name to the value shared by all tasks seen so far, or to a marker
            // once the tasks disagree.
            Map<String, Object> allTaskInstancesVariablesMap = new HashMap<String, Object>();
            List<TaskFormParameter> taskInstanceVariables = null;
            for (TaskIdentifier taskIdentifier : taskIdentifierList) {
                TaskInstance taskInstance = ProcessHelper.getActiveTaskInstance(
                    taskIdentifier.getProcessID(), taskIdentifier.getTaskInstanceID());
                if (firstIteration) {
                    taskForm.setName(taskInstance.getName());
                    taskForm.setDescription(taskInstance.getDescription());
                    firstIteration = false;
                }
                taskInstanceVariables = ProcessHelper.getTaskInstanceVariables(taskInstance);

                for (TaskFormParameter taskInstanceVariable : taskInstanceVariables) {
                    String varName = taskInstanceVariable.getName();
                    Object varValue = taskInstanceVariable.getParamValue();
                    // The first value seen for a name is stored, and each later value is compared
                    // with it. For example, if x is 5, 5 and then 7 and is read-only, x stays 5
                    // after the second task and becomes "Multiple Values" after the third. Later
                    // tasks are then compared with the marker, so the name stays marked.
                    if (allTaskInstancesVariablesMap.containsKey(varName)) {
                        Object lastVarValue = allTaskInstancesVariablesMap.get(varName);

                        // Two nulls count as agreement, but one null against a value counts as a
                        // difference.
                        if (varValue == null || lastVarValue == null) {
                            if (varValue != null || lastVarValue != null) {
                                // indicate that not all values have the same value
                                allTaskInstancesVariablesMap.put(varName, taskInstanceVariable
                                    .isWritable() ? EMPTY_STRING : MULTIPLE_VALUES);
                            }
                        } else if (!varValue.equals(lastVarValue)) {
                            allTaskInstancesVariablesMap.put(varName, taskInstanceVariable
                                .isWritable() ? EMPTY_STRING : MULTIPLE_VALUES);
                        }
                    } else {
                        allTaskInstancesVariablesMap.put(varName, varValue);
                    }
                }
            }
            // The parameter list of the last task processed serves as the form's field list, with
            // each value replaced by the merged one. Variables found only in other tasks do not
            // appear.
            for (TaskFormParameter taskInstanceVariable : taskInstanceVariables) {
                taskInstanceVariable.setParamValue(allTaskInstancesVariablesMap
                    .get(taskInstanceVariable.getName()));
            }
            taskForm.setTaskFormParameters(taskInstanceVariables);
        }
        return mapping.findForward("success");
    }

    /**
     * Dispatch Method to save the task data
     * 
     * @param mapping
     *        ActionMapping
     * @param form
     *        ActionForm
     * @param request
     *        HttpServletRequest
     * @param response
     *        HttpServletResponse
     * @return ActionForward
     */
    public ActionForward saveTask(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response) throws Exception {
        TaskForm taskForm = (TaskForm) form;

        logger.debug("saving the task parameters " + taskForm.getTaskFormParameters());

        String[] tasks = taskForm.getTask();

        if (tasks == null) {
            logger.error(new Exception(NO_TASK_EXCEPTION));
            return handleException(request, mapping, ERROR_NO_TASKS_SELECTED);
        }

        if (tasks.length == 1) {
            TaskIdentifier taskIdentifier = new TaskIdentifier(tasks[0]);
            logger.debug("Task: " + taskIdentifier);
            logger.debug("Task Form Parameters: " + taskForm.getTaskFormParameters());
            
            // Only writable parameters are sent, keyed by label.
            Map<String, String> values = getValues(taskForm.getTaskFormParameters());
            
            logger.debug("Values: " + values);
            
            TaskInstance taskInstance = ProcessHelper.setVariables(taskIdentifier.getProcessID(),
                taskIdentifier.getTaskInstanceID(), values, true);
            // The updated task instance is persisted before returning to the list.
            ProcessHelper.saveProcess(taskInstance);
        } else {
            logger.debug("Task Form Parameters: " + taskForm.getTaskFormParameters());
            
            // One map, built from writable parameters whose applyToAll flag is "true", is written
            // to every selected task.
            Map<String, String> selectedValues = getSelectedValues(taskForm
                .getTaskFormParameters(), taskForm.getApplyToAll());
            
            Collection<TaskIdentifier> taskIdentifierList = getTaskIdentifiers(tasks);
            for (TaskIdentifier taskIdentifier : taskIdentifierList) {              
                logger.debug("Task: " + taskIdentifier);
                logger.debug("Selected Values: " + selectedValues);
                
                TaskInstance taskInstance = ProcessHelper.setVariables(taskIdentifier
                    .getProcessID(), taskIdentifier.getTaskInstanceID(), selectedValues, true);
                ProcessHelper.saveProcess(taskInstance);
            }
        }

        return mapping.findForward("tasksList");
    }
    /**
     * Works like saveTask, but passes false to setVariables and ends each task instance after
     * writing its values, with no saveProcess call here.
     */
    public ActionForward saveAndCloseTask(ActionMapping mapping, ActionForm form,
    		HttpServletRequest request, HttpServletResponse response) throws Exception{
    	 TaskForm taskForm = (TaskForm) form;

         String[] tasks = taskForm.getTask();

         if (tasks == null) {
             logger.error(new Exception(NO_TASK_EXCEPTION));
             return handleException(request, mapping, ERROR_NO_TASKS_SELECTED);
         }

         if (tasks.length == 1) {
             TaskIdentifier taskIdentifier = new TaskIdentifier(tasks[0]);
             TaskInstance taskInstance = ProcessHelper.setVariables(taskIdentifier.getProcessID(),
                 taskIdentifier.getTaskInstanceID(),  getValues(taskForm
                	        .getTaskFormParameters()), false);
            
             taskInstance.end();
         } else {
             Map<String, String> selectedValues = getSelectedValues(taskForm
                 .getTaskFormParameters(), taskForm.getApplyToAll());
             Collection<TaskIdentifier> taskIdentifierList = getTaskIdentifiers(tasks);
             for (TaskIdentifier taskIdentifier : taskIdentifierList) {
                 TaskInstance taskInstance = ProcessHelper.setVariables(taskIdentifier
                     .getProcessID(), taskIdentifier.getTaskInstanceID(), selectedValues, false);
                 taskInstance.end();
             }
         }

         return mapping.findForward("tasksList");

    }

    /**
     * This class identifies a Task Instance by PROCESS ID and TASK INSTANCE
     * ID.
     */
    private static class TaskIdentifier {
        private long processID;
        private long taskInstanceID;

        /**
         * Splits on ':' and keeps only the first two tokens. A missing token throws
         * NoSuchElementException and a non-numeric one throws NumberFormatException.
         * StringTokenizer skips empty tokens, so "12::34" still parses as 12 and 34.
         */
        public TaskIdentifier(String task) {
            StringTokenizer st = new StringTokenizer(task, ":");
            processID = Long.parseLong(st.nextToken());
            taskInstanceID = Long.parseLong(st.nextToken());
        }

        public long getProcessID() {
            return processID;
        }

        public long getTaskInstanceID() {
            return taskInstanceID;
        }

        @Override
        public String toString() {
            return "PROCESS ID: " + processID + " | TASK INSTANCE ID: " + taskInstanceID;
        }
    }

    /**
     * Keeps the order of the request's task array.
     */
    private Collection<TaskIdentifier> getTaskIdentifiers(String[] tasks) {
        Collection<TaskIdentifier> taskIdentifierList = new ArrayList<TaskIdentifier>();

        for (String task : tasks) {
            taskIdentifierList.add(new TaskIdentifier(task));
        }
        return taskIdentifierList;
    }

    /**
     * Every task's template node ID is compared with the first one. A single task, or none, counts
     * as homogeneous, and an unknown task instance throws rather than returning false.
     */
    private boolean isHomogeneous(Collection<TaskIdentifier> taskIdentifiers) throws Exception {

        String prevTemplateNodeID = null;

        for (TaskIdentifier taskIdentifier : taskIdentifiers) {
            String templateNodeID = ProcessHelper.getTemplateNodeID(taskIdentifier.getProcessID(),
                taskIdentifier.getTaskInstanceID());
            if (templateNodeID == null) {
                throw new Exception("No Task Instance found for ProcessID: "
                    + taskIdentifier.getProcessID() + " | Task Instance ID: "
                    + taskIdentifier.getTaskInstanceID());
            }
            if (prevTemplateNodeID == null) {
                prevTemplateNodeID = templateNodeID;
                continue;
            }
            if (!templateNodeID.equals(prevTemplateNodeID)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The unchecked String cast fails with ClassCastException for non-string values. If two
     * writable parameters share a label, the later one wins.
     */
    private Map<String, String> getValues(List<TaskFormParameter> params) {
        Map<String, String> values = new HashMap<String, String>();
        for (TaskFormParameter tfp : params) {
            if (tfp.isWritable()) {
                values.put(tfp.getLabel(), (String) tfp.getParamValue());
            }
        }
        return values;
    }

    private Map<String, String> getSelectedValues(List<TaskFormParameter> taskFormParameters,
        String[] applyToAll) {
        
        Map<String, String> selectedValues = new HashMap<String, String>();
        
        int j = 0;

        for (TaskFormParameter tfp : taskFormParameters) {
            // Because of the short-circuit, j only advances for writable parameters, so applyToAll
            // is indexed by writable position. With parameters [read-only, w1, w2] and applyToAll
            // ["true","false"], only w1 is kept. A shorter array throws
            // ArrayIndexOutOfBoundsException.
            if (tfp.isWritable() && applyToAll[j++].equalsIgnoreCase(TRUE)) {
                selectedValues.put(tfp.getLabel(), (String) tfp.getParamValue());
            }
        }
        return selectedValues;
    }

    /**
     * Stores the message key under "infoMessages" as a message rather than an error, then goes
     * back to the tasks list.
     */
    private ActionForward handleException(HttpServletRequest request, ActionMapping mapping,
        String exception) {
        ActionMessages actionMessages = new ActionMessages();
        actionMessages.add("infoMessages", new ActionMessage(exception));
        saveMessages(request, actionMessages);
        return mapping.findForward("tasksList");
    }
}
