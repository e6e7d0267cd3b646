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

/**
 * Sends a WorkflowMessage to a Resource via a heartbeat.
 *
 */
public class MessageSendingHBS extends AbstractHeartBeatStrategy {

    private static final Logger hbLogger = Logger.getLogger(MessageSendCommand.class);

    public static final String MESSAGE_UID_KEY = "_messageUID";
    public static final String PAYLOAD_PROPERTIES_KEY = "_payloadProperties";
    public static final String ERROR_MESSAGE_KEY = "_errorMessageProperty";
    public static final String HEARTBEAT_FAILURE_THRESHOLD = "_failureThreshold";
    
    /**
     * Gets the command that will send the message
     * @see com.sysavio.workflow.resourcemanager.mgmt.heartbeat.AbstractHeartBeatStrategy#getHeartBeatCommand()
     */
    @Override
    protected Runnable getHeartBeatCommand() {
        return new MessageSendCommand();
    }

    
    /**
     * Constructs the heartbeat message that will be sent
     */
    protected WorkflowMessage constructHeartBeatMessage() {
        // The configured value under MESSAGE_UID_KEY identifies the control message to send.
        String messageUID = (String) this.getConfiguration().get(MESSAGE_UID_KEY);
        WorkflowMessage message = WorkflowMessageFactory.createControlMessage(messageUID);
        constructMessagePayload(message);
        return message;
    }


    /**
     * Constructs the payload for the heartbeat message.  For now
     * this is simply putting in properties that are specified in
     * the configuration.
     * 
     * @param message Message object to populate with payload
     */
    protected void constructMessagePayload(WorkflowMessage message) {
        if(message == null) return;
        
        // PAYLOAD_PROPERTIES_KEY holds a comma-separated list of other configuration keys, and
        // each key is copied into the payload with its configured value. Example: "host, port"
        // adds the host and port entries. Blank names are skipped, and a key with no configured
        // value is put with null.
        String payloadProperties = (String) this.getConfiguration().get(PAYLOAD_PROPERTIES_KEY);
        WorkflowPayload payload = message.getPayload();
        if(payloadProperties != null) {
            String[] properties = payloadProperties.split(",");
            for(String property : properties) {
                property = property.trim();
                if(property.length() > 0) {
                    String value = (String) this.getConfiguration().get(property);
                    payload.putValue(property, value);
                }
            }
        }
    }


    /**
     * Gets the key in the response WorkflowMessage that can contain
     * an error message
     * 
     * @return String key of error message in response
     */
    protected String getErrorMessageKey() {
        String key = null;
        key = (String) this.getConfiguration().get(ERROR_MESSAGE_KEY);
        return key;
    }


    /**
     * Gets the value indicating the error message in the HeartBeat
     * response
     *
     * @param response WorkflowMessage containing response to heartbeat
     * @return String containing any errors in the response
     */
    protected String getErrorMessageInResponse(WorkflowMessage response) {
        String message = "";
        
        String key = getErrorMessageKey();
        // With no error key configured, the response is not inspected and the message stays empty.
        if(key == null) return message;
        
        if(response != null && response.getPayload() != null) {
            WorkflowPayload payload = response.getPayload();
            message = payload.getValue(key);
        }
        
        return message;
    }
     
    /**
     * Checks if the heartbeat was a success or not based on the response to the heartbeat
     *
     * @param response WorkflowMessage containing response to heartbeat
     * @return boolean which is true if response indicates heartbeat was success
     */
    protected boolean isHeartBeatSuccess(WorkflowMessage response) {
        // Only an ack response counts as success. A null response or any other type is a failure.
        return response != null && WorkflowMessage.MessageType.ack.equals(response.getType());
    }


    /**
     * Number of consecutive failures before a failure event is fired; at least 1.
     */
    protected int getHeartBeatFailureThreshold() {
        // A missing value, a non-numeric value or a value below 1 all fall back to 1. Example: "0"
        // gives 1, "abc" gives 1 and "3" gives 3.
        int threshold = 1;

        String value = (String) this.getConfiguration().get(HEARTBEAT_FAILURE_THRESHOLD);
        try {
            if(value != null) {
                threshold = Integer.parseInt(value);
                if(threshold < 1) threshold = 1;
            }
        }
        catch(NumberFormatException nfe) {
            threshold = 1;
        }


        return threshold;
    }

    /**
     * Inner class that performs the heartbeat command
     */
    class MessageSendCommand implements Runnable {

