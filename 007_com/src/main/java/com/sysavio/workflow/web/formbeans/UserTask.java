package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.core.WorkflowProcess;

import org.apache.log4j.Logger;

/**
 * 
 * The UserTask represents all user attributes that needs to be displayed for a
 * user task.
 * 
 * 
 */
public class UserTask {

	/**
	 * The logger is used only by getParamValue, to trace the values it reads.
	 */
	private static final Logger logger = Logger.getLogger(UserTask.class);
	
	private String taskName;
	private long workOrderID;
	private String resourceGroup;
	private String workOrderTemplate;
	private String assignedDateTime;
	private long taskInstanceID;
	private WorkflowProcess workflowProcess;

	/**
     * Gets the current value of a work order parameter by variable name.
     * @return The value of the parameter or empty string if the value is null
     */
	public String getParamValue(String parameter) {
		// Requires setWorkflowProcess to have been called first, since a null process fails here.
		Object value = workflowProcess.getContextInstance().getVariable(parameter);

		// A missing variable and a variable explicitly set to null both come back as an empty
		// string, so the view never prints "null".
		if (value == null) {
			return "";
		}

		// Reached only for non-null values, so the log never shows a null value.
		logger.debug(parameter + ' ' + value);
		
		return value.toString();
	}

	/**
     * Gets the associated work order process object.
     * @return WorkflowProcess  object
     */
	public WorkflowProcess getWorkflowProcess() {
		return workflowProcess;
	}

	/**
     * Sets the current work order process for the framework. Also extracts the
     * work order identity
     * @param process
     */
	public void setWorkflowProcess(WorkflowProcess process) {
		// The process must not be null: the ID and template name below are read from it straight
		// away.
		workflowProcess = process;
		// The work order ID and template have private setters, so this is the only place they are
		// set.
		setWorkOrderID(process.getId());
		setWorkOrderTemplate(process.getProcessDefinition().getFullName());
	}

	/**
     * Gets the current resource group name
     * @return Resource group name or empty String if resource group name is null
     */
	public String getResourceGroup() {
		return resourceGroup == null ? "" : resourceGroup;
	}

	/**
     * Sets the current resource group
     * @param group
     */
	public void setResourceGroup(String group) {
		resourceGroup = group;
	}

	/**
     * Gets the current task name
     * @return Task name or empty string if the task name is null
     */
	public String getTaskName() {
		return taskName == null ? "" : taskName;
	}

	/**
     * Sets the current task name
     * @param name
     */
	public void setTaskName(String name) {
		taskName = name;
	}

	/**
     * Gets the work order ID
     * @return WorkOrder ID
     */
	public long getWorkOrderID() {
		return workOrderID;
	}

	/**
     * Sets the current work order ID
     * @param id
     */
	private void setWorkOrderID(long id) {
		workOrderID = id;
	}

	/**
     * Gets the assigned date/time
     * @return assigned date/time
     */
	public String getAssignedDateTime() {
		// Unlike the other string getters, this one passes null through unchanged.
		return assignedDateTime;
	}

	/**
     * Sets the current assigned date/time
     * @param dateTime
     */
	public void setAssignedDateTime(String dateTime) {
		assignedDateTime = dateTime;
	}

	/**
     * Gets the work order template
     * @return workOrderTemplate or empty string
     */
	public String getWorkOrderTemplate() {
		return workOrderTemplate == null ? "" : workOrderTemplate;
	}

	/**
     * Sets the current work order template
     * @param workOrderTemplate
     */
	private void setWorkOrderTemplate(String workOrderTemplate) {
		this.workOrderTemplate = workOrderTemplate;
	}

	/**
     * Gets the task instance ID
     * @return task instance ID
     */
	public long getTaskInstanceID() {
		return taskInstanceID;
	}

	/**
     * Sets the task instance ID
     * @param taskInstanceID
     */
	public void setTaskInstanceID(long taskInstanceID) {
		this.taskInstanceID = taskInstanceID;
	}

}
