/*
 * Flattens a resource, and one workflow token that uses it, into string fields for display. The
 * constructor takes the resource's name and id, the process id and variables, and the token's id,
 * current node name and both statuses. progressStatus is not set there; only its setter fills it.
 * getProgressStatus reads that field as text and getProgressStatusValue reads it as an int, while
 * getParameterValue turns a copied variable into text.
 */
package com.sysavio.workflow.web.entities;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ProcessInstance;

public class ResourceUsageDisplay implements Serializable {
    private static final long serialVersionUID = -414119907344679794L;
	private String resourceName;
	private String resourceId;
	private String workOrderId;
	private String tokenId;
	private String processStatus;
	private String processAdminStatus;
	/**
	 * This is set only through setProgressStatus, and both progress getters treat null as 0.
	 */
	private String progressStatus;
	private String task;
	private Map<String, Object> workOrderParameters;
    private static final Logger logger = Logger.getLogger(ResourceUsageDisplay.class);
    private static final String NULL_PARAMETER_VALUE = "null";
    private static final String MISSING_PARAMETER_VALUE = "";

	public ResourceUsageDisplay() {

	}

	/**
	 * The process variables are copied into a new map, so later changes to the process's own
	 * variable map do not reach this object's map.
	 */
	public ResourceUsageDisplay(Resource resource, CustomToken token) {
		this.resourceName = resource.getName();
		this.resourceId = Long.toString(resource.getId());
		ProcessInstance process = token.getProcessInstance();
		this.workOrderParameters = new HashMap<String, Object>();
		this.workOrderParameters.putAll(process.getContextInstance().getVariables());
		this.workOrderId = Long.toString(process.getId());
		this.tokenId = Long.toString(token.getId());
		// The task is the name of the node the token sits at when this object is built, so it does
		// not follow later moves of the token.
		this.task = token.getCurrentNode().getName();
		this.processStatus = token.getStatus().toString();
		this.processAdminStatus = token.getRequestedStatus().toString();
	}

	public String getProgressStatus() {
	    // This returns the text 0 only for null and passes a blank or non-numeric value through
	    // unchanged, unlike getProgressStatusValue.
	    if (this.progressStatus == null) {
	        return "0";
	    }
		return progressStatus;
	}

	public void setProgressStatus(String progressStatus) {
		this.progressStatus = progressStatus;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getTokenId() {
		return tokenId;
	}

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}

	public String getWorkOrderId() {
		return workOrderId;
	}

	public void setWorkOrderId(String workOrderId) {
		this.workOrderId = workOrderId;
	}

	public Map<String, Object> getWorkOrderParameters() {
		return workOrderParameters;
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

	public void setWorkOrderParameters(Map<String, Object> workOrderParameters) {
		this.workOrderParameters = workOrderParameters;
	}

	public String getTask() {
		return task;
	}

	/**
	 * Give back the progress percentage as an integer.
	 *
	 * @return the parsed progress, 0 when missing or not a valid integer
	 */
	public int getProgressStatusValue() {
	    int progressPercent = 0;
	    // Blank text skips parsing. Surrounding spaces are trimmed, so 75 with spaces around it
	    // gives 75. A value such as 75% or 7.5 fails to parse, is logged as a warning and gives 0.
	    if (progressStatus != null && progressStatus.trim().length() > 0) {
    	    try {
                progressPercent = Integer.parseInt(progressStatus.trim());
            } catch (NumberFormatException nfe) {
                String msg = "The Progress Percentage is not a valid integer value, setting value to 0.";
                logger.warn(msg, nfe);
            }
	    }
	    return progressPercent;
	}

	/**
	 * Return the value for a parameter key; "null" when the key is present
	 * with a null value, empty when the key is missing.
	 *
	 * @param key
	 *            name of the parameter key
	 */
	public String getParameterValue(String key) {
	    String value = MISSING_PARAMETER_VALUE;
        if (workOrderParameters != null) {
            Object paramValue = workOrderParameters.get(key);
            // containsKey is needed because get returns null both for an absent key and for a key
            // mapped to null, and checking it tells those two cases apart.
            if (workOrderParameters.containsKey(key) && paramValue == null) {
                value = NULL_PARAMETER_VALUE;
            } else if (paramValue != null) {
                value = paramValue.toString();
            }
		}
        return value;
	}

}
