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
 * Common support for initialization strategies that involve sending a message to initialize the resource. This base class
 * implements the aspects of the operation that are common for all strategies. Subclasses can implement the uncommon aspects,
 * this includes checking that initialization was completed, creating the messages used to initialize, and checking for
 * initialization errors.
 *
 */
public abstract class MessageSendingIS extends AbstractInitializationStrategy

{
    /** Logger */
    private static final Logger iLogger = Logger.getLogger(MessageSendCommand.class);
    
 // Common configuration settings
    
    public static final String MESSAGE_UID_KEY = "_messageUID";
    /**
     * Values under these keys are read from the configuration as strings and parsed where numeric.
     */
    public static final String PAYLOAD_PROPERTIES_KEY = "_payloadProperties";
    public static final String ERROR_MESSAGE_KEY = "_errorMessageProperty";
    public static final String RETRY_DELAY_KEY = "_retryDelay";
    public static final String FAILURE_THRESHOLD_KEY = "_failureThreshold";
    
    
    
    /**
     * Constructor method.
     *
     */
    public MessageSendingIS()
    {
        
    }
    
    /**
     * Construct the initialization message that will be sent to the resource. The message returned will not be
     * null, but the payload may be null.
     * 
     * @return the initialization message that will be sent.
     */
    protected WorkflowMessage constructInitializationMessage()
    {
        // If the UID key is absent, messageUID is null and is passed on as is.
        String messageUID = (String)this.getConfiguration().get(MESSAGE_UID_KEY);
       WorkflowMessage message = WorkflowMessageFactory.createControlMessage(messageUID); 
       this.constructMessagePayload(message);
       return message;
    }
    
    
    /**
     * Constructs the payload for the message.
     * This is based on the configuration where the properties to include in the payload are listed
     * in the configuration under the key: '_payloadProperties'. The configuration should have a key
     * with the name of the specified properties, each key is the name of a property to add to the payload.
     * 
     * @param message the message the payload is built for.
     */
    protected void constructMessagePayload(WorkflowMessage message)
    {
        if (message == null) return;
        String payloadProperties = (String)this.getConfiguration().get(PAYLOAD_PROPERTIES_KEY);
        WorkflowPayload payload = new WorkflowPayload();
        if (payloadProperties != null)
        {
            // The list is comma separated, with entries trimmed and blanks skipped, so "a, b,,c"
            // gives a, b and c. Each value is the configuration entry of that name, null if
            // absent.
            String[] properties = payloadProperties.split(",");
            for (String property: properties)
            {
                property  = property.trim();
                if (property.length() > 0)
                {
                    String value = (String)this.getConfiguration().get(property);
                    payload.putValue(property, value);
                }
            }
            message.setPayload(payload);
        }
    }
    
    
    /**
     * Checks the response message from the Resource and determines if the message indicates that initialization
     * was completed successfully.
     * 
     * @param response the response message from the resource when sending the initialization message as constructed 
     * from the constructInitializationMessage() method.
     * 
     * @return true if the response indicates that initialization completed successfully, false if we should keep
     * on trying the initialization (because the current status may be in progress but not complete).
     */
    protected abstract boolean isInitializationComplete(WorkflowMessage response);
    
    /**
     * Checks the response message from the Resource and determines if the message indicates that till respresents
     * an error in the initialization process.
     * 
     * @param response the response message from the resource when sending the initialization message as constructed 
     * from the constructInitializationMessage() method, may be null.
     * 
     * @return true if the message represents an initialization error, an error includes receiving no message from
     * from the resource. False if the message does not represent an error - this does not mean that the
     * initialization process is complete.
     */
    protected boolean isInitializationError(WorkflowMessage response)
    {
        // Failure is the default. Only a non-null response of type ack counts as no error, so a
        // missing response or any other type is an error.
        boolean error = true;
        if (response != null && WorkflowMessage.MessageType.ack.equals(response.getType())) error = false;
        return error;
    }
    
    /**
     * Get the property key where the message contains the error message string that indicates the error should the
     * response message indicated that an error had occured during the initialization process.
     * 
     * @return the key used to return the error message from the response message payload.
     */
    protected String getErrorMessageKey()
    {
        String key = null;
        key = (String)this.getConfiguration().get(ERROR_MESSAGE_KEY); 
        return key;
    }
    
    /**
     * Get the error message contained in the response message for display in the logs, this message is meant
     * to represent the specific error that occurred. The method isInitializationError() method has returned
     * true for the response message represented. The error message is looked up from the payload of the response
     * message and uses the key returned by the getErrorMessageKey() method
     * 
     * @param response the response message from the resource when sending the initialization message as constructed 
     * from the constructInitializationMessage() method, may be null.
     * 
     * @return the error message if one is found, this is indicated by looking up a property value in the response payload
     * using the key assigned to this class. If no specific message is available, an empty string is returned for the message.
     */
    protected String getErrorMessageInResponse(WorkflowMessage response)
    {
        String message = "";
        String key = this.getErrorMessageKey();  
        // With no configured key the result is empty, and with a key but no payload it is also
        // empty. Otherwise it is whatever the payload holds under the key, which may be null.
        if (key == null) return message; //No key to use to extract the error message
        //Check the message for the error
        if (response != null && response.getPayload() != null)
        {
            WorkflowPayload payload = response.getPayload();
            message = payload.getValue(key);
        }
        return message;
    }
    
