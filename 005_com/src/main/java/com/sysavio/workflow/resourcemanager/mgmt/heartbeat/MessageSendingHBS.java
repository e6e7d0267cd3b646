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
 * This strategies uses a message send over the routing service to analyze resource health.
 * 
 * Each Resource also knows it's own heart beat strategy/configuration.
 *
 */
public class MessageSendingHBS extends AbstractHeartBeatStrategy {
    
    /**
     * The logger category is the inner command class, so messages from the heartbeat thread and
     * this class share it.
     */
    private static final Logger hbLogger = Logger.getLogger(MessageSendCommand.class);
    
    /**
     * Property key used to retrieve the name of the message used for the heartbeat messages
     */
    public static final String MESSAGE_UID_KEY = "_messageUID";
    
    /**
     * Property key used to lookup the list of property keys that will be used to construct the payload for the heart beat messages.
     */
    public static final String PAYLOAD_PROPERTIES_KEY = "_payloadProperties";
    
    /**
     * Property key used to lookup the payload key that will be used to retrieve the error message (if any) on the message returned from the send.
     */
    public static final String ERROR_MESSAGE_KEY = "_errorMessageProperty";
    
    /**
     * Property key used to lookup the number of <b>consecutive</b> failures in a resource heart beat before the heart beat failure event is fired.
     */
    public static final String HEARTBEAT_FAILURE_THRESHOLD = "_failureThreshold";
    
    /**
     * A new command is built on every start, so the consecutive-failure count begins at zero each
     * time monitoring restarts.
     */
    @Override
    protected Runnable getHeartBeatCommand() {
        return new MessageSendCommand();
    }
    
    /**
     * Builds the base control message used for heart beat messages.
     * 
     * By default, this takes the configuration parameter{@link #MESSAGE_UID_KEY} to retrieve the name of the message.
     * 
     * Subclasses can override this method if they want to build the message in a differnet manner.
     * 
     * @return {@link WorkflowMessage}
     */
    protected WorkflowMessage constructHeartBeatMessage() {
        // The configuration value must be a String, otherwise the cast throws ClassCastException.
        String messageUID = (String) getConfiguration().get(MESSAGE_UID_KEY);        
        
        WorkflowMessage message = WorkflowMessageFactory.createControlMessage(messageUID);
        constructMessagePayload(message);
        
        return message;
    }
    
    /**
     * Using the list of property names in the configuration value (by default, {@link #PAYLOAD_PROPERTIES_KEY}, fill in
     * the message payload with values.
     * 
     * @param message {@link WorkflowMessage} the message used to send the heart beat messages to the corresponding resource.
     */
    protected void constructMessagePayload(WorkflowMessage message) {
        if (message == null) return;
        
        // The value is a comma-separated list of configuration keys. Each key is trimmed, and
        // blank entries are skipped. For example, "host, port,," puts the configured values of
        // host and port into the payload.
        String payloadProperties = (String) getConfiguration().get(PAYLOAD_PROPERTIES_KEY);
        
        WorkflowPayload payload = message.getPayload();
        if (payloadProperties != null) {
            for (String key : payloadProperties.split(",")) {
                key = key.trim();
                
                if (key.length() > 0) {
                    String value = (String) getConfiguration().get(key);
                    payload.putValue(key, value);
                }
            }
        }
    }
    
    /**
     * Property value key used to retrieve the name of the payload property used to retrieve the error message (if any) on the response message.
     * @return {@link String}
     */
    protected String getErrorMessageKey() {
        String key = null;
        key = (String) getConfiguration().get(ERROR_MESSAGE_KEY);
        return key;
    }
    
    /**
     * Using the response message, retrieve the error message in the response (if any)
     * 
     * @param response {@link WorkflowMessage}
     * @return {@link String}
     */
    protected String getErrorMessageInResponse(WorkflowMessage response) {
        // Returns an empty string when no error key is configured, and also when the response or
        // its payload is null.
        String message = "";
        
        String key = this.getErrorMessageKey();
        if (key == null) return message;
        
        if (response != null && response.getPayload() != null) {
            WorkflowPayload payload = response.getPayload();
            message = payload.getValue(key);
        }
        
        return message;
    }
    
    /**
     * Returns true is the {@link WorkflowMessage} response represents a successful heart beat.
     * 
     * By default, this is determined by checking the type of message. If the type is "ack", then it was success. Otherwise, it is a failure.
     * 
     * @param response {@link WorkflowMessage}
     * @return boolean
     */
    protected boolean isHeartBeatSuccess(WorkflowMessage response) {
        // A null response and any type other than ack both count as failures.
        if (response != null && WorkflowMessage.MessageType.ack.equals(response.getType())) {
            return true;
        }
        return false;
    }
    
