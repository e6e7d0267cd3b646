package com.sysavio.workflow.resourcemanager.mgmt.initialization;

import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.routing.IRoutingService;
import com.sysavio.workflow.comm.routing.RoutingServiceFactory;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.util.DeviceTypeUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Sends a control message to the resource's device on each attempt. Consecutive error responses or
 * send failures are counted against a configurable threshold.
 */
public abstract class MessageSendingIS extends AbstractInitializationStrategy {

	private static final Logger LOGGER = Logger.getLogger(MessageSendingIS.class);
	
	/** Key used to get the `messageUID` value from configuration */
	public static final String MESSAGE_UID_KEY = "_messageUID";
	/** Key used to extract payload properties from the configuration */	
	public static final String PAYLOAD_PROPERTIES_KEY = "_payloadProperties";
	/** Key used to extract the error message property from the configuration */		
	public static final String ERROR_MESSAGE_KEY = "_errorMessageProperty";
	/** Key used to extract the delay between initialization attempts from the configuration */		
	public static final String RETRY_DELAY_KEY = "_retryDelay";
	/** Key used to extract the failure threshold value from the configuration */		
	public static final String FAILURE_THRESHOLD_KEY = "_failureThreshold";
	
	
	/**
	 * Generates a message that will be sent to the device of the resources to have it run its initialization process
	 * this method relies on the {@link #constructMessagePayload} to populate the payload of the message
	 * <br><br>When subclassing throwing an error will trigger an {@link #fireInitializationFailureEvent}
	 * @return
	 */
	protected WorkflowMessage constructInitializationMessage(){
		// A non-String value here throws ClassCastException. When called from the command, that is
		// caught and counted as a consecutive failure.
		String messageUID = getConfiguration().get(MESSAGE_UID_KEY);
		WorkflowMessage message = WorkflowMessageFactory.createControlMessage(messageUID);
		constructMessagePayload(message);
		
		return message;
	}
	
	/**
	 * Generates a payload for the initialization message using the resource configuration key of {@link #PAYLOAD_PROPERTIES_KEY}
	 * any properties the adaptor wishes to set on the payload must be provided comma delimitted under the {@link #PAYLOAD_PROPERTIES_KEY} with the
	 * property names and values being provided using the provided property name.
	 * @param message the message to populate, nothing is done if null
	 */
	protected void constructMessagePayload(WorkflowMessage message){
		if(message == null)
			return;
		// For example, "_payloadProperties" set to "host, port" copies the configuration values of
		// "host" and "port" into the payload. Blank entries such as in "a,,b" are skipped.
		String payloadProperties = getConfiguration().get(PAYLOAD_PROPERTIES_KEY);
		WorkflowPayload payload = message.getPayload();
		if(payloadProperties != null){
			//copy the payload properties into the message
			String[] properties = payloadProperties.split(",");
			for(String property: properties){
				property = property.trim();
				if(property.length() > 0){
					//extract the value for the property value from the configuration
					String value = getConfiguration().get(property);
					// A listed property with no configuration value is still put, with a null
					// value.
					payload.putValue(property, value);
				}
			}
		}
	}
	
	/**
	 * Returns whether or not the initialization has finished based on the provided response, will not be called if
	 * {@link #isInitializationError} returns true for the response. Messages are sent using the {@link RoutingServiceFactory}
	 * <br><br>Returning false will keep the initializing going. Returning true will result in an
	 * {@link #fireInitializationSuccessEvent}
	 * @param response the message the resource responded with
	 * @return
	 */
	protected abstract boolean isInitializationComplete(WorkflowMessage response);
	
	/**
	 * Returns true if the initialization attempt resulted in an error. An initialization error will be a abnormal error that isn't
	 * part of normal operation
	 * <ul>
	 * <li>Message failed to be sent because of comm issues</li>
	 * <li>A success/failure message was recieved but some of its payload values had no value</li>
	 * <li>Scheduled recovery attempts for a stream will be an expected response while a 500 error wouldn't be</li>
	 * </ul>
	 * <br><br><b>A response of null or one that is not an ack is treated as an error</b>
	 * <br><br> Returning true counts as a consecutive initialization failure
	 * @param response response message from the resource
	 * @return true if the message is an initialization error, false if it is a regular message
	 */
	protected boolean isInitializationError(WorkflowMessage response){
		 // Only an ack counts as a regular response; any other type or null is an error.
		 return response == null || !WorkflowMessage.MessageType.ack.equals(response.getType());
	}
	
	
	/**
	 * Retrieve the value of {@link #ERROR_MESSAGE_KEY} from the configuration which should match one of the properties in the payload of any
	 * response message
	 * @return
	 */
	protected String getErrorMessageKey(){
		String key = null;
		key = getConfiguration().get(ERROR_MESSAGE_KEY);
		
		return key;
	}
	
	/**
	 * Generate an error message. This method will use the value of {@link #ERROR_MESSAGE_KEY} to retrieve the property
	 * value from the provided response message, this method will use empty string if there is no key or no payload
	 * @param response response message from the resource
	 * @return
	 */
	protected String getErrorMessageInResponse(WorkflowMessage response){
		String message = "";
		String key = getErrorMessageKey(); 
		// An empty string is returned only when no key is configured or the response or payload is
		// null. Otherwise the payload's value is returned as is.
		if(key == null)
			return message;
		if(response != null && response.getPayload() != null){
			WorkflowPayload payload = response.getPayload();
			message = payload.getValue(key);
		}
		
		return message;
	}
	
