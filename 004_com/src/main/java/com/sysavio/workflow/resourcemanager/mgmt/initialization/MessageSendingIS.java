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
 * Abstract subclass of AbstractInitializationStrategy that includes functionality for sending a
 * workflow message via the routing service as the initialization strategy.
 */
public abstract class MessageSendingIS extends AbstractInitializationStrategy {

  private static final Logger iLogger = Logger.getLogger(MessageSendCommand.class);

  //Configuration keys for Posting the Messages
  public static final String MESSAGE_UID_KEY = "_messageUID";
  public static final String PAYLOAD_PROPERTIES_KEY = "_payloadProperties";
  public static final String ERROR_MESSAGE_KEY = "_errorMessageProperty";
  public static final String RETRY_DELAY_KEY = "_retryDelay";
  public static final String FAILURE_THRESHOLD_KEY = "_failureThreshold";

  /**
   * Constructs the Initialization Message from the Configuration Map. The
   * unique identifier of the message is determined by the MESSAGE_UID_KEY and
   * the parameters to add to the payload are specified in the
   * PAYLOAD_PROPERTIES_KEY as comma delimited values. The values of each
   * parameter will be retrieved out of the Configuration Map.
   *
   * @return The Initialization WorkflowMessage to send to the Adaptor.
   */
  protected WorkflowMessage constructInitializationMessage() {
    String messageUID = (String) getConfiguration().get(MESSAGE_UID_KEY);
    WorkflowMessage message = WorkflowMessageFactory.createControlMessage(messageUID);
    constructMessagePayload(message);
    return message;
  }

  /**
   * Constructs a Payload based on the parameters that are specified in the
   * PAYLOAD_PROPERTIES_KEY as comma delimited values. The values of each parameter will be
   * retrieved out of the Configuration Map.
   *
   * @param WorkflowMessage The message the payload is constructed for.
   */
  protected void constructMessagePayload(WorkflowMessage message) {
    if (message == null) {
      return;
    }

    String payloadProperties = (String)getConfiguration().get(PAYLOAD_PROPERTIES_KEY);
    WorkflowPayload payload = new WorkflowPayload();
    if (payloadProperties != null) {
      String properties[] = payloadProperties.split(",");
      for (String property : properties) {
        property = property.trim();
        if (property.length() > 0) {
          String value = (String) getConfiguration().get(property);
          payload.putValue(property, value);
        }
      }
    }
    message.setPayload(payload);
  }

  /**
   * Determines whether the given response indicates that the initialization has completed.
   *
   * @param WorkflowMessage The response message from sending the initialization message.
   * @return boolean True if the initialization is complete.
   */
  protected abstract boolean isInitializationComplete(WorkflowMessage response);

  /**
   * Method that tests the response from sending the initialization message and determines whether
   * the response indicates an error in the Initialization. Subclasses can override this method to
   * change how errors are determined; this method always returns true if the response is not of
   * type 'ACK'
   *
   * @param WorkflowMessage The response message from sending the initialization message.
   * @return boolean True if the response message is an error.
   */
  protected boolean isInitializationError(WorkflowMessage response) {
    return (response == null || !WorkflowMessage.MessageType.ack.equals(response.getType()));
  }

  /**
   * Gets the key that is used in the Payload to store the error message. If there is no key
   * specified, null is returned. This method should not be overriden. If it is not desired to use
   * the Error Message, it should be specified in the configuration and can be determined in the
   * isInitializationError method but the logic of which key to use to store an error message should
   * not be put into the subclasses.
   */
  protected String getErrorMessageKey() {
    String key = null;
    key =(String)getConfiguration().get(ERROR_MESSAGE_KEY);
    return key;
  }

  /**
   * Gets the value of the error message that is stored in the response payload associated with the
   * given configuration property key. This method should not be overriden.
   */
  protected String getErrorMessageInResponse(WorkflowMessage response) {
    String message = "";
    
    String key = getErrorMessageKey();
    if (key == null) {
      return message;
    }

    if (response != null && response.getPayload() != null) {
      WorkflowPayload payload = response.getPayload();
      message =  payload.getValue(key);
    }
    return message;
  }

