/*
 * Holds a user task's display fields for a web form, with the work order id and template name
 * taken from a linked workflow process. Callers must call setWorkflowProcess before either
 * getParamValue, because both read variables from that process's context instance. Most string
 * getters turn null into "".
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.core.WorkflowProcess;

public class UserTask {

	private String taskName;
	private long workOrderID;
	private String resourceGroup;
	private String workOrderTemplate;
	private String materialID;
	private String assignedDateTime;
	private long taskInstanceID;

	private WorkflowProcess workflowProcess;

	// name of the process variable read by getParamValue()
	private String paramValue;

	public String getParamValue() {
		// Looks up the variable named by the paramValue field twice, and returns "" when the
		// variable is absent or null, so a page always gets a string.
		return ((String) workflowProcess.getContextInstance()
				.getVariable(paramValue) != null ? (String) workflowProcess
				.getContextInstance().getVariable(paramValue) : "");
	}

	/**
	 * Does the same lookup as above, but for a name passed in, and ignores the paramValue field.
	 */
	public String getParamValue(String paramValue) {
		return ((String) workflowProcess.getContextInstance().getVariable(
				paramValue) != null ? (String) workflowProcess
				.getContextInstance().getVariable(paramValue) : "");
	}

	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}

	public WorkflowProcess getWorkflowProcess() {
		return workflowProcess;
	}

	public void setWorkflowProcess(WorkflowProcess workflowProcess) {
		this.workflowProcess = workflowProcess;
		// Add unique parameters (specific to each workflow).
		this.setWorkOrderID(workflowProcess.getId());
		this.setWorkOrderTemplate(workflowProcess.getProcessDefinition()
				.getName());
	}

	public String getResourceGroup() {
		return (resourceGroup == null) ? "" : resourceGroup;
	}

	public void setResourceGroup(String resourceGroup) {
		this.resourceGroup = resourceGroup;
	}

	public String getTaskName() {
		return (taskName == null) ? "" : taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public long getWorkOrderID() {
		return workOrderID;
	}

	private void setWorkOrderID(long workOrderID) {
		this.workOrderID = workOrderID;
	}

	/**
	 * Unlike the other string getters, this one can return null.
	 */
	public String getAssignedDateTime() {
		return assignedDateTime;
	}

	public void setAssignedDateTime(String assignedDateTime) {
		this.assignedDateTime = assignedDateTime;
	}

	public String getMaterialID() {
		return (materialID == null) ? "" : materialID;
	}

	public void setMaterialID(String materialID) {
		this.materialID = materialID;
	}

	public String getWorkOrderTemplate() {
		return (workOrderTemplate == null) ? "" : workOrderTemplate;
	}

	private void setWorkOrderTemplate(String workOrderTemplate) {
		this.workOrderTemplate = workOrderTemplate;
	}

	public long getTaskInstanceID() {
		return taskInstanceID;
	}

	public void setTaskInstanceID(long taskInstanceID) {
		this.taskInstanceID = taskInstanceID;
	}

}