    /**
     * Retrieve the number of allowed consecutive failures in the heartbeat before the heart beat failure event is fired.
     * 
     * This value is determined by configuration {@link #HEARTBEAT_FAILURE_THRESHOLD}, which defaults to 1 (i.e, a single heart beat failure will immediately fire the failure event).
     * 
     * @return int
     */
    protected int getHeartBeatFailureThreshold() {
        // The result is always at least 1. For example, "3" fires on the third consecutive
        // failure, while "0", "-2" or "abc" all give 1.
        int threshold = 1;
        String value = (String) getConfiguration().get(HEARTBEAT_FAILURE_THRESHOLD);
        
        try {
            if (value != null) {
                threshold = Integer.parseInt(value);
                if (threshold < 1) threshold = 1;
            }
        }
        catch(NumberFormatException nfe) {
            threshold = 1; // Threshold is defaulted to 1 on invalid input.
        }
        
        return threshold;
    }
    
    /**
     * This class is used to asynchronously send the heart beats to describe the liveness and state of the resource.
     */
    class MessageSendCommand implements Runnable {

        //Number of consecutive heartbeat failures, reset to zero on a successful heartbeat.
        private int consecutiveHeartBeatFailure = 0;
        
        @Override
        public void run() {
            // The resource, connection type and connection string are read again on every beat.
            Resource hbResource = getResource();
            // This is used for logging from within the monitoring thread.
            String name = new StringBuilder()
                .append("Resource[id=").append(hbResource.getId()).append("]: ")
                .append(hbResource.getName())
                .toString();        
            
            // The outer catch keeps any exception from escaping run, which would stop every later
            // scheduled beat.
            try {
                WorkflowMessage response = null;
                String errorMessage = null;
                Throwable error = null;

                boolean isFailed = false;
                
                try {
                    ResourceType resourceType = hbResource.getResourceType();

                    String connectionType = resourceType.getHeartbeatConnectionType().getDisplayName();
                    String connectionString = hbResource.getHeartbeatConnectionString();

                    IDestination destination = (IDestination) DeviceTypeUtil.createDevice(connectionType, connectionString);
                    List<IDestination> targetDestinations = new ArrayList<IDestination>();
                    targetDestinations.add(destination);

                    hbLogger.debug(new StringBuilder().append("Sending HeartBeat Message for ").append(name).toString());
                    
                    WorkflowMessage heartbeatMessage = constructHeartBeatMessage();
                    
                    RoutingServiceFactory factory = RoutingServiceFactory.newInstance();
                    IRoutingService service = factory.createRoutingService();
                    response = service.send(heartbeatMessage, targetDestinations);
                }
                catch (Exception ex) {
                    isFailed = true;
                    // This shows the count after the increment applied just below.
                    int failureCount = consecutiveHeartBeatFailure + 1;
                    errorMessage = new StringBuilder()
                        .append("HeartBeat Error for ").append(name)
                        .append(" when attempting to send message to the Adaptor ")
                        .append("(Consecutive Error Count=").append(failureCount).append(").")
                        .toString();
                    error = ex;
                }
                
                // Both send exceptions and non-ack responses raise the count. Only an ack resets
                // it.
                if (isFailed) {
                    // Exception occurred
                    consecutiveHeartBeatFailure++;
                }
                else {
                    boolean success = isHeartBeatSuccess(response);
                    if (success) {
                        // Reset the count on success and fire the success event.
                        consecutiveHeartBeatFailure = 0;
                        
                        // A success event fires on every successful beat, not just on recovery.
                        ResourceHeartBeatEvent event = createEvent(null, null);
                        fireHeartBeatSuccessEvent(event);
                    }
                    else {
                        consecutiveHeartBeatFailure++;
                        
                        String msg = getErrorMessageInResponse(response);
                        errorMessage = new StringBuilder()
                            .append("HeartBeat Error for ").append(name)
                            .append(": ").append(msg)
                            .toString();
                    }
                }
                
                //Once the failure threshold is reached, fire the failure event; below it, only log a warning.
                if (consecutiveHeartBeatFailure >= getHeartBeatFailureThreshold()) {
                    ResourceHeartBeatEvent event = createEvent(errorMessage, error);
                    fireHeartBeatFailureEvent(event);
                }
                else {
                    // After a success the count is 0, so nothing is logged.
                    if (consecutiveHeartBeatFailure > 0) {
                        if (error != null) {
                            hbLogger.warn(errorMessage, error);
                        }
                        else {
                            hbLogger.warn(errorMessage);
                        }
                    }
                }
            }
            catch (Exception ex) {
                // Safety belt for the parent thread - dont allow an exception in the heart beating to fail the thread.
                hbLogger.error(new StringBuilder()
                    .append("Failure in the HeartBeat Monitoring Thread for ").append(name)
                    .append(", this should never happen.")
                    .toString(), ex);
            }
        }
        
        /**
         * The event source is the strategy instance rather than this runnable.
         */
        private ResourceHeartBeatEvent createEvent(String message, Throwable error) {
            ResourceHeartBeatEvent event = null;
            Object source = MessageSendingHBS.this;
            Resource resource = MessageSendingHBS.this.getResource();
            event = new ResourceHeartBeatEvent(source, resource, message, error);
            return event;
        }
        
    }

}
