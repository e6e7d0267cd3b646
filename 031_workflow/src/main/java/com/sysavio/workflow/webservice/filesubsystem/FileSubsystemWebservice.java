package com.sysavio.workflow.webservice.filesubsystem;

import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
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

/**
 * Implements a Workflow Automation service for File Subsystem Operations.
 * <p>
 * Clients pass in WorkflowMessages to this service via the SOAP protocol to perform operations.
 *
 */
public class FileSubsystemWebservice implements ServiceLifecycle
{
    private static final Logger logger = Logger.getLogger(FileSubsystemWebservice.class);
    // UID use when no other UID is known.
    private static final String UNKNOWN_UID = "Unknown UID";
    // The Request handling logic for the webservice.
    private RequestHandler requestHandler = null;
    // The Marshaller used to convert the response.
    private Marshaller marshaller = null;
    // The Message Handler factory to the appropriate file handlers.
    private MessageHandlerFactory mhFactory = null;

    /**
     * This method is called by the server to process the SOAP message.
     * <p>
     * Erroring conditions along the way will result in a valid WorkflowMessage response with Nack type.
     *
     * @param request the SOAP request containing the client message, never null.
     * @param response the SOAP response that will contain the Workflow Message response, never null.
     */
    public void process(SOAPEnvelope request, SOAPEnvelope response)
    {
        WorkflowMessage message = null;
        WorkflowMessage result = null;
        String messageUID = null;
        try
        {
            logger.info("Received soap request: " + request);
            message = requestHandler.parseRequest(request);
            messageUID = message.getMessageUID().getUID();
            logger.info("Received valid Workflow Message with UID: " + messageUID);
            MessageHandler handler = mhFactory.getMessageHandler(messageUID);
            if(message.isAsync())
            {
                result = handleAsyncMessage(handler, message);
            }
            else
            {
                result = handler.handleMessage(message);
            }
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

    /**
     * Handles an asynchronous request.
     *
     * @param handler the message handler to process the message.
     * @param message the workflow message.
     * @return an immediate ACK received generated workflow message.
     */
    private WorkflowMessage handleAsyncMessage(final MessageHandler handler, final WorkflowMessage message)
    {
       logger.debug("Handling Asynchronous Message: " + message.getMessageUID().getUID());
       ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
       service.submit(new Runnable()
       {
          @Override
          public void run()
          {
             WorkflowMessage response = null;
             try
             {
                response = handler.handleMessage(message);
             }
             catch (RuntimeException ex)
             {
                logger.error("Unexpected error when handling asynchronous message.", ex);
                response = generateNackMessage(message, ex);
             }
             logger.info("Response of the operation: " + response);
             handleCallBackMessage(message, response);
          }

       });
       service.shutdown();
       logger.debug("Finished Calling the runnable thread for handling the callback");
       return generateAckReceivedMessage(message);
    }

    /**
     * Handles a callback.
     *
     * @param message the workflow message to be handled.
     * @param result the result workflow message.
     */
    public void handleCallBackMessage(WorkflowMessage message, WorkflowMessage result)
    {
       // send the request to the listener.
       try
       {
          // set UID for the file subsystem async callback
          result.setMessageUID(new MessageUIDImpl("070107"));
          Document resultDoc = Marshaller.newMarshaller().marshal(result);
          IDestination destination = message.getResponseDestination();
          logger.info("Sending to Destination: " + (HTTPDevice)destination);
          send(resultDoc, ((HTTPDevice)destination).getUrl());
       }
       catch (Exception ex)
       {
          logger.error("Failed sending the async response", ex);
       }
    }

    /**
     * Sends a SOAP request to the specified soap url with the provided soap body.
     *
     * @param doc the document to be added to the soap body, never null.
     * @param destinationUrl the SOAP url for sending message, never null.
     */
    private void send(Document doc, String destinationUrl)
    {
        try
        {
            logger.debug("Making SOAP call to " + destinationUrl);

            SOAPMessage message = MessageFactory.newInstance().createMessage();

            //Makes mandatory the presence of SOAP Action attribute with a blank value
            MimeHeaders headers = message.getMimeHeaders();
            headers.addHeader("SOAPAction", "");

            SOAPBody requestBody = message.getSOAPBody();
            requestBody.addDocument(doc);

            SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
            try
            {
                SOAPMessage reply = connection.call(message, destinationUrl);

                SOAPBody body = reply.getSOAPBody();
                if (body.getFault() != null)
                {
                    SOAPFault fault = body.getFault();
                    throw new SOAPException("Got a soap fault in the response: " + fault.getFaultString());
                }
            }
            finally
            {
                connection.close();
            }
        }
        catch (Exception ex)
        {
            logger.error("Could not send SOAP message.", ex);
        }
    }

    /**
     * This method is called when the instance of the service is initialized and started.
     * <p>
     * This is called once at startup.
     *
     * @param context the initialization configuration context, never null.
     * @exception ServiceException when any initialization fails.
     */
    public void init(Object context) throws ServiceException
    {
        logger.debug("Initializing the File Subsystem Service...");
        try
        {
            FileManager.getInstance();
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

    /**
     * This method is called when the service is shutting down.
     * <p>
     * This is called once before this service instance will be discarded.
     */
    public void destroy()
    {
        logger.info("Successfully shutdown the File Subsystem Service.");
    }

    /**
     * Generates a Nack Workflow Message in response to exceptions.
     * <p>
     * Copies the Message UID from the specified message if present otherwise uses an unknown UID marker.
     *
     * @param message the Workflow Message from which to copy UID if present, may be null.
     * @param ex the exception to create the Nack message, never null.
     * @return the generated Nack message, never null.
     */
    private WorkflowMessage generateNackMessage(WorkflowMessage message, Throwable ex)
    {
        WorkflowMessage response = new WorkflowMessage();
        WorkflowPayload payload = new WorkflowPayload();
        response.setPayload(payload);
        response.setType(WorkflowMessage.MessageType.nack);
        if (message != null)
        {
            response.setMessageUID(message.getMessageUID());
            response.setKey(message.getKey());
        }
        else
        {
            response.setMessageUID(new MessageUIDImpl(UNKNOWN_UID));
        }
        payload.putValue("error-message", ex.getMessage());
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        payload.putValue("error-stack", writer.toString());
        return response;
    }

    /**
     * Generates an ACK (received) workflow message.
     * <br>
     * Copies the Message UID from the specified message if present.
     *
     * @param message the message from which UID need to be copied, may be null.
     * @return the generated Ack message (received), never null.
     */
    private WorkflowMessage generateAckReceivedMessage(WorkflowMessage message)
    {
        WorkflowMessage response = new WorkflowMessage();
        WorkflowPayload payload = new WorkflowPayload();
        response.setPayload(payload);
        response.setType(WorkflowMessage.MessageType.ack);
        if (message != null)
        {
            response.setMessageUID(message.getMessageUID());
            response.setKey(message.getKey());
        }
        return response;
    }

    /**
     * adds the SOAP fault to the SOAP response.
     *
     * @param response the SOAP response to which to add the fault, never null.
     * @param ex the exception whose message is set in the soap fault string, never null.
     */
    private void addSOAPFault(SOAPEnvelope response, Throwable ex)
    {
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
