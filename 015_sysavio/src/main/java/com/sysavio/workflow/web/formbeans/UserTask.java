package com.sysavio.workflow.web.formbeans;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.WorkflowProcess;

import org.apache.log4j.Logger;

/**
 * <p>
 * A single user task entry
 * </p>
 * 
 */
public class UserTask {
	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(UserTask.class));
	/**
	 * Set only by the constructor. It forms the first part of the selection key.
	 */
	private String groupKey;
	private String taskName;
	private long workOrderID;
	private String resourceGroup;
	private String workOrderTemplate;
	private String assignedDateTime;
	private long taskInstanceID;
	private WorkflowProcess workflowProcess;
	private boolean selected = false;
	
	/**
	 * constructor 
	 */
	public UserTask(String groupKey) {
		this.groupKey = groupKey;
	}
	
	/**
	 * Returns the named process variable as text, or "" when it is absent or null.
	 * setWorkflowProcess must have been called first.
	 */
	public String getParamValue(String paramValue) {
		Object value = workflowProcess.getContextInstance().getVariable(paramValue);
		
		if (value == null) {
			return "";
		} 
		logger.debug(paramValue+" "+value);
		return value.toString();		
	}
	
	
	/**
	 * @return Returns the workflowProcess.
	 */
	public WorkflowProcess getWorkflowProcess() {
		return workflowProcess;
	}


	/**
	 * @param workflowProcess The workflowProcess to set.
	 */
	public void setWorkflowProcess(WorkflowProcess workflowProcess) {
		// Work order id and template come only from the process, because their setters are
		// private. The process must be non-null and have a process definition.
		this.workflowProcess = workflowProcess;
		setWorkOrderID(workflowProcess.getId());
		setWorkOrderTemplate(workflowProcess.getProcessDefinition().getFullName());
	}

	/**
	 * @return the resourceGroup
	 */
	public String getResourceGroup() {
		// Text getters return "" in place of null. assignedDateTime is the exception and can
		// return null.
		return resourceGroup == null? "" : resourceGroup;
	}

	/**
	 * @param resourceGroup the resourceGroup to set
	 */
	public void setResourceGroup(String resourceGroup) {
		this.resourceGroup = resourceGroup;
	}

	/**
	 * @return the taskName
	 */
	public String getTaskName() {
		return taskName == null?"":taskName;
	}

	/**
	 * @param taskName the taskName to set
	 */
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	/**
	 * @return the workOrderID
	 */
	public long getWorkOrderID() {
		return workOrderID;
	}

	/**
	 * @param workOrderID the workOrderID to set
	 */
	private void setWorkOrderID(long workOrderID) {
		this.workOrderID = workOrderID;
	}

	/**
	 * @return the assignedDateTime
	 */
	public String getAssignedDateTime() {
		return assignedDateTime;
	}

	/**
	 * @param assignedDateTime the assignedDateTime to set
	 */
	public void setAssignedDateTime(String assignedDateTime) {
		this.assignedDateTime = assignedDateTime;
	}

	/**
	 * @return the workOrderTemplate
	 */
	public String getWorkOrderTemplate() {
		return workOrderTemplate == null?"":workOrderTemplate;
	}

	/**
	 * @param workOrderTemplate the workOrderTemplate to set
	 */
	private void setWorkOrderTemplate(String workOrderTemplate) {
		this.workOrderTemplate = workOrderTemplate;
	}

	/**
	 * @return the taskInstanceID
	 */
	public long getTaskInstanceID() {
		return taskInstanceID;
	}

	/**
	 * @param taskInstanceID the taskInstanceID to set
	 */
	public void setTaskInstanceID(long taskInstanceID) {
		this.taskInstanceID = taskInstanceID;
	}


	/**
	 * @return the selected
	 */
	public boolean isSelected() {
		return selected;
	}


	/**
	 * @param selected the selected to set
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	/**
	 * @return selection key
	 */
	public String getSelectionKey() {
		// Format is group:workOrder:taskInstance. For example, "g:12:34". Before
		// setWorkflowProcess the work order part is 0, and a null groupKey shows as "null".
		return groupKey+":"+getWorkOrderID()+":"+getTaskInstanceID();
	}
}
