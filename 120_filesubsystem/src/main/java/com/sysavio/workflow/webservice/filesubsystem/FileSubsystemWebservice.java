/*
 * Exposes the file subsystem as a SOAP endpoint. The container calls init to build the request
 * parser, marshaller and handler factory, then calls process for each request. process parses the
 * envelope into a WorkflowMessage and picks a handler by the message UID. It either runs the
 * handler inline or hands it to a background thread and answers with an ack at once. Any failure
 * during handling becomes a nack, and a failure while writing the reply becomes a SOAP fault.
 * Asynchronous results are posted as a fresh SOAP call to the request's response destination, and
 * errors there are only logged.
 */
package com.sysavio.workflow.webservice.filesubsystem;

import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.IMessageKey;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessage.MessageType;
import com.sysavio.workflow.message.util.MarshalException;
import com.sysavio.workflow.message.util.Marshaller;
import com.sysavio.workflow.webservice.filesubsystem.messagehandler.MessageHandler;
import com.sysavio.workflow.webservice.filesubsystem.messagehandler.MessageHandlerConfigurationException;
import com.sysavio.workflow.webservice.filesubsystem.messagehandler.MessageHandlerFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.xml.rpc.ServiceException;
import javax.xml.rpc.server.ServiceLifecycle;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class FileSubsystemWebservice implements ServiceLifecycle {

    private static final Logger logger = Logger.getLogger(FileSubsystemWebservice.class);

    /**
     * UID given to ack and nack replies when the request could not be parsed into a message.
     */
    private static final String UNKNOWN_UID = "Unknown UID";

    /**
     * These three fields stay null until init succeeds. A process call made before that fails with
     * a NullPointerException, which the generic catch turns into a nack.
     */
    private RequestHandler requestHandler = null;
    
    private Marshaller marshaller = null;

    private MessageHandlerFactory mhFactory = null;


    public FileSubsystemWebservice()
    {
    }


    /**
     * Never throws to the container: every outcome ends with either a marshalled WorkflowMessage
     * or a SOAP fault in the response body.
     */
    public void process(SOAPEnvelope request, SOAPEnvelope response)
    {

        WorkflowMessage message = null;
        WorkflowMessage result = null;
        String messageUID = null;
        try
        {
            logger.info("Received soap request: " + request);
            // If parsing fails, message stays null, so the nack built below falls back to the
            // unknown UID and a null key.
            message = requestHandler.parseRequest(request);
            messageUID = message.getMessageUID().getUID();
            logger.info("Received valid Workflow Message with UID: " + messageUID);
            MessageHandler handler = mhFactory.getMessageHandler(messageUID);
            // The factory decides per UID whether the handler runs inline or on a background
            // thread. For the asynchronous case it also supplies the UID that the later
            // notification will carry.
            if (mhFactory.isMessageAsynchronous(messageUID))
            {
                String responseUID = mhFactory.getResponseUID(messageUID);
                result = handleAsyncMessage(handler, message, responseUID);

            }
            else
            {
                result = handler.handleMessage(message);
            }

            // A handler that returns null fails here with a NullPointerException, and the generic
            // catch replaces it with a nack, so result is never null when marshalled below.
            logger.info("Sending response UID: " + result.getMessageUID());

        }
        catch (OperationException oe)
        {
            logger.error("Failed to Parse the request and read the Workflow Message.", oe);
            result = generateNackMessage(message, oe);
        }
        catch (MessageHandlerConfigurationException mhce)
        {
            logger.error("Failed to load the Message Handler for the UID: " + messageUID, mhce);
            result = generateNackMessage(message, mhce);
        }
        catch (Exception ex)
        {
            logger.error("Unexpected error when processing SOAP request for File Subsystem.", ex);
            result = generateNackMessage(message, ex);
        }

        try
        {
            SOAPBody body = response.getBody();
            body.addDocument(marshaller.marshal(result));
        }
        catch (SOAPException ex)
        {
            logger.error("Failed to add the Workflow Message response to the SOAP response.", ex);
            // If the reply cannot be written, the client gets a SOAP fault carrying only the
            // exception message.
            addSOAPFault(response, ex);
        }
        catch (MarshalException ex)
        {
            logger.error("Failed to marshal the Workflow Message response.", ex);
            addSOAPFault(response, ex);
        }
        catch (Exception ex)
        {
            logger.error("Unexpected error when writing the Workflow Message response.", ex);
            addSOAPFault(response, ex);
        }
    }

    private WorkflowMessage handleAsyncMessage(final MessageHandler handler,
    		final WorkflowMessage message,
    		final String responseUID) {
        
    	logger.debug("Handling Asynchronous Message: " + message.getMessageUID().getUID());            
        
    	// Each asynchronous message gets its own single-thread executor, so these messages do not
    	// queue behind one another. The shutdown right after submit lets the submitted task finish
    	// and then lets the thread exit, without this method waiting.
    	ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
        service.submit(new Runnable() {
            
            public void run()
            {
                WorkflowMessage response = null;
                try
                {
                    // Only RuntimeException is converted to a nack; an Error thrown by the handler
                    // ends the task and no callback is sent.
                    response = handler.handleMessage(message);
                }
                catch (RuntimeException ex)
                {
                    logger.error("Unexpected error when handling asynchronous message.", ex);
                    response = generateNackMessage(message, ex);
                }

                // Since we might be returning ACK messages from the handlers
                // the UID associated with the response might not be available.
                // So, we will set the UID here.  
                response.setMessageUID(new MessageUIDImpl(responseUID));
                
                // ack messages don't make sense in the callback case, so let's set to notification
                // also, if nack, we dont need to override, we need to keep it nack to inform downstream
                if (response.getType() != MessageType.nack)
                {
                    // For example, an ack from the handler goes out as a notification, while a
                    // nack keeps its type. Both carry responseUID rather than the request UID.
                    response.setType(MessageType.notification);
                }
                    
                logger.info("Response of the operation: " + response);
                handleCallBackMessage(message, response);
            }
        });

        // submit a shutdown after processing is finished
        service.shutdown();
        
        logger.debug("Finished Calling the runnable thread for handling the callback");
        
        // Make a ack reply message to return to the sender
        return generateAckReceivedMessage(message);
    }
    
    /**
     * Runs on the worker thread. The response destination must be an HTTPDevice, and any other
     * kind fails the cast. That failure, and any marshalling or sending error, is only logged, so
     * the sender is never told the callback was lost.
     */
    public void handleCallBackMessage(WorkflowMessage message, WorkflowMessage result)
    {
        try
        {
            Document resultDoc = Marshaller.newMarshaller().marshal(result);
            IDestination destination = message.getResponseDestination();
            logger.info("Sending to Destination: " + (HTTPDevice) destination);
            send(resultDoc, ((HTTPDevice) destination).getUrl());
        }
        catch (Exception ex)
        {
            logger.error("Failed sending the async response",ex);
        }
    }
    
    /**
     * Posts doc as the body of a new SOAP message to destinationUrl and checks the reply only for
     * a fault; every failure is logged and swallowed.
     */
    private void send(Document doc, String destinationUrl)
    {
        try {
            logger.debug("Making SOAP call to " + destinationUrl);
            SOAPMessage message = MessageFactory.newInstance().createMessage();
            MimeHeaders headers = message.getMimeHeaders(); 
            // An empty SOAPAction header is still sent, since SOAP 1.1 over HTTP expects the
            // header to be present.
            headers.addHeader("SOAPAction", "");

            SOAPBody requestBody = message.getSOAPBody();
            requestBody.addDocument(doc);
            SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
            try
            {
                SOAPMessage reply = connection.call(message, destinationUrl);

                SOAPBody body = reply.getSOAPBody(); 
                // A fault in the reply is rethrown only so the outer catch logs it with the fault
                // string; it never leaves this method.
                if (body.getFault() != null)
                {
                    SOAPFault fault = body.getFault();
                    throw new SOAPException("Got a soap fault in the response: " + fault.getFaultString());
                }
            }
            finally
            {
                // Closed in finally so the connection is released whether the call succeeds,
                // returns a fault or throws.
                connection.close();
            }
        }
        catch (Exception ex) 
        {
            logger.error("Could not send SOAP message.", ex);
        }
    }    

    /*
     * (non-Javadoc)
     * @see javax.xml.rpc.server.ServiceLifecycle#init(java.lang.Object)
     */
    public void init(Object context) throws ServiceException
    {
        logger.debug("Initializing the File Subsystem Service...");
        // Any failure building the three collaborators is rethrown as ServiceException, so the
        // service does not start with null fields.
        try
        {
            requestHandler = RequestHandler.getInstance();
            marshaller = Marshaller.newMarshaller();
            mhFactory = MessageHandlerFactory.getInstance();
        }
        catch (Exception ex)
        {
            String msg = "Failed to initialize the File Subsystem Service.";
            logger.error(msg, ex);
            throw new ServiceException(msg, ex);
        }

        logger.info("Successfully initialized the File Subsystem Service.");

    }

    /*
     * (non-Javadoc)
     * @see javax.xml.rpc.server.ServiceLifecycle#destroy()
     */
    public void destroy()
    {
        // nothing to be done on shutdown for the time being.
        logger.info("Successfully shutdown the File Subsystem Service.");
    }

    /**
     * Builds a nack that echoes the request's UID and key when a request exists, and records the
     * exception message plus the tail of its stack trace.
     */
    private WorkflowMessage generateNackMessage(WorkflowMessage message, Throwable ex)
    {
        IMessageUID uid = (message != null) ? message.getMessageUID() : new MessageUIDImpl(
            UNKNOWN_UID);
        IMessageKey key = (message != null) ? message.getKey() : null;

        WorkflowMessage response = new WorkflowMessage(uid, key, MessageType.nack);
        response.putValue("error-message", ex.getMessage());
        
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        
        // Keeps only the last 1000 characters of the trace. A 2500-character trace gives
        // startIndex 1500 and the substring from 1500 to 2500, while an 800-character trace gives
        // 0 and is kept whole.
        int startIndex = writer.toString().length() > 1000 ? writer.toString().length() -1000 : 0;
        response.putValue("error-stack", 
                new StringBuffer(writer.toString()).substring(startIndex, writer.toString().length()));

        return response;
    }


    /**
     * Immediate reply for an asynchronous request: an ack with the request's UID and key and no
     * values. The handler's real result follows later through the callback.
     */
    private WorkflowMessage generateAckReceivedMessage(WorkflowMessage message)
    {
        IMessageUID uid = (message != null) ? message.getMessageUID() : new MessageUIDImpl(
            UNKNOWN_UID);
        IMessageKey key = (message != null) ? message.getKey() : null;
        WorkflowMessage response = new WorkflowMessage(uid, key, MessageType.ack);
        return response;
    }

    /**
     * If the fault itself cannot be added, the error is only logged, and the response may go out
     * with neither a message nor a fault.
     */
    private void addSOAPFault(SOAPEnvelope response, Throwable ex) {
        try
        {
            SOAPBody body = response.getBody();
            SOAPFault fault = body.addFault();
            fault.setFaultString(ex.getMessage());
        }
        catch (SOAPException se)
        {
            logger.error("Failed to write the SOAP Fault in the response.", se);
        }
    }

}
