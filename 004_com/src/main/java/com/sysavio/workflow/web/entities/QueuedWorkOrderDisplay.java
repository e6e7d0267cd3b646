/*
 * Flattens one resource-group queue item, and the workflow token queued in it, into string fields
 * for a grid row. The constructor reads the ids, order number, priority, template name and both
 * statuses from the item, the token and the token's process, and copies the process's context
 * variables into a new map. The neighbour ids stay null until set, and the setters let callers
 * fill or change a row afterwards. getParameterValue turns one of the copied variables into
 * display text and formats dates with the UI date pattern.
 */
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
 * All the work order related details for displaying
 * on the grid under UI.
 */
public class QueuedWorkOrderDisplay implements Serializable {
    private static final long serialVersionUID = 4801516802050336824L;
    private String queueItemId;
    /**
     * These hold the ids of the rows above and below this one; the constructor leaves them null,
     * so they stay null until a caller sets them.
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
	private String workOrderPriorityId; // ordinal of the WorkflowProcess priority
	private Map<String, Object> workOrderParameters;
    /**
     * getParameterValue returns this when the map is null, the key is absent or its value is null.
     */
    private static final String MISSING_PARAMETER_VALUE = "";

	public QueuedWorkOrderDisplay() {

	}

	/**
	 * Every id and number is stored as text; for example, an item id of 42 and an order number of
	 * 3 become 42 and 3. The token's process supplies the process id, the template full name, the
	 * priority and the variables, while the token itself supplies both statuses.
	 */
	public QueuedWorkOrderDisplay(ResourceGroupQueueItem queuedItem, CustomToken token) {
		this.queueItemId = Long.toString(queuedItem.getId());
		this.queueItemOrderNumber = Integer.toString(queuedItem.getOrderNumber());
		this.tokenId = Long.toString(token.getId());
		WorkflowProcess process = token.getProcessInstance();
		this.processId = Long.toString(process.getId());
		this.processTemplateName = process.getProcessDefinition().getFullName();

        ProcessPriority priority = process.getPriority();
        // The priority is kept twice: its ordinal gives a numeric id, such as 0 for the first
        // declared constant, and toString gives the label.
        this.workOrderPriorityId = String.valueOf(priority.ordinal());
        this.workOrderPriority = priority.toString();
		this.processStatus = token.getStatus().toString();
		this.processAdminStatus = token.getRequestedStatus().toString();
		// A new map receives the entries, so later puts or removes on the process's variable map
		// do not change this row's map, though the value objects themselves are shared.
		this.workOrderParameters = new HashMap<String, Object>();
		this.workOrderParameters.putAll(process.getContextInstance().getVariables());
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
	 * Return value for a parameter key.
	 */
	public String getParameterValue(String key) {
	    // A null value and a missing key both give the empty result, so unlike
	    // ResourceUsageDisplay this method has no separate null marker.
	    String value = MISSING_PARAMETER_VALUE;
        if (workOrderParameters != null) {
            Object paramValue = workOrderParameters.get(key);
            if (paramValue != null) {
            	if(paramValue instanceof Date){ // dates use the UI date format
            		// The pattern is read from the bundle on every call and a new SimpleDateFormat
            		// is built each time, so no formatter is shared between calls.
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

	/**
	 * This returns only the queue item id, which is null for an instance made with the no-argument
	 * constructor until setQueueItemId is called.
	 */
	@Override
	public String toString() {
		return queueItemId;
	}
}
