/*
 * Holds a snapshot of one open task for display. Values are copied from a token, a process and a
 * resource group name when the object is built, and are read-only afterwards. TasksResource
 * creates these objects and sorts them by the formatted assigned time, and TaskSerializer writes
 * them out.
 */
package com.sysavio.workflow.rest.services.internal;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.util.DateFormatter;

public class UserTask {

    private String taskName;
    private long taskInstanceId;
    private long id;
    private String assignedDateTime;
    private String template;
    private String resourceGroup;
    private String titleId;
    private String providerId;

    public UserTask(CustomToken token, long taskInstanceId, WorkflowProcess process, String resourceName) {
        taskName = token.getNode().getName();
        this.taskInstanceId = taskInstanceId;
        id = process.getId();
        // Formatted at construction from the time the token entered its node; TasksResource
        // compares these strings to order tasks.
        assignedDateTime = DateFormatter.toStandardActionTime(token.getNodeEnter());
        template = process.getProcessDefinition().getFullName();
        resourceGroup = resourceName;
        // Concatenating with "" turns the title id into text.
        titleId = token.getTitleId() + "";
        providerId = token.getProviderId();
    }

    public String getResourceGroup() {
        return resourceGroup;
    }

    /**
     * @return the taskName
     */
    public String getTaskName() {
        return taskName;
    }

    /**
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * @return the assignedDateTime
     */
    public String getAssignedDateTime() {
        return assignedDateTime;
    }

    public long getTaskInstanceId() {
        return taskInstanceId;
    }

    /**
     * @return the template
     */
    public String getTemplate() {
        return template;
    }

    /**
     * @return the title id
     */
    public String getTitleId() {
        if (titleId == null) {
            return "";
        }
        return titleId;
    }
    
    public String getProviderId() {
        // A null provider id is reported as an empty string.
        if (providerId == null) {
            return "";
        }
        return providerId;
    }
}
