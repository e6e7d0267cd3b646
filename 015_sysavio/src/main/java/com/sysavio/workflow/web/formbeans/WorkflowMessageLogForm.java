/*
 * Wraps a WorkflowMessageLog entity for display, passing most getters straight through to it while
 * holding the resource name and resource-group name on the form itself. The message text is
 * escaped so that backslashes and control characters appear as two-character escape sequences, and
 * the timestamp is formatted for display.
 */
package com.sysavio.workflow.web.formbeans;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.util.DateFormatter;
import com.sysavio.workflow.log.entities.WorkflowMessageLog;

import org.apache.log4j.Logger;

public class WorkflowMessageLogForm {
    /**
     * The logger is wrapped in TitleWoContextLogger; it is used only to debug-log each raw
     * message.
     */
    private static Logger logger = new TitleWoContextLogger(Logger.getLogger(WorkflowMessageLogForm.class));
    private WorkflowMessageLog workflowMessageLog;
    /**
     * Both names default to "" rather than null until a caller sets them.
     */
    private String resourceName = "";
    private String resourceGroupName = "";

    /**
     * Constructor
     */
    public WorkflowMessageLogForm() {
        // An empty entity is created so that the pass-through getters have an object to read.
        this.workflowMessageLog = new WorkflowMessageLog();
    }
    /**
     * Constructor
     * @param workflowMessageLog 
     */
    public WorkflowMessageLogForm(final WorkflowMessageLog workflowMessageLog) {
        this.workflowMessageLog = workflowMessageLog;
    }

    public long getId() {
        return this.workflowMessageLog.getId();
    }

    public String getMessage() {
    	// The backslash is escaped first so that the escapes added afterwards are not doubled
    	// again; a message "a", tab, "b" becomes the four characters a, \, t, b.
    	if(workflowMessageLog.getMessage() != null){
	    	logger.debug("Message------>"+workflowMessageLog.getMessage());
	    	String strMsg = workflowMessageLog.getMessage().replace("\\","\\\\");
	    	strMsg = strMsg.replace("\n","\\n"); 
	        strMsg = strMsg.replace("\b","\\b");
	        strMsg = strMsg.replace("\f","\\f");
	        strMsg = strMsg.replace("\r","\\r");
	        strMsg = strMsg.replace("\t","\\t");
	        return strMsg;  
    	}else{
    		// A null message is returned as null without being logged.
    		return workflowMessageLog.getMessage();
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

    /**
     * This method gets resourceId
     *@return Long
     */
    public Long getResourceId() {
    	// Requires the log entry to have a resource, since its id is read directly.
    	return this.workflowMessageLog.getResource().getId();    	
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
