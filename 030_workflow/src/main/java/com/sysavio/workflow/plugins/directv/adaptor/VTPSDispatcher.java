package com.sysavio.workflow.plugins.directv.adaptor;

import com.sysavio.workflow.adaptor.AdaptorRequestImpl;
import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.IAdaptorService;
import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.adaptor.dispatcher.DispatcherException;
import com.sysavio.workflow.adaptor.dispatcher.TCPReadWriteDispatcher;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.ISource;
import com.sysavio.workflow.comm.TCPDevice;
import com.sysavio.workflow.core.service.ServiceRegistry;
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
 *
 * This dispatcher is responsible for sending requests to VTPS. This class
 * is also responsible for checking asynchronous events or status of a request
 * based on VTPS's messages.
 *
 */
public class VTPSDispatcher extends TCPReadWriteDispatcher {
 
    private static final Logger logger =
                        Logger.getLogger(VTPSDispatcher.class);
    /**
     * Starts as an idle thread so that a PONG arriving before any PING interrupts nothing that
     * matters.
     */
    private volatile Thread pingThread = new Thread();
    /**
     * Guards changes to pingThread between the sending and the reading threads.
     */
    private final Object pingLock = new Object();
    /**
     * Stays at -1 until the first PING reads the configured value.
     */
    private int pingResponseTimeout = -1;

    /**
     * Construct a VTPSDispatcher instance.
     * 
     * @param c     IDispatcherConfiguration.
     * @param destination TCP destination Socket.
     */
    public VTPSDispatcher(final IDispatcherConfiguration c,
                                final IDestination destination) {
        super(c, destination);
    }

    /**
     * Overide the sendMessage to handle the case where we are
     * sending a AYT (Are You There) message.
     * 
     * @param   msg message to send.
     * @return  a Tcpmessage instance.
     * @throws  DispatcherException if we receive a non-TCPPayload message,
     *          or are trying to send anything other than a PING command.
     */
    @Override
    protected TCPMessage sendMessage(final IMessage msg)
            throws DispatcherException {

        if (msg.getPayload() instanceof TCPPayload) {
            String payload = msg.getPayload().getContent();
            // Only a payload exactly equal to PING is sent; null or any other text is rejected.
            if (payload != null && payload.equals(VTPSResponseMessageConstants.PING.toString())) {
                // Send out the Are You There (AYT) command.
                try {
                    // The timeout is re-read for every PING. A missing or non-numeric value throws
                    // NumberFormatException, which is wrapped below.
                    setPingResponseTimeout();
                    // Recorded before writing, because the listener wakes this thread with
                    // interrupt() when the PONG arrives.
                    synchronized (pingLock) {
                        pingThread = Thread.currentThread();
                    }
                    logger.debug("Sending : " + payload);
                    getWriter().println(payload);
                } catch (Exception ex) {
                    throw new DispatcherException("Could not send message", ex);
                }
                // Now wait for a response.
                return getResponseForPing();
            } else {
                throw new DispatcherException("Cannot handle anything " 
                        + "other than PING for now, payload was: " + payload);
            }
        } else {
            throw new DispatcherException(
                    "Cannot handle anything other than TCPPayload");
        }
    }

    /**
     * Look up the ResponseTimeout from the dispatcher configuration,
     *  and set the ping response timeout
     */
    protected void setPingResponseTimeout() {
        String pingResponseTimeoutString = getConfiguration().
            getParameterValue(VTPSResponseMessageConstants.ResponseTimeout
            .toString());
        // The value is in seconds; for example, "5" makes the ping wait sleep 5000 ms.
        pingResponseTimeout = Integer.parseInt(pingResponseTimeoutString);
    }

    /**
     *  Waits for the PONG response to a previously sent AYT (Are You there?)
     *  command. The listener interrupts the waiting thread when the PONG
     *  arrives.
     *
     * @return TCPMessage the response TCPMessage
     *             from the socket
     * @throws DispatcherException Thrown if we timeout waiting for the
     * PONG response.
     */
    protected TCPMessage getResponseForPing() throws DispatcherException {

        try {
            logger.debug("Sent PING to destination: " + 
                getDestination() + " , waiting for PONG for "
                   + pingResponseTimeout + " seconds ..." );
            // Being interrupted is the success signal. If the sleep runs its full length, no PONG
            // arrived in time.
            Thread.sleep(pingResponseTimeout * 1000);
            synchronized (pingLock) {
                pingThread = new Thread();
            }
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
        } catch (InterruptedException ie) {

            logger.debug("After interupting the thread, sending response for "
                + "PING");
            // send OK PING response, we have sent a PING previously and
            // we will find this out in the listener method
            TCPPayload responsePayload = new TCPPayload(VTPSResponseMessageConstants.PONG.toString());
            // The reply is built locally as a fixed PONG; the received line's text is not passed
            // on.
            TCPMessage responseMessage = new TCPMessage(responsePayload);
            return responseMessage;
        }

        // This is reached only when the sleep finished without an interrupt.
        throw new DispatcherException("PING Response timed out");
    }

