package com.sysavio.workflow.simulator.message;

import com.sysavio.workflow.simulator.util.WFSUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

/**
 * This class is used to dispatch a Message by sending it to the specified
 * service URL. If errors occur when transmitting the data, these details are
 * logged and application will still function.
 * 
 * This class is an asset of the work flow simulator and should not be accessed
 * by external clients.
 */
public final class MessageDispatcher extends MessageHandler {

    /**
     * The SOAPAction property name in the SOAP header.
     */
    private static final String SOAP_ACTION_PROPERTY = "SOAPAction";

    /**
     * The default content-type to use when sending attachments for messages.
     */
    private static final String DEFAULT_CONTENT_TYPE = "text/xml";

    /**
     * The static logger object that will be used to handle logging for this
     * class.
     */
    private static Logger mdLogger = Logger.getLogger(MessageDispatcher.class);

    /**
     * The pool of message threads to use when sending the message requests.
     */
    protected ExecutorService servicePool;

    /**
     * The number of dispatch threads to create for the thread pool.
     */
    private static final int THREAD_POOL_SIZE = 5;

    /**
     * Create the new Message Dispatcher.
     */
    public MessageDispatcher() {
        // initialize our executor thread pool for sending Messages
        mdLogger
                .info("Initializing the Executor ThreadPool used when sending Messages...");
        // Five threads at most; further dispatches wait in the executor's queue and start as
        // threads free up.
        servicePool = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        mdLogger.info("Successfully initializing the Executor ThreadPool.");
    }

    /**
     * Passes the Message instance to the thread pool to be dispatched
     * asynchronously.
     * 
     * @param data
     *            the dispatch data for the message to send.
     */
    public void dispatchMessage(MessageDispatchData data) {

        // Precondition: data and its message are non-null. The ID is read here on the caller's
        // thread, so a null message fails in the caller, not on a pool thread.
        int messageId = data.getMessage().getId();

        mdLogger.debug("Dispatching Message #" + messageId
                + " on the Executor ThreadPool...");

        // Returns at once; sending and response handling run on a pool thread.
        servicePool.execute(new MessageSendThread(data));

        mdLogger.debug("Message Dispatch thread invoked successfully for Message #"
                + messageId);
    }

    /**
     * Inner class represents the send thread that will be submitted to the
     * Executor thread pool for running.
     * 
     */
    private class MessageSendThread implements Runnable {

        /**
         * The data required for sending the Message.
         */
        private MessageDispatchData dispatchData;

        /**
         * The instance logger to be used with thread.
         */
        private Logger intLogger = Logger.getLogger(getClass());

        /**
         * Create the new send thread.
         * 
         * @param data
         *            the data used to send the Message.
         */
        public MessageSendThread(MessageDispatchData data) {
            this.dispatchData = data;
        }

        /**
         * Run the Thread to send the Message Request.
         */
        public void run() {

            // Each run ends in exactly one handleReceivedMessage call. It carries either the
            // server response or an error message, so listeners get a result for every dispatch.
            Message responseMessage = null;
            int messageId = dispatchData.getMessage().getId();

            String log = "Running Message Dispatch Thread to send Message #"
                    + messageId + " using Soap Action: "
                    + dispatchData.getSoapAction()
                    + " to destination URL: " + dispatchData.getDestinationURL();

            intLogger.info(log);

            try {
                responseMessage = sendMessage();

                intLogger
                        .info("Successfully transmitted and received response for Message #"
                                + messageId);

            } catch (MessageDispatchException ex) {

                StringBuffer buf = new StringBuffer();
                buf.append("Failure when attempting to send Message #");
                buf.append(dispatchData.getMessage().getId());
                buf.append(": ");
                buf
                        .append(System.getProperty("line.separator"));
                buf.append(ex.toString());
                buf
                        .append(System.getProperty("line.separator"));

                // Uses the response constructor, so the error text arrives with type Response and
                // the sent message's ID.
                responseMessage = new Message(buf.toString(), new Date(),
                        dispatchData.getMessage().getId());

                // Logged through the class-level logger, not intLogger.
                mdLogger.error(buf.toString(), ex);
            }

            handleReceivedMessage(responseMessage);
        }

        /**
         * Create and transmit the SOAPMessage request containing the content
         * and attachment (if applicable) of the Message Request.
         * 
         * @return the response Message data from the SOAP response.
         * @throws MessageDispatchException
         *             the specified URL for the destination is incorrect or
         *             invalid.
         */
        private Message sendMessage() throws MessageDispatchException {

            int messageId = dispatchData.getMessage().getId();
            Message response = null;
            SOAPConnection soapConnection = null;

            try {
                // Bad syntax raises URISyntaxException; a scheme with no URL handler raises
                // MalformedURLException. Both are wrapped below.
                URL destination = new URI(dispatchData.getDestinationURL())
                        .toURL();

                SOAPMessage soapRequest = createSoapRequestMessage();

                // create a connection to the destination URL and send the
                // message
                SOAPConnectionFactory soapConnFactory = SOAPConnectionFactory
                        .newInstance();

                // The connection is opened only after the request is built. If building fails,
                // soapConnection stays null and the finally block skips close.
                soapConnection = soapConnFactory.createConnection();

                // Blocks this pool thread until the response arrives or the call fails.
                SOAPMessage soapResponse = soapConnection.call(soapRequest,
                        destination);

                response = createOutputResponseMessage(soapResponse);

            } catch (MalformedURLException ex) {

                String error = "The specified URL to send the message to is invalid: "
                        + dispatchData.getDestinationURL();
                throw new MessageDispatchException(error, ex);

            } catch (URISyntaxException ex) {

                String error = "The specified URL to send the message to is invalid."
                        + dispatchData.getDestinationURL();
                throw new MessageDispatchException(error, ex);

            } catch (SOAPException ex) {

                String error = "Failed to transmit SOAP Message #" + messageId
                        + ".";
                throw new MessageDispatchException(error, ex);

            } finally {

                // A close failure is only logged, so it never replaces the result or the exception
                // from the try block.
                try {
                    if (soapConnection != null) {
                        soapConnection.close();
                    }

                } catch (SOAPException ex) {
                    String error = "Failed to close the Soap Connection when sending Message #"
                            + messageId;
                    intLogger.warn(error, ex);
                }
            }

            return response;
        }

