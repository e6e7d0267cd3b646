package com.sysavio.workflow.web.entities;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ProcessInstance;

/*
 * A Detail of a ResourceUsage, for display in a long list.
 * Each ResourceUsage is duplicated by Resource and put into a list.
 *   Each resourceUsage detail entry actually represents a Token.
 */
public class ResourceUsageDisplay implements Serializable
{    
    private static final long serialVersionUID = -414119907344679794L;
    
    private String resourceName;
    private String resourceId;
    private String workOrderId;
    private String tokenId;
    
    private String processStatus;     //status from the CustomToken
    private String processAdminStatus;    //requestedStatus from the CustomToken
    private String progressStatus;
    private String task;              //Task the Token is in

    /**
     * Null only when the no-argument constructor was used and no map has been set since.
     */
    private Map<String, Object> workOrderParameters;
    
    // ------------------------- Logging Setup -------------------------------------------

    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(ResourceUsageDisplay.class));
    
    /**
     * Const to use when a parameter is present but set to a null value
     */
    private static final String NULL_PARAMETER_VALUE = "";
    
    /**
     * Const to use when a parameter is missing from the list of parameters for a work order
     */
    private static final String MISSING_PARAMETER_VALUE = "";
    
    /**
     * Const to use when concatentating the processAdminStatus and processStatus values with their prefix to create messages sources keys
     */
    private static final String PROCESS_STATUS_PREFIX = "status.";
    
    /**
     * Constructor 
     */
    public ResourceUsageDisplay()
    {
        
    }
    
    /**
     * Construct a ResourceUsageDisplay from a Resource and CustomToken.
     * @param resource The resource 
     * @param token The token.
     */
    public ResourceUsageDisplay(Resource resource, CustomToken token)
    {
        // The resource and token must both be non-null, as must the token's process, current node,
        // status and requested status; otherwise this throws NullPointerException.
        this.resourceName = resource.getName();
        this.resourceId = Long.toString(resource.getId());

        ProcessInstance process = token.getProcessInstance();
        
        // populate the parameters for this work order
        this.workOrderParameters = new HashMap<String, Object>(); 
        // The process variables are copied shallowly into a new map, so adding or removing process
        // variables later does not change this display. Null variables leave an empty map.
        if (process.getContextInstance().getVariables() != null)
        {
            this.workOrderParameters.putAll(process.getContextInstance().getVariables());
        }

        // populate the id's for this work order
        this.workOrderId = Long.toString(process.getId());
        this.tokenId = Long.toString(token.getId());
        
        // populate the workflow task this work order is in
        this.task = token.getCurrentNode().getName();

        // populate the status for this work order
        this.processStatus = token.getStatus().toString();
        this.processAdminStatus = token.getRequestedStatus().toString();
        
    }

    /**
     * get the progressStatus.
     * @return the progressStatus.
     */
    public String getProgressStatus()
    {
        // Only null is replaced by "0". An empty or blank value is returned as it is, unlike
        // getProgressStatusValue.
        if (progressStatus == null)
        {
            return "0";
        }
        else
        {
            return progressStatus;
        }
        
    }

    /**
     * Set the progressStatus
     * @param progressStatus the progressStatus to set
     */
    public void setProgressStatus(String progressStatus)
    {
        this.progressStatus = progressStatus;
    }

    /**
     * get the resourceId.
     * @return the resourceId.
     */
    public String getResourceId()
    {
        return resourceId;
    }

    /**
     * Set the resourceId
     * @param resourceId the resourceId to set 
     */
    public void setResourceId(String resourceId)
    {
        this.resourceId = resourceId;
    }

    /**
     * get the resourceName.
     * @return the resourceName.
     */
    public String getResourceName()
    {
        return resourceName;
    }

    /**
     * Set the resourceName
     * @param resourceName the resourceName to set 
     */
    public void setResourceName(String resourceName)
    {
        this.resourceName = resourceName;
    }

    /**
     * get the tokenId.
     * @return the tokenId.
     */
    public String getTokenId()
    {
        return tokenId;
    }

    /**
     * Set the tokenId
     * @param tokenId the tokenId to set 
     */
    public void setTokenId(String tokenId)
    {
        this.tokenId = tokenId;
    }

    /**
     * get the workOrderId.
     * @return the workOrderId.
     */
    public String getWorkOrderId()
    {
        return workOrderId;
    }

    /**
     * Set the workOrderId
     * @param workOrderId the workOrderId to set 
     */
    public void setWorkOrderId(String workOrderId)
    {
        this.workOrderId = workOrderId;
    }

    /**
     * get the workOrderParameters.
     * @return the workOrderParameters.
     */
    public Map<String, Object> getWorkOrderParameters()
    {
        return workOrderParameters;
    }

    /**
     * get the requestedStatus.
     * @return the requestedStatus.
     */
    public String getProcessAdminStatus()
    {
        return processAdminStatus;
    }

    /**
     * Set the requestedStatus
     * @param processAdminStatus the requestedStatus to set 
     */
    public void setProcessAdminStatus(String processAdminStatus)
    {
        this.processAdminStatus = processAdminStatus;
    }

    /**
     * get the status.
     * @return the status.
     */
    public String getProcessStatus()
    {
        return this.processStatus;
    }

    /**
     * Set the status
     * @param processStatus the status to set 
     */
    public void setProcessStatus(String processStatus)
    {
        this.processStatus = processStatus;
    }

    /**
     * get the MessageResource key for the Process Administration status that was retrieved from CustomToken.
     * @return String
     */
    public String getprocessAdminStatusKey()
    {
        // For example, a requested status "X" gives the key "status.X". A null status appends as
        // the text "null".
        return new StringBuilder(PROCESS_STATUS_PREFIX).append(this.processAdminStatus).toString();    
    }
    
    /**
     * get the MessageResource key for the Process status that was retrieved from CustomToken.
     * @return String
     */
    public String getprocessStatusKey()
    {
        return new StringBuilder(PROCESS_STATUS_PREFIX).append(this.processStatus).toString();
    }
    
    /**
     * Set the Map of parameters for this work order.
     * @param workOrderParameters the Map of parameters for this work order
     */
    public void setWorkOrderParameters(Map<String, Object> workOrderParameters)
    {
        // The map is stored by reference, not copied.
        this.workOrderParameters = workOrderParameters;
    }

    /**
     * Returns the task name that the resource is in
     * @return The String
     */
    public String getTask()
    {
        return this.task;
    }


    /**    
     * Returns the progress status as an int.
     * 
     * @return the progress status, if any, as an int (if the progress status didn't exist on this instance, or was not a valid integer value, this will return 0, and a warning will be logged)
     */
    public int getProgressStatusValue()
    {
        // initialize the return value to 0
        int progressPercent = 0;
        
        // if the progressStatus exists on this instance, update the return value
        if (this.progressStatus != null && this.progressStatus.trim().length() > 0)
        {
            try
            {
                // Surrounding spaces are trimmed, so "75" and " 75" give 75 while "75%" gives 0 and
                // logs a warning. Null or blank input gives 0 with no warning.
                progressPercent = Integer.parseInt(this.progressStatus.trim());
            }
            catch (NumberFormatException nfe)
            {
                String msg = "The Progress Percentage is not a valid integer value, setting value to 0.";
                ResourceUsageDisplay.logger.warn(msg, nfe);

                // leave progressPercent at 0
            }
        }
        
        // return the progress percent
        return progressPercent;
    }
    
    /**    
     * Returns a work order parameter value as a String.
     * 
     * @param    key the key indentifying the parameter object to be returned as a String
     * @return   the parameter value as a String, or an empty String if the parameter is missing or null.
     */
    public String getParameterValue(String key)
    {
        // initialize the return value
        String value = ResourceUsageDisplay.MISSING_PARAMETER_VALUE;

        // if there are parameters ...
        if (this.workOrderParameters != null)
        {
            // get the parameter value as an object
            Object paramValue = this.workOrderParameters.get(key);
            
            // handle the special case where the key maps to a null value ...
            if (workOrderParameters.containsKey(key) && paramValue == null)
            {
                // Both constants are "", so a key mapped to null and a missing key give the same
                // result. Keep them separate if the two cases ever need to differ.
                value = ResourceUsageDisplay.NULL_PARAMETER_VALUE;
            }
            // handle every other case
            else if (paramValue != null)
            {
                value = paramValue.toString();
            }
        }

        // return the parameter value
        return value;
    }
    
}