  /**
   * Returns the number of consecutive failures before the initialization process should throw an
   * event to indicate that a failure has occurred.
   *
   * @return The number of consecutive failures before a critical event will be sent; this will be a
   * value greater than or equal to 1.
   */
  protected int getInitializationFailureThreshold() {
    int threshold = 1;
    String value =  (String)getConfiguration().get(FAILURE_THRESHOLD_KEY);
    try {
      if (value != null) {
        threshold = Integer.parseInt(value);
        if (threshold < 1) {
          threshold = 1;
        }
      }
    }
    catch (NumberFormatException nfe) {
      threshold = 1;
    }
    return threshold;
  }

  /**
   * Retrieves the Runnable command for this Initialization Strategy.
   *
   * @return The Runnable command.
   */
  @Override
  protected Runnable getInitializationCommand() {
    return new MessageSendCommand();
  }

  /**
   * Retrieves the initialization loop delay. This is the amount of time (in seconds) that the
   * initialization strategy will wait between attempts to initialize the resource. This delay
   * defaults to 30 seconds unless specified in the configuration.
   *
   * @return The initialization loop delay in seconds.
   */
  @Override
  protected long getInitializationRetryDelay() {
    long delay = 30;
    try {
      String value = (String)getConfiguration().get(RETRY_DELAY_KEY);
      if (value != null) {
        delay = Long.parseLong(value);
      }
    }
    catch (Exception ex) {
      delay = 30;
    }
    return delay;
  }

  /**
   * Runnable class that attempts to send the initialization message to the Adaptor. If the message
   * fails, the failure is counted and the loop attempts to send another message. If the message is
   * successfully sent, the return message is retrieved; the validity of the return message is
   * determined by the subclass.
   *
   */
  class MessageSendCommand implements Runnable {

    private int consecutiveFailures = 0;

    @Override
    public void run() {
      final Resource resource = getResource();
      final String name = "Resource[id=" + resource.getId() + "]: " + resource.getName();

      try {
        WorkflowMessage response = null;
        String errorMessage = null;
        Throwable error = null;
        boolean isFailed = false;
        try {
          IDestination destination = (IDestination)DeviceTypeUtil.createDevice(resource);
          List<IDestination> targetDestinations = new ArrayList<IDestination>();
          targetDestinations.add(destination);
          iLogger.debug("Sending Initialization Message for " + name);
          WorkflowMessage message = constructInitializationMessage();
          RoutingServiceFactory factory = RoutingServiceFactory.newInstance();
          IRoutingService service = factory.createRoutingService();
          response = service.send(message, targetDestinations);
        }
        catch (Exception ex) {
          isFailed = true;
          int failureCount = consecutiveFailures + 1;
          errorMessage = "Initialization Error for " + name +
              " when attempting to send message to the Adaptor " +
              "(Consecutive Error Count=" + failureCount + ").";
          error = ex;
        }

        if (isFailed) {
          consecutiveFailures++;
        }
        else {
          if (isInitializationError (response)) {
            consecutiveFailures++;
            String msg = getErrorMessageInResponse(response);
            errorMessage = "Initialization Error for " + name +
                ": " + msg;
          }
          else {
            consecutiveFailures = 0;
            if (isInitializationComplete(response)) {
              final ResourceInitializationEvent event = createEvent(null, null);          
              fireInitializationSuccessEvent(event);
            }
          }
        }

        if (consecutiveFailures >= getInitializationFailureThreshold()) {
          final ResourceInitializationEvent event = createEvent(errorMessage, error);
          fireInitializationFailureEvent(event);
        }
        else if (consecutiveFailures > 0){
          if (error != null) {
            iLogger.warn(errorMessage, error);
          }
          else {
            iLogger.warn(errorMessage);
          }
        }
      }
      catch (Exception ex) {
        //Catch all block for any unexpected errors
        iLogger.error("Failure in the Initialization Thread for " + name +
            ", this should never happen.", ex);
      }
    }

    private ResourceInitializationEvent createEvent(final String message, final Throwable error) {
      ResourceInitializationEvent event = null;
      Object source = MessageSendingIS.this;
      Resource resource = getResource();
      event = new ResourceInitializationEvent(source, resource, message, error);
      return event;
    }
  }
}
