/*
 * Checks a resource by sending it a control message on each scheduled run, using a destination
 * built from the resource type's heartbeat connection type and the resource's heartbeat connection
 * string. The message UID and payload come from the strategy configuration. A successful reply
 * resets the failure count and fires a success event. Failures are counted and fire a failure
 * event once the configured threshold is reached; below it they are only logged. The count lives
 * in the MessageSendCommand instance, and each getHeartBeatCommand call creates a fresh one.
 */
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

   
   private static final Logger LOGGER = Logger.getLogger(MessageSendingHBS.class);

   /**
    * These are configuration keys read by this strategy. The payload property value is a
    * comma-separated list that names further configuration keys.
    */
   public static final String MESSAGE_UID_KEY = "_messageUID";
   
   public static final String PAYLOAD_PROPERTIES_KEY = "_payloadProperties";
   
   public static final String ERROR_MESSAGE_KEY = "_errorMessageProperty";
   
   public static final String HEARTBEAT_FAILURE_THRESHOLD = "_failureThreshold";
   
   @Override
   protected Runnable getHeartBeatCommand() {

      return new MessageSendCommand();
   }

   protected WorkflowMessage constructHeartBeatMessage() {

      String messageUID = getConfiguration().get(MESSAGE_UID_KEY);
      WorkflowMessage message = WorkflowMessageFactory.createControlMessage(messageUID);
      constructMessagePayload(message);
      return message;
      
   }
   
   protected void constructMessagePayload(WorkflowMessage message) {

      if (message == null) {
         return;
      }
      
      String payloadProperties = getConfiguration().get(PAYLOAD_PROPERTIES_KEY);
      
      WorkflowPayload payload = message.getPayload();
      if (payloadProperties != null) {
         // For example "host, port,,mode" adds three payload entries, host, port and mode, each
         // holding the configuration value stored under that name. Blank names are skipped.
         String[] properties = payloadProperties.split(",");
         
         for (String property : properties) {
            property = property.trim();
            
            if (property.length() > 0) {
               String value = getConfiguration().get(property); 
               payload.putValue(property, value);
            }
         }
      }
   }

   protected String getErrorMessageKey() {
      
      String key = null;
      
      key = getConfiguration().get(ERROR_MESSAGE_KEY);
      
      return key;
   }
   
   protected String getErrorMessageInResponse(WorkflowMessage response) {

      String message = "";
      
      String key = getErrorMessageKey();

      // Without a configured error key the reason is the empty string. A missing response or
      // payload also gives the empty string; otherwise the payload's value under the key is used.
      if (key == null) {
         return message;
      }
      
      if (response != null && response.getPayload() != null) {
         WorkflowPayload payload = response.getPayload();
         message = payload.getValue(key);
      }
      
      return message;
   }

   protected boolean isHeartBeatSuccess(WorkflowMessage response) {

      // Only an ack reply counts as success; a null response or any other type is a failure.
      return response != null && WorkflowMessage.MessageType.ack.equals(response.getType());
   }
   
   protected int getHeartBeatFailureThreshold() {

      // The threshold never drops below 1. An absent value keeps 1, "3" gives 3, "0" or "-2" is
      // raised to 1, and an unparsable value falls back to 1.
      int threshold = 1;
      
      String value = getConfiguration().get(HEARTBEAT_FAILURE_THRESHOLD);
      
      try {
         
         if (value != null) {
            threshold = Integer.parseInt(value);
            
            if (threshold < 1) {
               threshold = 1;
            }
         }
      } catch (NumberFormatException nfe) {
         threshold = 1;
      }
      
      return threshold;
   }
   
   class MessageSendCommand implements Runnable {

      /**
       * Counts failures since the last successful reply. It carries over between runs and is reset
       * only by a success.
       */
      private int consecutiveHeartBeatFailure = 0;
      @Override
      public void run() {

         Resource hbResource = getResource();
         String name = "Resource[id=" + hbResource.getId() + "]: " + hbResource.getName();
         
         // The outer try keeps an exception from event firing or logging from leaving run, since a
         // scheduled executor suppresses later runs of a task that throws.
         try {
            WorkflowMessage response = null;
            String errorMessage = null;
            Throwable error = null;
            
            boolean isFailed = false;
            
            try {
               ResourceType resourceType = hbResource.getResourceType();
               String connectionType = resourceType.getHeartbeatConnectionType().getDisplayName();
               String connectionString = hbResource.getHeartbeatConnectionString();

               // Any exception while building the destination, including a failed cast, or while
               // sending is treated as a failed heartbeat.
               IDestination destination = (IDestination) DeviceTypeUtil.createDevice(connectionType, connectionString);

               List<IDestination> targetDestinations = new ArrayList<IDestination>();
               targetDestinations.add(destination);

               LOGGER.debug("Sending HeartBeat Message for " + name);
               WorkflowMessage heartbeatMessage = constructHeartBeatMessage();
               RoutingServiceFactory factory = RoutingServiceFactory.newInstance();
               IRoutingService service = factory.createRoutingService();
               response = service.send(heartbeatMessage, targetDestinations);
            } catch (Exception ex) {
               isFailed = true;
               // The count is computed ahead of the increment below, so the logged number matches
               // the value after this run.
               int failureCount = consecutiveHeartBeatFailure + 1;
               errorMessage = "HeartBeat Error for " + name + " when attempting to send message to the Adaptor (Consecutive Error Count=" + failureCount + ").";
               error = ex;
            }
            
            if (isFailed) {
               consecutiveHeartBeatFailure++;
            } else if (!isHeartBeatSuccess(response)) {
               consecutiveHeartBeatFailure++;

               String msg = getErrorMessageInResponse(response);
               errorMessage = "HeartBeat Error for " + name + ": " + msg;
            }
            else {
               consecutiveHeartBeatFailure = 0;
               // Generate a cleansing event
               ResourceHeartBeatEvent event = createEvent(null, null);
               fireHeartBeatSuccessEvent(event);
            }

            // With a threshold of 3, the first two consecutive failures are only logged. The third
            // and every later one fires a failure event until a success resets the count.
            if (consecutiveHeartBeatFailure >= getHeartBeatFailureThreshold()) {
               // Generate a failure event
               ResourceHeartBeatEvent event = createEvent(errorMessage, error);
               fireHeartBeatFailureEvent(event);
            }
            else if (consecutiveHeartBeatFailure > 0) {
               // Transport failures log the caught exception, while a non-ack reply logs only its
               // message.
               if (error != null) {
                  LOGGER.warn(errorMessage, error);
               } else {
                  LOGGER.warn(errorMessage);
               }
            }
         } catch (Exception ex) {
            // This error occurs when we receive an exception in the sharing of
            // error information to the Resource Management Services
            LOGGER.error("Failure in the HeartBeat Monitoring Thread for " + name + ", this should never happen.", ex);
         }
      }

      private ResourceHeartBeatEvent createEvent(String message, Throwable error) {

         ResourceHeartBeatEvent event = null;
         // Events name the enclosing strategy as source and carry the monitored resource. A
         // success passes null message and error.
         Object source = MessageSendingHBS.this;
         Resource hbResource = getResource();

         event = new ResourceHeartBeatEvent(source, hbResource, message, error);
         return event;
      }
   }
}
