package com.sysavio.workflow.plugins.directv.adaptor;

import com.sysavio.workflow.adaptor.AdaptorManager;
import com.sysavio.workflow.adaptor.AdaptorRequestImpl;
import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.adaptor.dispatcher.DispatcherException;
import com.sysavio.workflow.adaptor.dispatcher.TCPReadWriteDispatcher;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.ISource;
import com.sysavio.workflow.comm.TCPDevice;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.MessageImpl;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.StringPayload;
import com.sysavio.workflow.message.TCPMessage;
import com.sysavio.workflow.message.TCPPayload;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.Marshaller;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import org.apache.log4j.Logger;

/**
 *This dispatcher is a extension of the TCPReadWriteDispatcher. It sends PINGs to VTPS, waits for the PONG
 *and passes the VTPS status messages back to the adaptor.
 */
public class VTPSDispatcher extends TCPReadWriteDispatcher {
	private static final Logger logger = Logger.getLogger(VTPSDispatcher.class);
  
	/**
	 * Starts as an unstarted placeholder, so a PONG read before any PING still calls interrupt on
	 * a non-null thread.
	 */
	private volatile Thread pingThread = new Thread();
	/**
	 * Guards changes to pingThread between the sending and the reading threads.
	 */
	private final Object pingLock = new Object();
	/**
	 * Stays -1 until setPingResponseTimeout runs. Every PING reloads it from configuration.
	 */
	private int pingResponseTimeout = -1;
  
	public VTPSDispatcher(IDispatcherConfiguration conf, IDestination destination) {
		super(conf, destination);
	}

	/**
	 * Sends the PING and waits for its response
	 */
	@Override
	protected TCPMessage sendMessage(IMessage msg)
			throws DispatcherException {
		// Only a TCP payload whose text is exactly PING is sent. Anything else raises
		// DispatcherException and writes nothing.
		if (msg.getPayload() instanceof TCPPayload) {
			String payload = msg.getPayload().getContent();
			if (payload != null && payload.equals(VTPSResponseMessageConstants.PING.toString())) {
				try {
					// The timeout is parsed before writing. A missing or non-numeric
					// ResponseTimeout is wrapped as "Could not send message" and the PING is never
					// sent.
					setPingResponseTimeout();
					// Recorded before writing, because processReadMessage wakes this thread with
					// interrupt() when a PONG line arrives.
					synchronized (pingLock) {
						pingThread = Thread.currentThread();
					}
					logger.debug("Sending : " + payload);
					getWriter().println(payload);
				} catch (Exception ex) {
					throw new DispatcherException("Could not send message", ex);
				}
				// Blocks the caller until the read side sees PONG or the timeout runs out.
				return getResponseForPing();
			} else {
				throw new DispatcherException("Cannot handle anything other than PING for now, payload was: " + payload);
			}
		}
		throw new DispatcherException("Cannot handle anything other than TCPPayload");
	}
	/**
	 * This method loads the Ping Response timeout from configurtion.
	 */
	protected void setPingResponseTimeout()
	{
		String pingResponseTimeoutString = getConfiguration().getParameterValue(VTPSResponseMessageConstants.ResponseTimeout.toString());
		pingResponseTimeout = Integer.parseInt(pingResponseTimeoutString);
	}
	