    /**
     * Returns a count of the number of initialization message attempts that must fail in sequence before an initialization failure
     * event is thrown.
     * 
     * @return the count, always a count greater than zero. A count of 1 indicates the first failure is reported as an initialization failure.
     */
    protected int getInitializationFailureThreshold()
    {
        // A missing, unparsable or below-1 value all give 1: "0" or "abc" give 1, and "3" gives 3.
        int threshold = 1;
        String value = (String)getConfiguration().get(FAILURE_THRESHOLD_KEY);
        try
        {
            if (value != null)
            {
                threshold  = Integer.parseInt(value);
                if (threshold < 1) threshold = 1;
            }
        }
        catch (NumberFormatException nfe)
        {
            threshold = 1; //Improperly formatted value, use the default
        }      
        return threshold;
    }
    
    
    
    
    @Override
    protected Runnable getInitializationCommand()
    {
        // Every initializeResource call gets a new command, so each run starts with a failure
        // count of zero.
        return new MessageSendCommand();
    }
    
    @Override
    protected long getInitializationRetryDelay()
    {
        // The default is 30 seconds when the key is missing or unparsable. Values of 0 or less are
        // passed through and raised to 1 second in initializeResource.
        long delay = 30;
        try
        {
            String value = (String)getConfiguration().get(RETRY_DELAY_KEY);
            if (value != null) delay = Long.parseLong(value);
        }
        catch (Exception ex)
        {
            delay = 30; //Fall back to the default of 30 seconds
        }
        return delay;
    }
    
    
    class MessageSendCommand implements Runnable
    {
        
        /**
         * Runs happen one after another on the single executor thread, so this counter is never
         * updated concurrently.
         */
        private int consecutiveFailures = 0;
        
        
        
        /**
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run()
        {
            Resource resource = MessageSendingIS.this.getResource();
            String name = "Resource[id=" + resource.getId() + "]: " + resource.getName();
            try
            {
                boolean isFailed = false;
                WorkflowMessage response = null;
                String errorMessage = null;
                Throwable error = null;
                try
                {
                    // A new destination and routing service are built for every attempt.
                    IDestination destination = (IDestination)DeviceTypeUtil.createDevice(resource);
                    List<IDestination> targetDestinations = new ArrayList<IDestination>();
                    targetDestinations.add(destination);
                    iLogger.debug("Sending Initialization Message for " + name );
                    WorkflowMessage message = MessageSendingIS.this.constructInitializationMessage();
                    //Create routing service that will be used to send the message
                    RoutingServiceFactory factory = RoutingServiceFactory.newInstance();
                    IRoutingService service = factory.createRoutingService();
                    response = service.send(message, targetDestinations);        
                }
                catch (Exception ex)
                {
                    isFailed = true;
                    // The logged count includes this failure, so 2 earlier failures log as 3. The
                    // field itself is incremented below.
                    int failureCount = consecutiveFailures + 1;
                    errorMessage = "Initialization Error for " + name + " when attempting to send message to the Adaptor " + 
                                        "(Consecutive Error Count=" + failureCount + ").";
                    error = ex;
                }
                if (isFailed)
                {
                    consecutiveFailures++;
                }
                else
                {
                    // Reached only when send returned without throwing. A null response still
                    // counts as an error.
                    if (isInitializationError(response))
                    {
                        //An error occured, increment the count and log the error.
                        consecutiveFailures++;
                        String msg = getErrorMessageInResponse(response);
                        errorMessage = "Initialization Error for " + name + ": " + msg;
                    }
                    else
                    {
                        //No error, reset failures
                        consecutiveFailures = 0;
                        //Now check for completion
                        if (isInitializationComplete(response))
                        {
                            //Initialization is complete, fire the success event.
                            ResourceInitializationEvent event = createEvent(null, null);
                            // An ack that isInitializationComplete rejects only resets the failure
                            // count, and the schedule carries on to the next attempt.
                            MessageSendingIS.this.fireInitializationSuccessEvent(event);
                        }
                    }
                }
                //determine if we should throw the initialization error event
                if (consecutiveFailures >= getInitializationFailureThreshold())
                {
                    //We have truly failed, throw the event.
                    ResourceInitializationEvent event = createEvent(errorMessage, error);
                    // The count is not reset here, so every further failed attempt fires the event
                    // again. With threshold 3, failures 3, 4 and 5 each fire.
                    MessageSendingIS.this.fireInitializationFailureEvent(event);
                }
                else if (consecutiveFailures > 0)
                {
                    //Log warning that an error occured
                    if (error != null)
                    {
                        iLogger.warn(errorMessage, error);
                    }
                    else
                    {
                        iLogger.warn(errorMessage);
                    }
                }
            }
            catch (Exception ex)
            {
                // This catch keeps exceptions inside run. With scheduleWithFixedDelay, an
                // exception escaping run would suppress every later attempt.
                iLogger.error("Failure in the Initialization Thread for " + name + ", this should never happen.", ex);
            }
        }
        
        /**
         * Creates an initialization event given the resource and an error message and error. 
         * 
         * @param message the error message - a null can be used.
         * @param error the error that occured - a null can be used.
         * 
         * @return the event representing the resource and error.
         */
        private ResourceInitializationEvent createEvent(String message, Throwable error)
        {
            ResourceInitializationEvent event = null;
            Object source = MessageSendingIS.this;
            Resource resource = MessageSendingIS.this.getResource();
            event = new ResourceInitializationEvent(source, resource, message, error);
            return event;
        }
    }

}