	/**
	 * Returns the value to use once the amount of consecutive initialization errors has reached this threshold. An internal
	 * counter will be incremented every time the sending of the initialization message or the initialization response process
	 * results in an initialization error, if this value reaches this threshold the {@link #fireInitializationFailureEvent} will be executed.
	 * <ul>
	 * <li> if no value is found in configuration under {@link #FAILURE_THRESHOLD_KEY} then 1 will be returned
	 * <li> if the value result of {@link #FAILURE_THRESHOLD_KEY} is not an integer, or less than 1 then 1 will be returned
	 * </ul>
	 * @return
	 */
	protected int getInitializationFailureThreshold(){
		// For example, "3" gives 3, while "0", "-2", "abc" or no value all give 1.
		int threshold = 1;
		String value  = getConfiguration().get(FAILURE_THRESHOLD_KEY); 
		try{
			if(value != null){
				threshold = Integer.parseInt(value);
				if(threshold < 1)
					threshold = 1;
			}
		}catch(NumberFormatException nfe){
			threshold = 1;
		}
		return threshold;
	}
	
	
	@Override
	protected Runnable getInitializationCommand() {
		return new MessageSendingIS.MessageSendCommand();
	}
	
	/**
	 * Reads the retry delay in seconds from the configuration under {@link #RETRY_DELAY_KEY},
	 * 30 is used when no value is set or the value can't be parsed
	 */
	@Override
	protected long getInitializationRetryDelay() {
		// This value is not clamped. "0" or "-5" is passed through, and the base class turns it
		// into 1 second.
		long delay = 30;
		try{
			String value = getConfiguration().get(RETRY_DELAY_KEY);
			if(value != null){
				delay = Long.parseLong(value);
			}
		}catch(Exception ex){
			delay = 30;
		}
		return delay;
	}
	

	/**
	 * One instance is created per start, so the consecutive failure count begins at 0 on every
	 * restart.
	 */
	class MessageSendCommand implements Runnable {
		/**
		 * store the amount of failures that occurred consecutively
		 */
		private int consecutiveFailures = 0;
		
        @Override
        public void run(){
    		
        	//repeatedly attempt to start sending messages, but keep track of number of failures
        	
	    	Resource resource = getResource();
        	String name = "Resource[id=" + resource.getId() + "]: " + resource.getName();
	        try {
	        	WorkflowMessage response = null;
	        	String errorMessage = null;
	        	Throwable error = null;
	        	boolean isFailed = false;
	            try {
	            	IDestination destination = (IDestination) DeviceTypeUtil.createDevice(resource);
	            	List<IDestination> targetDestinations = new ArrayList<IDestination>();
	            	targetDestinations.add(destination);
	            	LOGGER.debug("Sending Initialization Message for "+ name);
	            	//construct the initialization message that will be sent to the resource
	        		WorkflowMessage message = constructInitializationMessage();
	        		RoutingServiceFactory factory = RoutingServiceFactory.newInstance();
	        		IRoutingService service  = factory.createRoutingService();
	        		//retrieve the response from the resource
	        		response = service.send(message,targetDestinations);
	        		
				}catch (Exception ex) {
			        	isFailed = true;
			        	// This is the count after the increment below, so the message shows the
			        	// current streak.
			        	int failureCount = consecutiveFailures+1;
			            errorMessage = "Initialization Error for " + name + " when attempting to send message to the Adaptor (Consecutive Error Count="+ failureCount +").";
						error = ex;
				}
				if(isFailed){
					//increment the consecutive error count
					consecutiveFailures++;
				}else{
					if(isInitializationError(response)){
						//increment the consecutive error count
						consecutiveFailures++;
						// Response errors carry no throwable, so they are logged without a stack
						// trace.
						String msg = getErrorMessageInResponse(response);
						errorMessage = "Initialization Error for "+ name +": " + msg ;
					}else{
						//reset the consecutive error count
						consecutiveFailures = 0;
						// Completion is reported on every run where this returns true, until
						// something stops the initialization.
						if(isInitializationComplete(response)){
							ResourceInitializationEvent event = createEvent(null, null);
							fireInitializationSuccessEvent(event);
						}
					}
				}
                // The threshold is re-read each run, so configuration changes apply to the next
                // attempt. With a threshold of 3, runs 1 and 2 only warn, run 3 fires the failure
                // event, and each further failing run fires it again.
                if(consecutiveFailures >= getInitializationFailureThreshold()){
                	ResourceInitializationEvent event = createEvent(errorMessage, error);
                	fireInitializationFailureEvent(event); 
                }else if(consecutiveFailures > 0){
                	if(error != null)
                		LOGGER.warn(errorMessage,error);
                	else
                		LOGGER.warn(errorMessage);
                }       
	        }
	        catch (Exception ex) {
	            LOGGER.error("Failure in the Initialization Thread for " + name + ", this should never happen.", ex);
	        }
        }
    	
    	/**
    	 * Helper method to generate the appropriate {@link ResourceInitializationEvent} object
    	 * @param message
    	 * @param error
    	 * @return
    	 */
    	private ResourceInitializationEvent createEvent(String message, Throwable error) {
    		ResourceInitializationEvent event = null;
    		Object source = MessageSendingIS.this;
    		Resource resource = getResource();
    		event = new ResourceInitializationEvent(source, resource, message, error);
    		
    		return event;
    	}
    	

	}
}
