package com.sysavio.workflow.resourcemanager.mgmt.heartbeat;

import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.routing.IRoutingService;
import com.sysavio.workflow.comm.routing.RoutingServiceFactory;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.util.DeviceTypeUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MessageSendingHBS extends AbstractHeartBeatStrategy {

	/**
	 * Named after the inner command class, so logging from run() uses that category.
	 */
	private static final Logger hbLogger = Logger.getLogger(MessageSendCommand.class);
	
	public static final String MESSAGE_UID_KEY = "_messageUID";
	public static final String PAYLOAD_PROPERTIES_KEY = "_payloadProperties";
	public static final String ERROR_MESSAGE_KEY = "_errorMessageProperty";
	public static final String HEARTBEAT_FAILURE_THRESHOLD = "_failureThreshold";
	
	
	@Override
	protected Runnable getHeartBeatCommand() {
		
		//create runnable
		Runnable command = new MessageSendCommand();
		
		return command;
	}
	
	/**
	 * The control message is named by the _messageUID setting. If that is unset, null is passed.
	 */
	protected WorkflowMessage constructHeartBeatMessage() {
		
		String messageUID = (String)getConfiguration().get(MESSAGE_UID_KEY);
		
		WorkflowMessage message = WorkflowMessageFactory.createControlMessage(messageUID);
		
		constructMessagePayload(message);
		
		return message;
	}
	
	/**
	 * Will add property/values to the Payload. Will look for a comma separated list of property names who's
	 * values should be added to the Payload. The list will be looked up by the PAYLOAD_PROPERTIES_KEY 
	 * and should be a comma separated list of property names.
	 * 
	 * example:
	 *     <add key="_payloadProperties" value="DryRun,ReturnStandby,ProcessMode" />
	 * 
	 * @param message
	 */
	protected void constructMessagePayload(WorkflowMessage message) {
		if (message == null) return;
		
		String payloadProperties = (String)getConfiguration().get(PAYLOAD_PROPERTIES_KEY);
		WorkflowPayload payload = message.getPayload();
				
		if (payloadProperties != null) {
			// Example: "DryRun, ,ProcessMode" yields DryRun and ProcessMode. Blank entries are
			// skipped after trimming.
			String[] properties = payloadProperties.split(",");
			for (String property : properties) {
				property = property.trim();
				if (property.length() > 0) {
					// Each value comes from the same configuration. A name with no setting is put
					// with a null value.
					String value = (String)getConfiguration().get(property);
					payload.putValue(property, value); 
				}
			}
		}
	}
	
	/**
	 * Looks up the payload property key of the error message in the heartbeat response,
	 * configured under ERROR_MESSAGE_KEY. 
	 * 
	 * @return String - payload property key of the error message.
	 */
	protected String getErrorMessageKey() {
		String key = null;
		key = (String)getConfiguration().get(ERROR_MESSAGE_KEY);
		return key;
	}
	
	/**
	 * Attempts to return the HeartBeat Error Message that was placed within the response payload.
	 * 
	 * @param response
	 * @return error message, empty if no error message key is configured or the response has no payload. 
	 */
	protected String getErrorMessageInResponse(WorkflowMessage response) {
		String message = "";
		
		String key = getErrorMessageKey();
		// Without a configured key, the response is not inspected at all.
		if (key == null) return message;
		if (response == null || response.getPayload() == null) return message;
		
		WorkflowPayload payload = response.getPayload();
		message = payload.getValue(key);
		
		return message;
	}
	
	/**
	 * Attempts to determine if the response message qualies as a success. If the response is considered
	 * a success, {@link true} will be returned, otherwise {@link false} will be returned. 
	 * @param response
	 * @return true if successful, otherwise false.
	 */
	protected boolean isHeartBeatSuccess(WorkflowMessage response) {
		// Only an ack counts as success. A null response or any other type is a failure.
		return response != null && WorkflowMessage.MessageType.ack.equals(response.getType());
	}
	
	protected int getHeartBeatFailureThreshold() {
		// Missing, unparsable or below 1 all give 1, so a single failure fires the event. Example:
		// "3" needs three failures in a row.
		int threshold = 1; //1 is the default.
		
		String value = (String)getConfiguration().get(HEARTBEAT_FAILURE_THRESHOLD);
		
		try {
			if (value != null) {
				threshold = Integer.parseInt(value);
				if (threshold < 1) threshold = 1;
			}
		}
		catch (NumberFormatException nfe) {
			threshold = 1; //default value.
		}
		
		return threshold;
	}
	
	/**
	 * A new instance is made on each start, so the failure count spans runs of one schedule and
	 * begins at zero after a restart.
	 */
	class MessageSendCommand implements Runnable {

		/**
		 * Touched only by the one scheduler thread of this monitor.
		 */
		private int consecutiveHeartBeatFailure = 0;
		
		public void run(){
			
			Resource hbResource = getResource();
			
			String name = "Resource[id=" + hbResource.getId() + "]: " + hbResource.getName();
			
			try {
				WorkflowMessage response = null;
				String errorMessage = null;
				Throwable error = null;
				boolean isFailed = false;
				
				try {
					ResourceType resourceType = hbResource.getResourceType();

					//determine targetDestination
					String connectionType = resourceType.getHeartbeatConnectionType().getDisplayName();
					String connectionString = hbResource.getHeartbeatConnectionString();

					// The destination is built from the resource's current values on every run.
					IDestination destination = (IDestination)DeviceTypeUtil.createDevice(connectionType, connectionString);
					List<IDestination> targetDestinations = new ArrayList<IDestination>();
					targetDestinations.add(destination);

					hbLogger.debug("Sending HeartBeat Message for " + name);

					//create heartbeat message
					WorkflowMessage heartbeatMessage = constructHeartBeatMessage();

					RoutingServiceFactory factory = RoutingServiceFactory.newInstance();
					IRoutingService service = factory.createRoutingService();

					response = service.send(heartbeatMessage, targetDestinations);
				}
				catch (Exception ex){
					isFailed = true;
					// The count is not bumped yet. This is the value it will have after the
					// increment below.
					int failureCount = consecutiveHeartBeatFailure + 1;
					errorMessage = "HeartBeat Error for " + name + " when attempting to send message to the Adaptor (Consecutive Error Count=" + failureCount + ").";
					error = ex;
				}

				//If an exception occurred when attempting to send the message, it is fair to say 
				//that, even if there was a success previously... that a heartbeat failure has now occurred?
				if (isFailed) {
					consecutiveHeartBeatFailure += 1;
				}
				else if (isHeartBeatSuccess(response)){ 
					// on heartbeat success, clear fail count, fire success event
					consecutiveHeartBeatFailure = 0;
					// Success events carry no message and no error.
					fireHeartBeatSuccessEvent(createEvent(null, null));
				}
				else {
					consecutiveHeartBeatFailure += 1;
					String msg = getErrorMessageInResponse(response);
					errorMessage = "HeartBeat Error for " + name + ": " + msg;
				}

				// The threshold is reread on every run. Once it is reached, each further failure
				// fires again. Example: with threshold 3, runs 1 and 2 only warn, and run 3 onward
				// fires.
				if(consecutiveHeartBeatFailure >= getHeartBeatFailureThreshold()){
					fireHeartBeatFailureEvent(createEvent(errorMessage,error));
				}
				else if (consecutiveHeartBeatFailure > 0){
					if(error != null) {
						hbLogger.warn(errorMessage, error);
					} 
					else {
						hbLogger.warn(errorMessage);
					}
				}
			}
			catch (Exception ex){

				//shouldn't ever happen
				hbLogger.error("Failure in the HeartBeat Monitoring Thread for " + name + ", this should never happen.",ex);

			}
		}
		
		private ResourceHeartBeatEvent createEvent(String message, Throwable error){
			
			ResourceHeartBeatEvent event = null;
			Object source = MessageSendingHBS.this;
			Resource hbResource = getResource();
			
			event = new ResourceHeartBeatEvent(source,hbResource,message, error);
			
			return event;
		}
	}

}
