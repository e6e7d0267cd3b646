/*
 * Wraps a workflow message log entry for display, passing most getters straight to the entity. It
 * also carries resource and group names that are set separately and default to empty strings.
 * getMessage returns the text with the backslash and the newline, backspace, form feed, carriage
 * return and tab characters written as escape sequences.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.core.util.DateFormatter;
import com.sysavio.workflow.log.entities.WorkflowMessageLog;

import org.apache.log4j.Logger;

public class WorkflowMessageLogForm {

    private static Logger logger = Logger.getLogger(WorkflowMessageLogForm.class);

    private WorkflowMessageLog workflowMessageLog;
    
    private String resourceName = "";
    private String resourceGroupName = "";

    /**
     * Starts with a new, empty log entity, so the delegating getters have an object to read from.
     */
    public WorkflowMessageLogForm() {
        this.workflowMessageLog = new WorkflowMessageLog();
    }

    public WorkflowMessageLogForm(WorkflowMessageLog workflowMessageLog) {
        this.workflowMessageLog = workflowMessageLog;
    }

    public long getId() {
        return this.workflowMessageLog.getId();
    }

    public String getMessage() {
    	if (this.workflowMessageLog.getMessage() != null) {
    		logger.debug("Message------>"+this.workflowMessageLog.getMessage());
    		// Backslashes are doubled first so the backslashes added by the later replacements are
    		// not doubled again. A message `C:\dir` followed by a newline and `x` becomes
    		// `C:\\dir\nx`, with a literal backslash-n.
    		String strMsg = this.workflowMessageLog.getMessage().replace("\\", "\\\\");
    		strMsg = strMsg.replace("\n", "\\n");
        strMsg = strMsg.replace("\b", "\\b");
        strMsg = strMsg.replace("\f", "\\f");
        strMsg = strMsg.replace("\r", "\\r");
        strMsg = strMsg.replace("\t", "\\t");
        
    		return strMsg;
    	} else {
    		return this.workflowMessageLog.getMessage();
    	}
    }

    public String getMessageName() {
        return this.workflowMessageLog.getMessageName();
    }

    public String getMessageType() {
        return this.workflowMessageLog.getMessageType();
    }

    public String getMessageUID() {
        return this.workflowMessageLog.getMessageUID();
    }

    public boolean isIncoming() {
        return this.workflowMessageLog.isIncoming();
    }

    public String getTimestamp() {
        return DateFormatter.toStandardDisplayTime(this.workflowMessageLog.getTimestamp());
    }

    public Long getResourceId() {
        return this.workflowMessageLog.getResource().getId();
    }

    public WorkflowMessageLog getWorkflowMessageLog() {
        return workflowMessageLog;
    }

    public void setWorkflowMessageLog(WorkflowMessageLog workflowMessageLog) {
        this.workflowMessageLog = workflowMessageLog;
    }

	public String getResourceGroupName() {
		return resourceGroupName;
	}

	public void setResourceGroupName(String resourceGroupName) {
		this.resourceGroupName = resourceGroupName;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}
    

}
