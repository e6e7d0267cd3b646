/*
 * Each scheduled attempt builds a control message from configuration, sends it to the resource's
 * device through the routing service, and judges the reply. Configuration supplies the message
 * UID, the list of entries copied into the payload, the payload key of an error text, the retry
 * delay and the failure threshold. A success event fires when the reply is an ack that the
 * subclass deems complete. A failure event fires on each attempt whose consecutive-failure count
 * has reached the threshold.
 */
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

public abstract class MessageSendingIS extends AbstractInitializationStrategy {

	private static final Logger iLogger = Logger.getLogger( MessageSendCommand.class );
	
	public static final String MESSAGE_UID_KEY = "_messageUID";
	public static final String PAYLOAD_PROPERTIES_KEY = "_payloadProperties";
	public static final String ERROR_MESSAGE_KEY = "_errorMessageProperty";
	public static final String RETRY_DELAY_KEY = "_retryDelay";
	public static final String FAILURE_THRESHOLD_KEY = "_failureThreshold";
	
	protected WorkflowMessage constructInitializationMessage(){
		String messageUID = getConfiguration().get( MESSAGE_UID_KEY );
		WorkflowMessage message = WorkflowMessageFactory.createControlMessage( messageUID );
		constructMessagePayload( message);
		return message;
	}
	
	/**
	 * The payload list is comma-separated, and each name is trimmed, blanks are skipped, and its
	 * value is looked up in the same configuration. For example, "host, port,," adds host and
	 * port, with null for any missing entry. Without the list, no payload is set.
	 */
	protected void constructMessagePayload( WorkflowMessage message ){
		if( message == null ){ return; }
		String payloadProperties = getConfiguration().get( PAYLOAD_PROPERTIES_KEY );
		
		WorkflowPayload payload = new WorkflowPayload();
		
		if( payloadProperties != null ){
			String[] properties = payloadProperties.split(",");
			for( String property : properties ){
				property = property.trim();
				if( property.length() > 0 ){
					String value = getConfiguration().get( property );
					payload.putValue( property, value );
				}
			}
			message.setPayload( payload );
		}
	}
	
	protected abstract boolean isInitializationComplete( WorkflowMessage response );
	
	/**
	 * Any reply other than an ack counts as an error, and so does no reply at all.
	 */
	protected boolean isInitializationError( WorkflowMessage response ){
		return ( response == null || !WorkflowMessage.MessageType.ack.equals( response.getType() ) );
	}
	
	protected String getErrorMessageKey(){
		String key = null;
		key = getConfiguration().get( ERROR_MESSAGE_KEY );
		return key;
	}
	/**
	 * Returns "" when no error key is configured or the reply has no payload. Otherwise it returns
	 * the payload's value under that key.
	 */
	protected String getErrorMessageInResponse( WorkflowMessage response ){
		String message = "";
		String key = getErrorMessageKey();
		
		if( key == null ){ return message; }
		
		if( response != null && response.getPayload() != null ){
			WorkflowPayload payload = response.getPayload();
			message = payload.getValue(key);
		}
		return message;
	}
	
	/**
	 * Missing, non-numeric or below-1 values all give 1. For example, "3" fires the failure event
	 * from the third consecutive failure, and "0" fires it from the first.
	 */
	protected int getInitializationFailureThreshold(){
		int threshold = 1;
		String value = getConfiguration().get( FAILURE_THRESHOLD_KEY  );
		try{
			if( value != null ){
				threshold = Integer.parseInt( value );
				if( threshold < 1 ){ threshold = 1; }
			}
		}catch( NumberFormatException nfe ){
			threshold = 1;
		}
		return threshold;
	}
	

	@Override
	protected Runnable getInitializationCommand() {
		return new MessageSendCommand();
	}
	
	@Override
	protected long getInitializationRetryDelay(){
		long delay = 30; //seconds
		try{
			String value = getConfiguration().get( RETRY_DELAY_KEY );
			if( value != null ){
				delay = Long.parseLong( value );
			}
		}catch( Exception ex ){
			delay = 30;
		}
		return delay;
	}
	
	/**
	 * A new instance is created on each start, so the failure count begins at 0. Only that start's
	 * single scheduler thread touches it.
	 */
	class MessageSendCommand implements Runnable {
		private int consecutiveFailures = 0;
		@Override
		public void run() {
			
			Resource resource = getResource();
			
			String name = "Resource[id=" + resource.getId() + "]: " + resource.getName();
			
			try{
				WorkflowMessage response = null;
				String errorMessage = null;
				Throwable error = null;

				boolean isFailed = false;
				try{
					IDestination destination = (IDestination)DeviceTypeUtil.createDevice( resource );
					List<IDestination> targetDestinations = new ArrayList<IDestination>();
					targetDestinations.add(destination);
					iLogger.debug( "Sending Initialization Message for " + name ); 
					WorkflowMessage message = constructInitializationMessage();
					RoutingServiceFactory factory = RoutingServiceFactory.newInstance();
					IRoutingService service = factory.createRoutingService();
					response = service.send( message, targetDestinations );
				}catch(Exception ex){
					isFailed = true;
					// The count in the text is the value after the increment that follows. Any
					// exception from device creation, message building or sending counts as one
					// failure.
					int failureCount = consecutiveFailures + 1;
					errorMessage = "Initialization Error for " + name +
							" when attempting to send message to the Adaptor " +
							"(Consecutive Error Count=" + failureCount + ").";
					error = ex;
				}
				
				if( isFailed ){
					consecutiveFailures++;
				}else{
					if( isInitializationError( response ) ){
						consecutiveFailures++;
						String msg = getErrorMessageInResponse( response );
						errorMessage = "Initialization Error for " + name + ": " + msg;
					}else{ //the response carries no error
						// An ack resets the count. If the subclass does not yet see it as
						// complete, nothing fires and the next scheduled attempt tries again.
						consecutiveFailures = 0;
						
						if( isInitializationComplete( response ) ){
							ResourceInitializationEvent event = createEvent( null, null );
							fireInitializationSuccessEvent( event );
						}
					}
				}
				
				//Handle failure errors
				if( consecutiveFailures >= getInitializationFailureThreshold() ){
					// With threshold 3, the first two consecutive failures are only logged as
					// warnings. The third, and each later one until an ack, fires a failure event.
					ResourceInitializationEvent event = createEvent( errorMessage, error );
					fireInitializationFailureEvent( event );
				}else if( consecutiveFailures > 0 ){
					if( error != null ){
						iLogger.warn( errorMessage, error );
					}else{
						iLogger.warn( errorMessage );
					}
				}
			}catch(Exception ex){
				// Catching everything keeps exceptions from escaping run, since an escaped
				// exception would cancel all later scheduled attempts.
				iLogger.error( "Failure in the Initialization Thread for " + name + ", this should never happen.", ex );	
			}
		}
		
		private ResourceInitializationEvent createEvent( String message, Throwable error ){
			ResourceInitializationEvent event = null;
			// The event source is the outer strategy. Success events carry a null message and a
			// null error.
			Object source = MessageSendingIS.this;
			Resource resource = getResource();
			event = new ResourceInitializationEvent( source, resource, message, error );
			return event;
		}
		
	}
}
