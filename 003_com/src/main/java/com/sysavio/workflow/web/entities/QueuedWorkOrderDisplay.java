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

import org.jbpm.graph.exe.ProcessInstance;

/**
 * This is a data structure that encapsulates a single work order in a queue.
 * It is a wrapper for the Work Order and Queue Item classes to simplify
 * displaying the work order information.
 * 
 */
public class QueuedWorkOrderDisplay implements Serializable {

    private static final long serialVersionUID = 4801516802050336824L;
    private String queueItemId;
    /**
     * The neighbour ids are never filled in by the constructor; they stay null until their setters
     * are called.
     */
    private String neighborItemUpId;
    private String neighborItemDownId;
    private String queueItemOrderNumber;
    private String processId;
    private String tokenId;
    private String processStatus;
    private String processAdminStatus;
    private String processTemplateName;
    private String workOrderPriority;
    private String workOrderPriorityId;
    private Map<String, Object> workOrderParameters;

    private static final String MISSING_PARAMETER_VALUE = "";

    public QueuedWorkOrderDisplay() {
        // Provided for JavaBeans initialization
    }

    /**
     * Copies the ids into strings and takes the template name from the process definition.
     * Parameters go into a new map, so changes made through this object's map do not alter the map
     * returned by the context instance.
     */
    public QueuedWorkOrderDisplay(ResourceGroupQueueItem queuedItem, CustomToken token) {
        queueItemId = Long.toString(queuedItem.getId());
        queueItemOrderNumber = Integer.toString(queuedItem.getOrderNumber());
        tokenId = Long.toString(token.getId());
        ProcessInstance process = token.getProcessInstance();
        processId = Long.toString(process.getId());
        processTemplateName = process.getProcessDefinition().getName();

        // The fields below are only filled in for workflow processes;
        // for other processes they are left empty.
        if (process instanceof WorkflowProcess) {
            WorkflowProcess wfProcess = (WorkflowProcess) process;
            ProcessPriority priority = wfProcess.getPriority();
            // The priority id is the enum ordinal, so it follows the declaration order in
            // ProcessPriority. For example, the third constant gives "2", and reordering the
            // constants changes every id.
            workOrderPriorityId = String.valueOf(priority.ordinal());
            workOrderPriority = priority.toString();
            processStatus = token.getStatus().toString();
            processAdminStatus = token.getRequestedStatus().toString();
        } else {
            // Processes that are not workflow processes get empty strings rather than null, so
            // pages show blanks instead of failing on a missing value.
            workOrderPriorityId = MISSING_PARAMETER_VALUE;
            workOrderPriority = MISSING_PARAMETER_VALUE;
            processStatus = MISSING_PARAMETER_VALUE;
            processAdminStatus = MISSING_PARAMETER_VALUE;
        }

        workOrderParameters = new HashMap<String, Object>();
        workOrderParameters.putAll(process.getContextInstance().getVariables());
    }

    public String getNeighborItemDownId() {
        return neighborItemDownId;
    }

    public void setNeighborItemDownId(String neighborItemDownId) {
        this.neighborItemDownId = neighborItemDownId;
    }

    public String getNeighborItemUpId() {
        return neighborItemUpId;
    }

    public void setNeighborItemUpId(String neighborItemUpId) {
        this.neighborItemUpId = neighborItemUpId;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getQueueItemId() {
        return queueItemId;
    }

    public void setQueueItemId(String queueItemId) {
        this.queueItemId = queueItemId;
    }

    public String getQueueItemOrderNumber() {
        return queueItemOrderNumber;
    }

    public void setQueueItemOrderNumber(String queueItemOrderNumber) {
        this.queueItemOrderNumber = queueItemOrderNumber;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public Map<String, Object> getWorkOrderParameters() {
        return workOrderParameters;
    }

    public void setWorkOrderParameters(Map<String, Object> workOrderParameters) {
        this.workOrderParameters = workOrderParameters;
    }

    public String getWorkOrderPriority() {
        return workOrderPriority;
    }

    public void setWorkOrderPriority(String workOrderPriority) {
        this.workOrderPriority = workOrderPriority;
    }

    public String getWorkOrderPriorityId() {
        return workOrderPriorityId;
    }

    public void setWorkOrderPriorityId(String workOrderPriorityId) {
        this.workOrderPriorityId = workOrderPriorityId;
    }

    public String getProcessAdminStatus() {
        return processAdminStatus;
    }

    public void setProcessAdminStatus(String processAdminStatus) {
        this.processAdminStatus = processAdminStatus;
    }

    public String getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(String processStatus) {
        this.processStatus = processStatus;
    }

    public String getProcessTemplateName() {
        return processTemplateName;
    }

    public void setProcessTemplateName(String processTemplateName) {
        this.processTemplateName = processTemplateName;
    }

    /**
     * Return a string representation of the value for the given work order parameter.
     * Date values are formatted with the application's date format; other values
     * use their toString method. If the parameter value does not exist or is null,
     * an empty string will be returned.
     * 
     * @param key
     *            - key used to look up the value of a given work order parameter.
     * @return a string representation of the value for the given work order parameter.
     */
    public String getParameterValue(String key) {
        // A null map, a missing key and a null value all give an empty string.
        // ResourceUsageDisplay instead returns "null" for a null value.
        String value = MISSING_PARAMETER_VALUE;
        if (workOrderParameters != null) {
            Object paramValue = workOrderParameters.get(key);
            if (paramValue != null) {
                if (paramValue instanceof Date) {
                    // The pattern is read from the UI resource bundle on every call, and a missing
                    // "dateFormat" key throws MissingResourceException. A new SimpleDateFormat is
                    // built each time because that class is not thread-safe and must not be
                    // shared.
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
        // Returns the queue item id, which is null for an instance built with the no-arg
        // constructor.
        return queueItemId;
    }
}