    /**
     * Process all messages that are coming in asynchronously and in response
     * to sending a message, asynchronous messages will look like the following:
     *
     *
     * 183 Successful IC initialization.20:14
     * 102 Firmware (build 20100204-160819) started.
     * 102 TimeZone is CST6CDT.
     * 183 Successful command completion
     * 185 Successful Media Loading: Silver, Content_Id=00000001, Port=0.00:30
     * 180 85% complete, please stand by....
     * 180 100% complete, please stand by....
     * 183 Successful Media Loading: Silver, Content_Id=00000001, Port=0.
     * 413 Switch was not enabled because there are no routers ready for
     *     switching.
     * 181 Conflicting command, Core-The previous command for playlist 1 has not
     *  completed, it is still processing.Loading!
     *
     * @param readString    string message from the socket in ReadWriter.
     * @throws DispatcherException    Thrown if we cannot process the PONG
     * response.
     */
    protected void processReadMessage(final String readString)
                            throws DispatcherException {

        logger.debug("Processing the message: " + readString);
        // Lines shorter than three characters are ignored. For example, "183 Successful command
        // completion" gives code 183 and the text "Successful command completion". A non-numeric
        // prefix throws NumberFormatException out of this method.
        if (readString.length() >= 3) {
            int responseCode = Integer.parseInt(readString.substring(0, 3));
            String responseString = readString.substring(3).trim();
            logger.debug("Responsecode:" + responseCode + " ResponseString:"
                                            + responseString);

            // The ranges are tested in this order, so if two ranges overlap, the first match
            // decides the branch.
            if (VTPSResponseConstants.PERCENTAGE_COMPLETE.
                                    isWithinRange(responseCode)) {
                logger.debug("Received Percentage complete... "
                                + "sending back to adaptor...");
                // The whole line, code included, is forwarded to the adaptor.
                analyzeStatusMessage(readString);
            } else if (
                VTPSResponseConstants.ASYNCHRONOUS_EVENT_FAILURE_MESSAGES.
                        isWithinRange(responseCode)) {
                logger.debug("Received a asynchronous event error message..."
                                         + " sending back to adaptor...");
                analyzeStatusMessage(readString);
            } else if (VTPSResponseConstants.SUCCESSFUL_COMMAND_COMPLETION.
                                    isWithinRange(responseCode)) {
                logger.debug("Reponse code is within the successful command "
                                    + "completion");

                // PONG is matched anywhere in the text of a success-range line.
                if (responseString.indexOf(VTPSResponseMessageConstants.PONG.toString()) != -1) {
                    synchronized (pingLock) {
                        pingThread.interrupt();
                        pingThread = new Thread();
                    }
                }
            } else if (VTPSResponseConstants.ERROR_MESSAGES.
                                    isWithinRange(responseCode)) {
                if (responseString.indexOf(VTPSResponseMessageConstants.Disconnect.toString()) != -1) {
                    logger.info("Received disconnect");
                    destroy();
                } else {
                    logger.warn("Cannot handle error message: " + readString);
                }
            } else if (VTPSResponseConstants.APPLICATION_DOWN.
                                    isWithinRange(responseCode)) {
                logger.info("Received application down");
                destroy();
            } else {
                logger.debug("Not Handling the message: " + readString);
            }
        }
    }

    /**
     * Sends a STATUS message back to the adaptor that handles its UID.
     * 
     * @param responseString String STATUS message.
     * @throws            DispatcherException if something went wrong
     * in sending the message.
     */
    private void analyzeStatusMessage(final String responseString)
                            throws DispatcherException {

        // Every status message carries the same fixed UID.
        IMessageUID messageUID = new MessageUIDImpl(VTPSResponseMessageConstants.STATUS_MESSAGE_FAKE_UID.
                                        toString());
        // The destination doubles as the message source, so the adaptor sees the VTPS device as
        // the origin.
        ISource source = (ISource)getDestination();
        WorkflowMessage msg = new WorkflowMessage(messageUID);
        msg.putValue(VTPSResponseMessageConstants.CONTENT.toString(), responseString);
        msg.setSource(source);
        StringPayload strPayload;

        try {

            strPayload = new StringPayload(XMLDocumentUtility
            .convertToString(Marshaller.newMarshaller().marshal(msg)));

        } catch (Exception e) {
            // The cause is appended as text, not chained as the exception's cause.
            throw new DispatcherException("Could not marshal message into WPCL."
                     + e);
        }

        IMessage messageToSend = new MessageImpl(strPayload);
        sendBackToAdaptor(messageToSend);
    }

    /**
     * Used to send a asynchronous message back to the adaptor.
     * @param msg IMessage message with the response payload.
     */
    private void sendBackToAdaptor(final IMessage msg) {

        try {
        logger.debug("Constructing the adaptor request and sending back"
                + " to adaptor");
        IAdaptorRequest adaptorRequest = new AdaptorRequestImpl(msg);
        IAdaptor adaptor = ServiceRegistry.getDefault().lookup(IAdaptorService.class)
            .getRegistry().getAdaptor(adaptorRequest);
        logger.debug("Sending message back to Adaptor for reprocessing");
        adaptor.transmit(adaptorRequest);
        logger.debug("The message has been transmitted successfully");

        } catch (Exception ex) {
            // Failures are only logged, so the reader goes on processing later lines.
            logger.warn("Could not sent back to adaptor", ex);
        }
    }

    /**
     *
     * Get the dispatcher device hostname, for asynch responses
     * from the VTPS, we ditch the hostname and return the VTPS IP
     * in the name.
     *
     * @return device hostname
     */
    protected String getDeviceIP() {
        // This returns "VTPS (" followed by the device IP and ")", in place of the hostname.
        return "VTPS (" + ((TCPDevice)getDestination()).getIP() + ")";
    }
}
