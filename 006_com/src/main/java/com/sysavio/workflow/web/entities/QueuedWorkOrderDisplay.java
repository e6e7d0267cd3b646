package com.sysavio.workflow.web.entities;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroupQueueItem;
import com.sysavio.workflow.web.util.CommonUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A simple display class used to report the state of a queued work order.
 *
 */
public class QueuedWorkOrderDisplay implements Serializable {

    private static final long serialVersionUID = 4801516802050336824L;
    private String queueItemId;
    /**
     * The neighbor ids are never set by the constructors; they stay null until their setters are
     * called.
     */
    private String neighborItemUpId;
    private String neighborItemDownId;
    private String processId;
    private String tokenId;
    private String processStatus;
    private String processAdminStatus;
    private String processTemplateName;
    private String workOrderPriority;
    private String workOrderPriorityId;
    private String task;
    // a copy of the work order's process context variables
    private Map<String, Object> workOrderParameters;
    /**
     * Returned by getParameterValue when the map or key is absent or the value is null, so pages
     * show a blank rather than "null".
     */
    private static final String MISSING_PARAMETER_VALUE = "";

    public QueuedWorkOrderDisplay() {
    }

    /**
     * Flattens the queue item and its token into strings for display; the token's node, process,
     * definition, priority, status and requested status must all be non-null.
     */
    public QueuedWorkOrderDisplay( ResourceGroupQueueItem queuedItem, CustomToken token ) {
        this.queueItemId = Long.toString(queuedItem.getId());
        this.tokenId = Long.toString(token.getId());
        // The task is the name of the node the token currently sits on.
        this.task = token.getCurrentNode().getName();
        WorkflowProcess process = token.getProcessInstance();
        this.processId = Long.toString(process.getId());
        this.processTemplateName = process.getProcessDefinition().getFullName();
        ProcessPriority priority = process.getPriority();
        // The id is the enum's declaration position, so the first constant gives "0"; reordering
        // ProcessPriority constants changes these ids.
        this.workOrderPriorityId = String.valueOf(priority.ordinal());
        this.workOrderPriority = priority.toString();
        this.processStatus = token.getStatus().toString();
        // Admin status is the token's requested status; processStatus is its current one.
        this.processAdminStatus = token.getRequestedStatus().toString();
        // A snapshot of the process variables: variables set later are not reflected, though the
        // values themselves are shared, not copied.
        this.workOrderParameters = new HashMap<String, Object>();

        // A process with no variables gives an empty map, not null.
        if (process.getContextInstance().getVariables() != null) {
            this.workOrderParameters.putAll(process.getContextInstance().getVariables());
        }
    }

    /**
     * @return the neighborItemDownId
     */
    public String getNeighborItemDownId() {
        return neighborItemDownId;
    }

    /**
     * @param neighborItemDownId the neighborItemDownId to set
     */
    public void setNeighborItemDownId( String neighborItemDownId ) {
        this.neighborItemDownId = neighborItemDownId;
    }

    /**
     * @return the neighborItemUpId
     */
    public String getNeighborItemUpId() {
        return neighborItemUpId;
    }

    /**
     * @param neighborItemUpId the neighborItemUpId to set
     */
    public void setNeighborItemUpId( String neighborItemUpId ) {
        this.neighborItemUpId = neighborItemUpId;
    }

    /**
     * @return the processId
     */
    public String getProcessId() {
        return processId;
    }

    /**
     * @param processId the processId to set
     */
    public void setProcessId( String processId ) {
        this.processId = processId;
    }

    /**
     * @return the queueItemId
     */
    public String getQueueItemId() {
        return queueItemId;
    }

    /**
     * @param queueItemId the queueItemId to set
     */
    public void setQueueItemId( String queueItemId ) {
        this.queueItemId = queueItemId;
    }

    /**
     * @return the tokenId
     */
    public String getTokenId() {
        return tokenId;
    }

    /**
     * @param tokenId the tokenId to set
     */
    public void setTokenId( String tokenId ) {
        this.tokenId = tokenId;
    }

    /**
     * @return the workOrderParameters
     */
    public Map<String, Object> getWorkOrderParameters() {
        return workOrderParameters;
    }

    /**
     * @param workOrderParameters the workOrderParameters to set
     */
    public void setWorkOrderParameters( Map<String, Object> workOrderParameters ) {
        // Stores the given map directly; with null, getParameterValue returns the empty value for
        // every key.
        this.workOrderParameters = workOrderParameters;
    }

    /**
     * @return the workOrderPriority
     */
    public String getWorkOrderPriority() {
        return workOrderPriority;
    }

    /**
     * @param workOrderPriority the workOrderPriority to set
     */
    public void setWorkOrderPriority( String workOrderPriority ) {
        this.workOrderPriority = workOrderPriority;
    }

    /**
     * @return the workOrderPriorityId
     */
    public String getWorkOrderPriorityId() {
        return workOrderPriorityId;
    }

    /**
     * @param workOrderPriorityId the workOrderPriorityId to set
     */
    public void setWorkOrderPriorityId( String workOrderPriorityId ) {
        this.workOrderPriorityId = workOrderPriorityId;
    }

    /**
     * @return the processAdminStatus
     */
    public String getProcessAdminStatus() {
        return processAdminStatus;
    }

    /**
     * @param processAdminStatus the processAdminStatus to set
     */
    public void setProcessAdminStatus( String processAdminStatus ) {
        this.processAdminStatus = processAdminStatus;
    }

    /**
     * @return the processStatus
     */
    public String getProcessStatus() {
        return processStatus;
    }

    /**
     * @param processStatus the processStatus to set
     */
    public void setProcessStatus( String processStatus ) {
        this.processStatus = processStatus;
    }

    /**
     * @return the processTemplateName
     */
    public String getProcessTemplateName() {
        return processTemplateName;
    }

    /**
     * @param processTemplateName the processTemplateName to set
     */
    public void setProcessTemplateName( String processTemplateName ) {
        this.processTemplateName = processTemplateName;
    }

    /**
     * @return the task
     */
    public String getTask() {
        return task;
    }

    /**
     * Returns the value of a parameter from the work order parameters map.
     * If the requested parameter is not present, the <code>MISSING_PARAMETER_VALUE</code> will be returned.
     *
     * @param key Name of the parameter
     * @return Value of the parameter
     */
    public String getParameterValue( String key ) {
        String value = MISSING_PARAMETER_VALUE;

        if (this.workOrderParameters != null) {
            Object paramValue = this.workOrderParameters.get(key);

            if (paramValue != null) {

                // Date values use the "dateFormat" pattern from the UI resource bundle; all other
                // values use toString.
                if (paramValue instanceof Date) {
                    String format = CommonUtils.getApplicationUIResourceBundle().getString("dateFormat");
                    SimpleDateFormat dateFormat = new SimpleDateFormat(format);
                    value = dateFormat.format(paramValue);
                } else {
                    value = paramValue.toString();
                }
            }
        }
        return value;
    }

    @Override
    public String toString() {
        // Shows only the queue item id, which is null for an instance built by the no-arg
        // constructor.
        return queueItemId;
    }
}