        /**
         * Creates the SOAP message for this request and sets the SOAPAction
         * header and request content. If the user specified a file to attach to
         * the Message, that will also be included in the SOAP message.
         * 
         * @return the SOAP message to be sent to the destination URL.
         * @throws MessageDispatchException
         *             the SOAP message could not be properly created.
         */
        private SOAPMessage createSoapRequestMessage()
                throws MessageDispatchException {

            int messageId = dispatchData.getMessage().getId();
            SOAPMessage soapMessage = null;

            try {
                // create the new Soap Message for this message request
                MessageFactory messageFactory = MessageFactory.newInstance();
                soapMessage = messageFactory.createMessage();

                // set the SOAP Action header for this message
                String soapAction = dispatchData.getSoapAction();
                // Sent as a MIME (transport) header, not inside the SOAP envelope.
                soapMessage.getMimeHeaders().addHeader(SOAP_ACTION_PROPERTY,
                        soapAction);

                // set the soap message content for the SOAP message part body
                SOAPPart soapPart = soapMessage.getSOAPPart();
                String messageContent = dispatchData.getMessage().getContent();

                // The content must be a complete SOAP envelope in XML, because it replaces the
                // whole SOAP part.
                soapPart.setContent(new StreamSource(new StringReader(
                        messageContent)));

                // add the file attachment, if the user specified one for this
                // message
                if (dispatchData.getMessage().hasAttachment()) {

                    String attachment = dispatchData.getMessage()
                            .getAttachmentFile();

                    // The whole file is read into memory as text. A read failure aborts the entire
                    // send.
                    String attachmentContent = getAttachmentContent(attachment);

                    // create the new attachment part and add it to the
                    // soap message for this request
                    AttachmentPart part = soapMessage
                            .createAttachmentPart(attachmentContent,
                                    DEFAULT_CONTENT_TYPE);
                    // The attachment always goes out as text/xml, whatever the file holds.
                    soapMessage.addAttachmentPart(part);
                }

            } catch (SOAPException ex) {

                String error = "Failed to create the Soap Message to send for Message #"
                        + messageId;
                throw new MessageDispatchException(error, ex);
            }

            return soapMessage;
        }

        /**
         * Reads the file attached to this Message for transmission.
         * 
         * @param attachmentFilePath
         *            path to the attachment file.
         * @return the contents of the attachment file.
         * @throws MessageDispatchException
         *             an error occured when reading the attached file.
         */
        private String getAttachmentContent(String attachmentFilePath)
                throws MessageDispatchException {

            // A relative path resolves against the process working directory.
            File attachFile = new File(attachmentFilePath);
            String attachmentContent = null;

            try {
                attachmentContent = WFSUtility.readFileContents(attachFile);

            } catch (FileNotFoundException ex) {

                String error = "Failed to find attachment file on the file system: "
                        + attachFile.getAbsolutePath();
                throw new MessageDispatchException(error, ex);

            } catch (IOException ex) {

                String error = "Failed to read the attachment file: "
                        + attachFile.getAbsolutePath();
                throw new MessageDispatchException(error, ex);
            }

            return attachmentContent;
        }

        /**
         * Creates the response Message instance from the content that was
         * received from the server after successfully sending the SOAP Message
         * request.
         * 
         * @param soapResponse
         *            the response SOAP message received from the service.
         * @return the response Message created for this Message request.
         * @throws MessageDispatchException
         *             an error occurred when reading the response SOAP message.
         */
        private Message createOutputResponseMessage(SOAPMessage soapResponse)
                throws MessageDispatchException {

            int messageId = dispatchData.getMessage().getId();
            StringWriter writer = new StringWriter();
            Message response = null;

            try {
                // create a transformer factory and prepare the response SOAP
                // content to be written to the output
                TransformerFactory transformerFactory = TransformerFactory
                        .newInstance();

                Source contentSource = soapResponse.getSOAPPart().getContent();
                Result contentResult = new StreamResult(writer);
                Transformer transformer = transformerFactory.newTransformer();
                // An identity Transformer (no stylesheet) copies the response SOAP part into the
                // writer as text, unchanged.
                transformer.transform(contentSource, contentResult);

                response = new Message(writer.toString(), new Date(), messageId);

            } catch (SOAPException ex) {

                String error = "Failed to read the response SOAP message when sending Message #"
                        + messageId;
                throw new MessageDispatchException(error, ex);

            } catch (Exception ex) {

                String error = "Failed to read the response SOAP message when sending Message #"
                        + messageId;
                throw new MessageDispatchException(error, ex);
            }

            return response;
        }
    }
}
