package com.sysavio.workflow.web.entities;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * This class represents a single resource in use wrapped in a format that makes it
 * easy to display in table form.
 * 
 */
public class ResourceUsageDisplay implements Serializable {

    private static final long serialVersionUID = -414119907344679794L;
    private String resourceName;
    private String resourceId;
    private String workOrderId;
    private String tokenId;
    private String processStatus;
    private String processAdminStatus;
    private String progressStatus;
    private Map<String, Object> workOrderParameters;

    private final static Logger logger = Logger.getLogger(ResourceUsageDisplay.class);
    /**
     * The text "null" marks a key that is present with a null value, kept apart from an absent
     * key, which gives an empty string.
     */
    private static final String NULL_PARAMETER_VALUE = "null";
    private static final String MISSING_PARAMETER_VALUE = "";

    public ResourceUsageDisplay() {
        // Provided for JavaBeans initialization
    }

    /**
     * Unlike QueuedWorkOrderDisplay, this constructor reads the token statuses for every process
     * type. Progress is not set here and starts as null.
     */
    public ResourceUsageDisplay(Resource resource, CustomToken token) {
        resourceName = resource.getName();
        resourceId = Long.toString(resource.getId());
        ProcessInstance process = token.getProcessInstance();
        workOrderParameters = new HashMap<String, Object>();
        workOrderParameters.putAll(process.getContextInstance().getVariables());
        workOrderId = Long.toString(process.getId());
        tokenId = Long.toString(token.getId());
        processStatus = token.getStatus().toString();
        processAdminStatus = token.getRequestedStatus().toString();
    }

    public String getProgressStatus() {
        // An unset progress reads as "0", so both the display and numeric sorting treat it as
        // zero.
        if (progressStatus == null) {
            return "0";
        } else {
            return progressStatus;
        }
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

    /**
     * @return the workOrderParameters
     */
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

    /**
     * @param workOrderParameters
     *            the workOrderParameters to set
     */
    public void setWorkOrderParameters(Map<String, Object> workOrderParameters) {
        this.workOrderParameters = workOrderParameters;
    }

    /**
     * Return the progress status as an integer data type.
     * 
     * @return the progress status as an integer data type.
     */
    public int getProgressStatusValue() {
        int progressPercent = 0;
        // Blank or unset progress gives 0 without logging. The value is trimmed before parsing,
        // so " 5 " gives 5.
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
     * Return the string representation of the value for the given work order parameter. If the
     * parameter does not exist, an empty string will be returned. If the parameter
     * value is null, a string representing the null value will be returned. If the value
     * is non-null, its toString method will be called and the result will be returned.
     * 
     * @param key
     *            - key used to look up the value of a given work order parameter.
     * @return the string representation of the value for the given work order parameter.
     */
    public String getParameterValue(String key) {
        String value = MISSING_PARAMETER_VALUE;
        if (workOrderParameters != null) {
            Object paramValue = workOrderParameters.get(key);
            // The containsKey check is needed because get returns null both for an absent key and
            // for a key mapped to null.
            if (workOrderParameters.containsKey(key) && paramValue == null) {
                value = NULL_PARAMETER_VALUE;
            } else if (paramValue != null) {
                value = paramValue.toString();
            }
        }
        return value;
    }

}
