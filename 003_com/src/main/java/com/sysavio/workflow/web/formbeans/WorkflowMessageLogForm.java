/*
 * Wraps a WorkflowMessageLog entity as a form bean, passing most getters straight through to it.
 * The message text is escaped and the timestamp formatted on read. Resource name and group name
 * are held separately, since the form never reads them from the entity.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.log.entities.WorkflowMessageLog;
import com.sysavio.workflow.web.util.CommonUtils;

import org.apache.log4j.Logger;

public class WorkflowMessageLogForm {

    private static final long serialVersionUID = 1L;

    private static Logger logger = Logger.getLogger( WorkflowMessageLogForm.class );

    private WorkflowMessageLog workflowMessageLog;
    /**
     * Defaults to an empty string, so the getter returns "" rather than null until the setter is
     * called.
     */
    private String resourceName = "";
    private String resourceGroupName = "";

    public WorkflowMessageLogForm() {
        // Starts with a blank entity so the pass-through getters have a target to call before one
        // is set.
        workflowMessageLog = new WorkflowMessageLog();
    }

    public WorkflowMessageLogForm(WorkflowMessageLog workflowMessageLog) {
        // Stores the given reference as is; the getters dereference it, so it must not be null.
        this.workflowMessageLog = workflowMessageLog;
    }

    /**
     * @return the id
     */
    public long getId() {
        return workflowMessageLog.getId();
    }

    /**
     * @return the message
     */
    public String getMessage() {
        /*
         * Replacing \, \n, \b, \f, \r, \t with \\, \\n, \\b, \\f, \\r, \\t respectively.
         */
        if( workflowMessageLog.getMessage() != null ) {
            logger.debug("Message------>"+ workflowMessageLog.getMessage());
            // Backslashes are doubled first so the backslashes added by the later replacements are
            // not doubled again. For example, a tab between a and b becomes a, backslash, t, b; if
            // this step ran last, that backslash would become two.
            String strMsg = workflowMessageLog.getMessage().replace("\\", "\\\\");
            strMsg = strMsg.replace("\n", "\\n");
            strMsg = strMsg.replace("\b", "\\b");
            strMsg = strMsg.replace("\f", "\\f");
            strMsg = strMsg.replace("\r", "\\r");
            strMsg = strMsg.replace("\t", "\\t");

            return strMsg;
        } else {
            // A null message is returned as null rather than escaped.
            return workflowMessageLog.getMessage();
        }
    }

    /**
     * @return the messageName
     */
    public String getMessageName() {
        return workflowMessageLog.getMessageName();
    }

    /**
     * @return the messageType
     */
    public String getMessageType() {
        return workflowMessageLog.getMessageType();
    }

    /**
     * @return the messageUID
     */
    public String getMessageUID() {
        return workflowMessageLog.getMessageUID();
    }

    /**
     * @return the incoming
     */
    public boolean isIncoming() {
        return workflowMessageLog.isIncoming();
    }

    /**
     * @return the timestamp
     */
    public String getTimestamp() {
        String ts = CommonUtils.formatTime( workflowMessageLog.getTimestamp() );
        return ts;
    }

    public Long getResourceId() {
        // Requires the entity's resource to be set, or this throws NullPointerException.
        Long resourceId = workflowMessageLog.getResource().getId();
        return resourceId;
    }

    /**
     * @return the workflowMessageLog
     */
    public WorkflowMessageLog getWorkflowMessageLog() {
        return workflowMessageLog;
    }

    /**
     * @param workflowMessageLog the workflowMessageLog to set
     */
    public void setWorkflowMessageLog(WorkflowMessageLog workflowMessageLog) {
        // Replaces the wrapped entity; the pass-through getters then read from the new one.
        this.workflowMessageLog = workflowMessageLog;
    }

    /**
     * @return the resourceGroupName
     */
    public String getResourceGroupName() {
        return resourceGroupName;
    }

    /**
     * @param resourceGroupName the resourceGroupName to set
     */
    public void setResourceGroupName(String resourceGroupName) {
        this.resourceGroupName = resourceGroupName;
    }

    /**
     * @return the resourceName
     */
    public String getResourceName() {
        return resourceName;
    }

    /**
     * @param resourceName the resourceName to set
     */
    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

}