        /**
         * The failure streak lives in this command instance, so it accumulates across beats only
         * while the same instance is run repeatedly.
         */
        private int consecutiveHeartBeatFailure = 0;

        /**
         * Sends the heart beat message
         * @see java.lang.Runnable#run()
         */
        public void run() {
            Resource hbResource = getResource();

            String name = "Resource[id=" + hbResource.getId() + "]: " + hbResource.getName();
        	
        	try {
	            WorkflowMessage response = null;
	            String errorMessage = null;
       
	            Throwable error = null;
                boolean isFailed = false;
	            try {
	                // Get the device we are connecting to
	                ResourceType resourceType = hbResource.getResourceType();
	                String connectionType = resourceType.getHeartbeatConnectionType().getDisplayName();
	                String connectionString = hbResource.getHeartbeatConnectionString();
	                IDestination destination = (IDestination)DeviceTypeUtil.createDevice(connectionType, connectionString);
	                List<IDestination> targetDestinations = new ArrayList<IDestination>();
	                targetDestinations.add(destination);

                    // *** Send the Heart Beat Message
	                MessageSendingHBS.hbLogger.debug("Sending HeartBeat Message for " + name);
	                WorkflowMessage heartbeatMessage = constructHeartBeatMessage();
	                RoutingServiceFactory factory = RoutingServiceFactory.newInstance();
	                
	                IRoutingService service = factory.createRoutingService();
	                response = service.send(heartbeatMessage, targetDestinations);
	            }
	            catch(Exception ex) {
                    isFailed = true;
                    // The counter is incremented below, so the reported count adds one here to
                    // match the value after this failure.
                    int failureCount = consecutiveHeartBeatFailure + 1;
	                errorMessage = "HeartBeat Error for " + name + " when attempting to send message to the Adaptor " +
	                               "(Consecutive Error Count=" + failureCount + ").";
                    error = ex;
	            }
                
                // A send exception and a non-ack response both extend the streak. Only an ack
                // resets it, and every successful beat fires a success event.
                if(isFailed) {
                    consecutiveHeartBeatFailure++;
                }
                else if(MessageSendingHBS.this.isHeartBeatSuccess(response)) {
                    // Reset failure count on successful heart beat
                    consecutiveHeartBeatFailure = 0;
                    ResourceHeartBeatEvent event = createEvent(null, null);
                    MessageSendingHBS.this.fireHeartBeatSuccessEvent(event);
                }
                else {
                    // Increase failure count if we have a fail message returned
                    consecutiveHeartBeatFailure++;
                    String msg = MessageSendingHBS.this.getErrorMessageInResponse(response);
                    errorMessage = "HeartBeat Error for " + name + ": " + msg;
                }

                // The threshold is read from configuration on every beat. Once the streak reaches
                // it, a failure event fires on every further failing beat, not just the first.
                // Example with threshold 3: failures 1 and 2 only log warnings, and failures 3, 4
                // and onward fire events until an ack resets the count.
                if(consecutiveHeartBeatFailure >= MessageSendingHBS.this.getHeartBeatFailureThreshold()) {
                    ResourceHeartBeatEvent event = createEvent(errorMessage, error);
                    MessageSendingHBS.this.fireHeartBeatFailureEvent(event);
                }
                else if(consecutiveHeartBeatFailure > 0) {
                    // The exception is logged only when sending threw. A non-ack response carries
                    // no throwable.
                    if(error != null) {
                        MessageSendingHBS.hbLogger.warn(errorMessage, error);
                    }
                    else {
                        MessageSendingHBS.hbLogger.warn(errorMessage);
                    }
                }
	        }
	        catch(Exception ex) {
	            // This exception should never happen, but it is caught here to
                // ensure that the HeartBeat Monitoring Thread does not die for any
                // unforeseen problems
	            MessageSendingHBS.hbLogger.error("Failure in the HeartBeat Monitoring Thread for " +
                                                   name + ", " +
                                                   "this should never happen.", ex);
	        }
		}
        
        /**
         * The event source is the outer strategy, and the resource is read again when the event is
         * built. Success events pass a null message and a null error.
         */
        private ResourceHeartBeatEvent createEvent(String message, Throwable error) {
            ResourceHeartBeatEvent event = null;
            Object source = MessageSendingHBS.this;
            Resource hbResource = MessageSendingHBS.this.getResource();
            event = new ResourceHeartBeatEvent(source, hbResource, message, error);
            return event;
        }

	}
}
