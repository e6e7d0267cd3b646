/*
 * Holds one row of a user's task list for the web form layer, pairing a workflow process with task
 * details such as name, resource group and assignment time. Setting the process copies its id into
 * the work order id and resolves the template's full name, loading the template through the
 * service registry when the process has no definition yet. String getters for name, group and
 * template return an empty string instead of null. getParamValue reads the process context, so
 * setWorkflowProcess must be called first.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.DriverException;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;

import org.apache.log4j.Logger;

/**
 * User Task entity
 * 
 */
public class UserTask
{
    private static final Logger logger = Logger.getLogger(UserTask.class);

    /**
     * Set only by the constructor and used as the first part of the selection key.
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

    public UserTask(String groupKey){
        this.groupKey = groupKey;
    }

    public String getParamValue(String paramValue) {
        // Returns an empty string when the variable is unset or holds null.
        Object value = workflowProcess.getContextInstance().getVariable(paramValue);
        if(value == null) {
            return "";
        }
        
        logger.debug(paramValue + " "+ value);
        return value.toString();
    }

    public WorkflowProcess getWorkflowProcess() {
        return workflowProcess;
    }

    public void setWorkflowProcess(WorkflowProcess workflowProcess) {
        this.workflowProcess = workflowProcess;
        setWorkOrderID(workflowProcess.getId());
        String templateName ="";

        // A process without a loaded definition gets its template fetched by id and attached, so
        // later callers can read the definition directly.
        if(workflowProcess.getProcessDefinition() == null){
            try {
                ITemplateLoaderService templateService = (ITemplateLoaderService)ServiceRegistry.getDefault().lookup(ITemplateLoaderService.class);
                WorkflowTemplate template = templateService.getTemplate(workflowProcess.getProcessDefinitionId());
                workflowProcess.setProcessDefinition(template);
                templateName = template.getFullName();
            } catch (DriverException e) {
                logger.error("Unable to find template.", e);
            }
        }else{
            templateName = workflowProcess.getProcessDefinition().getFullName();
        }

        this.setWorkOrderTemplate(templateName);
    }

    public String getResourceGroup() {
        return resourceGroup == null ? "" : resourceGroup;
    }

    public void setResourceGroup(String resourceGroup) {
        this.resourceGroup = resourceGroup;
    }

    public String getTaskName() {
        return taskName == null ? "" : taskName;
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

    public String getWorkOrderTemplate() {
        return workOrderTemplate == null ? "" : workOrderTemplate;
    }

    private void setWorkOrderTemplate(String templateName) {
        this.workOrderTemplate = templateName;
    }

    public long getTaskInstanceID() {
        return taskInstanceID;
    }

    public void setTaskInstanceID(long taskInstanceID) {
        this.taskInstanceID = taskInstanceID;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getSelectionKey(){
        // For example, group key "grp", work order 42 and task instance 7 give "grp:42:7".
        return groupKey+":"+getWorkOrderID()+":"+getTaskInstanceID();
    }

}
