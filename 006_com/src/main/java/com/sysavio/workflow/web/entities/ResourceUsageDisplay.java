package com.sysavio.workflow.web.entities;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * A class used for the display of information about resource usage.
 */
public class ResourceUsageDisplay implements Serializable
{
    /**
     * The unique ID used for serialization.
     */
    private static final long serialVersionUID = -414119907344679794L;

    /**
     * The name of the resource the token is using.
     */
    private String resourceName;
    
	/**
     * The id of the resource the token is using.
     */
    private String resourceId;
    
	/**
     * The id of the work order.
     */
    private String workOrderId;
    
    /**
     * The ID of the token that is using the resource.
     */
    private String tokenId;
    
    /**
     * The process status of the work order.
     */
    private String processStatus;
    
    /**
     * The administrative status of the workorder.
     */
    private String processAdminStatus;
    
    /**
     * The status percentage of the work order.
     */
    private String progressStatus;
    
    /**
     * The current task that the token is in.
     */
    private String task;
    
    /**
     * The parameters from the workorder.
     */
    private Map<String,Object> workOrderParameters;
    
    /** the logger for this type of object. */
    private static final Logger logger = Logger.getLogger(ResourceUsageDisplay.class);
    
    /** the String value to display when a parameter is null. */
    private static final String NULL_PARAMETER_VALUE = "";
    
    /** the String value to display if a parameter is missing. */
    private static final String MISSING_PARAMETER_VALUE = "";
    
    /**
     * Default constructor.
     */
    public ResourceUsageDisplay()
    {
    }

    /**
     * Constructor
     * @param resource The resource being used by the token.
     * @param token The token using the resource.
     */
    public ResourceUsageDisplay(Resource resource, CustomToken token)
    {
        // The resource, the token, its process instance, current node, status and requested status
        // must all be non-null, because each is dereferenced without a check.
        this.resourceName = resource.getName();
        this.resourceId =   Long.toString(resource.getId());
        ProcessInstance process = token.getProcessInstance();
        // A new HashMap is filled from the process variables, so variables added or removed on the
        // process later do not change this display. The values themselves are the same objects.
        // Null variables leave the map empty rather than null.
        workOrderParameters = new HashMap<String,Object>();
        if(process.getContextInstance().getVariables()!=null)
        	workOrderParameters.putAll(process.getContextInstance().getVariables());
        this.workOrderId = Long.toString(process.getId());
        this.tokenId = Long.toString(token.getId());
        this.task = token.getCurrentNode().getName();
        this.processStatus = token.getStatus().toString();
        this.processAdminStatus = token.getRequestedStatus().toString();
    }

    /**
     * Get the progress status of the work order.
     * @return the progressStatus.
     */
    public String getProgressStatus()
    {
    	if(progressStatus == null)
    	{
    		// Unset progress reads as "0", so the comparator sorts such rows numerically with 0%
    		// instead of after every value.
    		return "0";
    	}
        return progressStatus;
    }

    /**
     * Set the progress status.
     * @param progressStatus the progressStatus to set.
     */
    public void setProgressStatus(String progressStatus)
    {
        this.progressStatus = progressStatus;
    }


    /**
     * Get the resource id.
     * @return the resourceId.
     */
    public String getResourceId()
    {
        return resourceId;
    }

    /**
     * Set the resource id.
     * @param resourceId the resourceId to set.
     */
    public void setResourceId(String resourceId)
    {
        this.resourceId = resourceId;
    }

    /**
     * Get the name of the resource that is in use.
     * @return the resourceName.
     */
    public String getResourceName()
    {
        return resourceName;
    }

    /**
     * Set the name of the resource that is in use.
     * @param resourceName the resourceName to set.
     */
    public void setResourceName(String resourceName)
    {
        this.resourceName = resourceName;
    }

    /**
     * Get the ID of the token that is using the resource.
     * @return the tokenId.
     */
    public String getTokenId()
    {
        return tokenId;
    }

    /**
     * Set the ID of the token that is using the resource.
     * @param tokenId the tokenId to set.
     */
    public void setTokenId(String tokenId)
    {
        this.tokenId = tokenId;
    }

    /**
     * Get the id of the work order.
     * @return the workOrderId.
     */
    public String getWorkOrderId()
    {
        return workOrderId;
    }

    /**
     * Set the id of the work order.
     * @param workOrderId the workOrderId to set.
     */
    public void setWorkOrderId(String workOrderId)
    {
        this.workOrderId = workOrderId;
    }

    /**
     * Get the parameters from the work order.
     * @return the workOrderParameters.
     */
    public Map<String, Object> getWorkOrderParameters()
    {
        // This returns the live map, not a copy, so changes made by callers alter this display and
        // the comparator's parameter sort. It is null when built with the default constructor and
        // never set.
        return workOrderParameters;
    }

    /**
     * Get the administrative status of the work order.
     * @return the processAdminStatus.
     */
    public String getProcessAdminStatus()
    {
        return processAdminStatus;
    }

    /**
     * Set the administrative status of the work order.
     * @param processAdminStatus the processAdminStatus to set.
     */
    public void setProcessAdminStatus(String processAdminStatus)
    {
        this.processAdminStatus = processAdminStatus;
    }

    /**
     * Get the process status of the work order.
     * @return the processStatus.
     */
    public String getProcessStatus()
    {
        return processStatus;
    }

    /**
     * Set the process status of the work order.
     * @param processStatus the processStatus to set.
     */
    public void setProcessStatus(String processStatus)
    {
        this.processStatus = processStatus;
    }    
    
    /**
     * Set the parameters from the work order.
     * @param workOrderParameters the workOrderParameters to set.
     */
    public void setWorkOrderParameters(Map<String,Object> workOrderParameters)
    {
        this.workOrderParameters = workOrderParameters;
    }
    
    /**
     * Get the task the token is currently at.
     * @return the task.
     */
    public String getTask()
    {
        return task;
    }
    
    /**
     * Returns the percent complete value as an integer value.
     * @return the integer value of percentage complete
     */
    public int getProgressStatusValue()
    {
    	int progressPercent = 0;
    	// Null or blank values skip parsing and give 0 without a warning. Other non-integer text
    	// such as "50%" logs a warning and also gives 0.
    	if(progressStatus != null && progressStatus.trim().length() > 0)
    	{
    		try
    		{
    			progressPercent = Integer.parseInt(progressStatus.trim());
    		}
    		catch(NumberFormatException nfe)
    		{
    			String msg = "The Progress Percentage is not a valid integer value, setting value to 0.";
    			logger.warn(msg, nfe);
    		}
    	}
    	return progressPercent;
    }

	/**
	 * Returns the display value of a work order parameter.
	 * @param key the name of the parameter.
	 * @return the parameter value as a String, or an empty String if it is null or missing.
	 */
	public String getParameterValue(String key)
	{
		String value = "";
		// A null map (default constructor, or set to null) returns the initial value for every
		// key.
		if(workOrderParameters != null)
		{
			Object paramValue = workOrderParameters.get(key);
			// A key present with a null value yields NULL_PARAMETER_VALUE, while an absent key
			// keeps the initial value.
			if(workOrderParameters.containsKey(key) && paramValue == null)
			{
				value = NULL_PARAMETER_VALUE;
			}
			else if(paramValue != null)
			{
				// Non-null values are shown through toString(), e.g. an Integer 42 becomes "42".
				value = paramValue.toString();
			}
		}
		return value;
	}
}