	/**
	 * This method waits until the arrival of PING Response from the destination.
	 * 
	 * @return TCPMessage 
	 * @throws DispatcherException
	 */
	protected TCPMessage getResponseForPing() throws DispatcherException {

		try {
			// pingThread was recorded in sendMessage before the PING was written.
			logger.debug("Sent PING to destination: " + this.getDestination() + " , waiting for PONG for " + pingResponseTimeout + " seconds ...");
			// The configured value is in seconds, for example 30 sleeps 30000 ms.
			Thread.sleep(pingResponseTimeout * 1000);
			synchronized (pingLock) {
				pingThread = new Thread();
			}
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}

		} catch (InterruptedException ie) {
			// An interrupt is the only PONG signal. The reply is built locally rather than taken
			// from the line that was read.
			logger.debug("After interupting the thread, sending response for PING");
			//Ping response received 
			TCPPayload responsePayload = new TCPPayload(VTPSResponseMessageConstants.PONG.toString());
			TCPMessage responseMessage = new TCPMessage(responsePayload);
			return responseMessage;
			
		}
		// Reached only when the whole timeout passed without an interrupt.
		throw new DispatcherException("PING Response timed out");

	}
	
	
	/**
	 * Process the message
	 */
	@Override
	protected void processReadMessage(String readString) throws DispatcherException {
		logger.debug("Processing the message: " + readString);
		// Lines under 3 characters are dropped silently. Otherwise the first three characters must
		// be digits, or parseInt throws NumberFormatException out of this method.
		if (readString.length() >= 3) {
			int responseCode = Integer.parseInt(readString.substring(0, 3));
			String responseString = readString.substring(3).trim();
			
			logger.debug("Responsecode:" + responseCode + " ResponseString:"
					+ responseString);
			
			// check if the reponse code is something we are interested in
			if (VTPSResponseConstants.PERCENTAGE_COMPLETE.isWithinRange(responseCode)) {
				logger.debug("Received Percentage complete... sending back to adaptor...");
				analyzeStatusMessage(readString);
			} else if (VTPSResponseConstants.ASYNCHRONOUS_EVENT_FAILURE_MESSAGES.isWithinRange(responseCode)) {
				logger.debug("Received a asynchronous event error message... sending back to adaptor...");
				analyzeStatusMessage(readString);
			} else if (VTPSResponseConstants.SUCCESSFUL_COMMAND_COMPLETION.isWithinRange(responseCode)) {
				logger.debug("Reponse code is within the successful command completion");
				//check if the response string is PONG
				if(responseString.indexOf(VTPSResponseMessageConstants.PONG.toString()) != -1) {
					synchronized (pingLock) {
						pingThread.interrupt();
						pingThread = new Thread();
					}
				}
			} else if (VTPSResponseConstants.ERROR_MESSAGES.isWithinRange(responseCode)) {
				// Only a 5xx line containing Disconnect tears the connection down. Other 5xx lines
				// are only logged.
				if(responseString.indexOf(VTPSResponseMessageConstants.Disconnect.toString()) != -1) {
					logger.info("Received disconnect");
					destroy();
				} else {
					logger.warn("Cannot handle error message: " + readString);
				}
			} else if(VTPSResponseConstants.APPLICATION_DOWN.isWithinRange(responseCode)) {
				logger.info("Received application down");
				destroy();
			} else {
				logger.debug("Not Handling the message: " + readString);
			}

		}
	}
	
	/**
	 * wraps the status message into a workflow message and sends it to the adaptor
	 */
	private void analyzeStatusMessage(String responseString) throws DispatcherException {
		// Every forwarded status message carries this same fixed UID. VTPSStatusHandler builds its
		// template paths under the UID it unmarshals.
		IMessageUID messageUID = new MessageUIDImpl(VTPSResponseMessageConstants.STATUS_MESSAGE_FAKE_UID.toString());
		// The destination must also implement ISource, or this cast throws ClassCastException.
		ISource source = (ISource) getDestination();
		WorkflowMessage msg = new WorkflowMessage(messageUID);
		msg.putValue(VTPSResponseMessageConstants.CONTENT.toString(), responseString);
		msg.setSource(source);
		StringPayload strPayload;
	    try {
			strPayload = new StringPayload( XMLDocumentUtility.convertToString(Marshaller.newMarshaller().marshal(msg)));
	    } catch(Exception e) {
	    	throw new DispatcherException("Could not marshal message into WPCL." + e);
	    }
	    IMessage messageToSend = new MessageImpl(strPayload);
	    sendBackToAdaptor(messageToSend);
	}
	
	
	/**
	 * send message back to the default adaptor for reprocessing
	 */
	private void sendBackToAdaptor(IMessage msg){
		try {
            logger.debug("Constructing the adaptor request and sending back to adaptor");
            IAdaptor adaptor = AdaptorManager.getInstance().getDefaultAdaptor();
            IAdaptorRequest adaptorRequest = new AdaptorRequestImpl(msg, null);
            logger.debug("Sending message back to Adaptor for reprocessing");
            adaptor.transmit(adaptorRequest);
            logger.debug("The message has been transmitted successfully");
        } catch (Exception ex) {
            // Failures are logged, not rethrown, so processReadMessage carries on after a failed
            // forward.
            logger.warn("Could not sent back to adaptor", ex);
        }
	}
	/*
	 * (non-Javadoc)
	 * @see com.sysavio.workflow.adaptor.dispatcher.TCPReadWriteDispatcher#getDeviceIP()
	 */
	@Override
	protected String getDeviceIP() {
		return "VTPS (" + ((TCPDevice)getDestination()).getIP() + ")";
	}
}
