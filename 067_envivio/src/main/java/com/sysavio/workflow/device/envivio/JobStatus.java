/*
 * Holds one job status snapshot read from the device: a status string, a completion percentage and
 * an error message. Predicates group the status strings into running, success, error and canceled.
 * The constructor maps the REST "done" status to the SOAP "success" value, so callers see a single
 * success value. The adaptor reads these predicates to choose between polling, ack and nack.
 */
package com.sysavio.workflow.device.envivio;

import java.util.Arrays;
import java.util.List;

public class JobStatus {
    public static final String CANCELING_STATUS = "canceling";
    
    public static final List<String> CANCELED_STATUS_LIST = Arrays.asList("canceled", "cancelled");
    
    public static final String RUNNING_STATUS = "running";
    
    // defined in envivio soap API
	public final static String SOAP_SUCCESS = "success";
	
	// defined in envivio rest API
    public final static String REST_SUCCESS = "done";	
    
    //envivio treats both "success" and "done" as success
    public final static List<String> SUCCESS_STATUS_LIST = Arrays.asList(SOAP_SUCCESS, REST_SUCCESS);
	
    public static final String ERROR_STATUS = "error";
    
    /**
     * Matched by list contains, so case-sensitive: "Running" is not treated as running.
     */
    public static final List<String> RUNNING_STATUS_LIST = Arrays.asList("created", "initializing", "evaluating", "evaluated", 
    	                                                    "dispatching", "dispatched", "queued", "running", "delayed", "retrying", "encoding");
	private String status = "";
	private Integer percentage = 0;
	private String errorMessage = "";

	public JobStatus(String status, Integer percentage, String errorMessage) {
		// Case-insensitive: "DONE" is stored as "success"; any other status, null included, is
		// stored unchanged.
		if(REST_SUCCESS.equalsIgnoreCase(status)) {
			this.status = SOAP_SUCCESS;
		} else {
			this.status = status;
		}
		this.percentage = percentage;
		this.errorMessage = errorMessage;
	}

	   public boolean checkBadState() {
		      boolean badState = false;
		      
		      // "error" matches in any case, the canceled spellings only in exact lowercase;
		      // "canceling" is not a bad state.
		      if(ERROR_STATUS.equalsIgnoreCase(status)  || CANCELED_STATUS_LIST.contains(status)) { 
		    	 badState = true;
		      }
		      return badState;
		}	
	
	
	/**
	 * Skips the done-to-success mapping, so setStatus("done") keeps "done"; isSuccess still holds
	 * because the success list includes it.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	public void setPercentage(Integer percentage) {
		this.percentage = percentage;
	}

	public String getStatus() {
		return status;
	}

	public Integer getPercentage() {
		return percentage;
	}

	public boolean isRunning() {
		return RUNNING_STATUS_LIST.contains(status);
	}

	public boolean isSuccess() {
		return SUCCESS_STATUS_LIST.contains(status);
	}

	/**
	 * Unlike checkBadState, this also counts "canceling", in any case, as canceled.
	 */
	public boolean isCanceled() {
		return CANCELING_STATUS.equalsIgnoreCase(status)|| CANCELED_STATUS_LIST.contains(status);
	}

	public boolean isError() {
		return ERROR_STATUS.equalsIgnoreCase(status);
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return String.format("(status:%s, percentage:%s, error-message:%s)",
				status, percentage, errorMessage);
	}
}
