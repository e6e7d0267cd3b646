/*
 * Base for SOAP endpoints that turn each incoming envelope into a WorkflowMessage, dispatch it to
 * the handler configured for its UID, and write the marshalled result into the response envelope.
 * init must run before process, because it creates the request handler, marshaller and handler
 * factory that process uses. Subclasses choose the configuration namespace and directory through
 * the two abstract setters called by the constructor. A synchronous message is answered with its
 * handler's result. An asynchronous one gets an immediate ack while a background thread runs the
 * handler and posts the outcome to the message's HTTP response destination. Failures while
 * handling become a nack; failures while writing the reply become a SOAP fault.
 */
package com.sysavio.workflow.webservice.common;

import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.IMessageKey;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessage.MessageType;
import com.sysavio.workflow.message.util.MarshalException;
import com.sysavio.workflow.message.util.Marshaller;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.exception.MessageHandlerConfigurationException;
import com.sysavio.workflow.webservice.common.exception.OperationException;
import com.sysavio.workflow.webservice.common.messagehandler.MessageConfiguration;
import com.sysavio.workflow.webservice.common.messagehandler.MessageHandler;
import com.sysavio.workflow.webservice.common.messagehandler.MessageHandlerFactory;
import com.sysavio.workflow.webservice.common.util.FileExistenceHelper;
import com.sysavio.workflow.webservice.common.util.FilePathResolver;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.xml.rpc.ServiceException;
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

public abstract class AbstractWebService {

  /** Logger to use for this class. */
  protected static final Logger logger = Logger.getLogger(AbstractWebService.class);

  /**
   * UID given to nack and ack messages when no request message could be parsed.
   */
  protected static final String UNKNOWN_UID = "Unknown UID";
  protected RequestHandler requestHandler = null;
  protected Marshaller marshaller = null;
  protected MessageHandlerFactory mhFactory = null;
  protected String configDir;
  protected String configNameSpace;

  protected static final String FILESUBSYSTEM_CONFIG_NAME_SPACE_KEY =
      "FILESUBSYSTEM_CONFIG_NAME_SPACE_KEY";
  protected static final String IMAGEMAGICK_CONFIG_NAME_SPACE_KEY =
      "IMAGEMAGICK_CONFIG_NAME_SPACE_KEY";
  protected static final String FFMPEG_CONFIG_NAME_SPACE_KEY = "FFMPEG_CONFIG_NAME_SPACE_KEY";

  /**
   * Namespace lookup by key, filled once in the static block below and shared by all instances.
   */
  protected static Map<String, String> configNameSpaceMap = new HashMap<>();

  static {
    configNameSpaceMap.put(FILESUBSYSTEM_CONFIG_NAME_SPACE_KEY,
        "http://www.tandergtv.com/workflow/filesubsystem/messagehandlerconfiguration");

    configNameSpaceMap.put(IMAGEMAGICK_CONFIG_NAME_SPACE_KEY,
        "http://www.ericsson.com/workflow/imagemagick/messagehandlerconfiguration");

    configNameSpaceMap.put(FFMPEG_CONFIG_NAME_SPACE_KEY,
        "http://www.ericsson.com/workflow/ffmpeg/messagehandlerconfiguration");
  }

  public AbstractWebService() {
    // Both setters run before init, so configNameSpace and configDir are ready when init builds
    // the MessageHandlerFactory.
    setConfigNameSpace();
    setConfigDir();
  }

  abstract protected void setConfigNameSpace();
  abstract protected void setConfigDir();

  /**
   * Works in two phases. The first try produces result, and each exception it catches is turned
   * into a nack. The second try marshals result into the response body and turns its own failures
   * into a SOAP fault.
   */
  public void process(SOAPEnvelope request, SOAPEnvelope response) {
    WorkflowMessage message = null;
    WorkflowMessage result = null;
    String messageUID = null;
    try {

      logger.info("Received soap request: " + request);

      // Check the message format and get the workflow message from the SOAP.
      message = requestHandler.parseRequest(request);
      // Declared outside the try so the catch blocks can log it; it is null when parsing failed.
      messageUID = message.getMessageUID().getUID();
      logger.info("Received valid Workflow Message with UID: " + messageUID);

      // Check path and file existence, if configured to do so.
      MessageConfiguration config = mhFactory.getMessageConfiguration(messageUID);
      // When enabled, the file paths named by the configured parameters are resolved from the
      // message and checked, with retries, before any handler runs. A failure here lands in the
      // catch blocks below and produces a nack.
      if (config.isCheckFileExist()) {
        logger.debug(String.format("The message of %s is configured to check the file existence.", messageUID));
        Set<String> filePaths = FilePathResolver.resolve(message, config.getPathParamList());
        FileExistenceHelper.getInstance().checkFileExistenceWithRetry(filePaths);
      } else {
          logger.debug(String.format("The message of %s is not configured to check the file existence.", messageUID));
      }

      // Get the message handler for this message.
      MessageHandler handler = mhFactory.getMessageHandler(messageUID);

      // If this message is asynchronous, send first an Acknowledge back to the caller, then handle
      // the message in a different thread.
      if (mhFactory.isMessageAsynchronous(messageUID)) {
        // The response UID configured for this request UID is the UID the later callback message
        // will carry.
        String responseUID = mhFactory.getResponseUID(messageUID);
        result = handleAsyncMessage(handler, message, responseUID);
      } else {
        result = handler.handleMessage(message);
      }
      logger.info("Sending response UID: " + result.getMessageUID());

    } catch (OperationException oe) {
      logger.error("Failed to Parse the request and read the Workflow Message.", oe);
      // message can be null here when parsing failed; generateNackMessage then uses the unknown
      // UID and a null key.
      result = generateNackMessage(message, oe);

    } catch (MessageHandlerConfigurationException mhce) {
      logger.error("Failed to load the Message Handler for the UID: " + messageUID, mhce);
      result = generateNackMessage(message, mhce);

    } catch (FileManagementException fme) {
      logger.error("Files can not be found.", fme);
      result = generateNackMessage(message, fme);

    } catch (Exception ex) {
      logger.error("Unexpected error when processing SOAP request for web service.", ex);
      result = generateNackMessage(message, ex);
    }

    try {
      // Build the SOAP response.
      SOAPBody body = response.getBody();
      // For an asynchronous message this marshals the immediate ack, not the final outcome.
      body.addDocument(marshaller.marshal(result));

      // A failed asynchronous message also gets the nack sent to its callback destination.
      if (result.getType() == MessageType.nack && mhFactory.isMessageAsynchronous(messageUID)) {
        String responseUID = mhFactory.getResponseUID(messageUID);
        // The nack is given the response UID only after it has been marshalled into the SOAP
        // reply. The reply therefore keeps the request UID, while the callback carries the
        // response UID.
        result.setMessageUID(new MessageUIDImpl(responseUID));
        handleCallBackMessage(message, result);
      }

    } catch (SOAPException ex) {
      logger.error("Failed to add the Workflow Message response to the SOAP response.", ex);
      addSOAPFault(response, ex);

    } catch (MarshalException ex) {
      logger.error("Failed to marshal the Workflow Message response.", ex);
      addSOAPFault(response, ex);

    } catch (Exception ex) {
      logger.error("Unexpected error when writing the Workflow Message response.", ex);
      addSOAPFault(response, ex);
    }
  }

  /**
   * Creates a new single-thread executor for each message. Calling shutdown right after submit
   * lets the submitted task finish and then releases the thread, so no executor outlives the call.
   * Returns at once with an ack carrying the request's UID and key.
   */
  private WorkflowMessage handleAsyncMessage(final MessageHandler handler,
      final WorkflowMessage message,
      final String responseUID) {
    logger.debug("Handling Asynchronous Message: " + message.getMessageUID().getUID());
    ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();

    service.submit(() -> {
      WorkflowMessage response;
      try {
        response = handler.handleMessage(message);
      } catch (RuntimeException ex) {
        logger.error("Unexpected error when handling asynchronous message.", ex);
        response = generateNackMessage(message, ex);
      }
      response.setMessageUID(new MessageUIDImpl(responseUID));
      // A successful result is sent as a notification rather than an ack; a nack keeps its type.
      if (response.getType() != MessageType.nack) {
        response.setType(MessageType.notification);
      }
      logger.info("Response of the operation: " + response);
      handleCallBackMessage(message, response);
    });

    service.shutdown();
    logger.debug("Finished Calling the runnable thread for handling the callback");
    return generateAckReceivedMessage(message);
  }

  /**
   * Marshals with a new Marshaller rather than the shared field, and casts the destination to
   * HTTPDevice. Any failure, including a ClassCastException for another destination type, is
   * logged and not rethrown.
   */
  public void handleCallBackMessage(WorkflowMessage message, WorkflowMessage result) {
    try {
      Document resultDoc = Marshaller.newMarshaller().marshal(result);
      IDestination destination = message.getResponseDestination();
      logger.info("Sending to Destination: " + (HTTPDevice) destination);

      // Currently we only support HTTPDevice (vs. queue):
      send(resultDoc, ((HTTPDevice) destination).getUrl());

    } catch (Exception ex) {
      logger.error("Failed sending the async response", ex);
    }
  }

  /**
   * Posts the document as the body of a new SOAP message with an empty SOAPAction header, and
   * treats a fault in the reply as an error. Every error is only logged, so the caller gets no
   * signal when delivery fails.
   */
  private void send(Document doc, String destinationUrl) {
    try {
      logger.debug("Making SOAP call to " + destinationUrl);
      SOAPMessage soapMessage = MessageFactory.newInstance().createMessage();
      MimeHeaders messageHeaders = soapMessage.getMimeHeaders();
      messageHeaders.addHeader("SOAPAction", "");

      SOAPBody requestBody = soapMessage.getSOAPBody();
      requestBody.addDocument(doc);

      // Make a connection and call messageHandler on the SOAPMessage.
      SOAPConnectionFactory fac = SOAPConnectionFactory.newInstance();
      SOAPConnection conn = fac.createConnection();
      try {
        SOAPMessage wsResponse = conn.call(soapMessage, destinationUrl);

        SOAPBody body = wsResponse.getSOAPBody();
        if (body.getFault() != null) {
          SOAPFault fault = body.getFault();
          throw new SOAPException("Got a soap fault in the response: " + fault.getFaultString());
        }
      } finally {
        // Closed in finally so a fault or transport error does not leave the connection open.
        conn.close();
      }

    } catch (Exception ex) {
      logger.error("Could not send SOAP message.", ex);
    }
  }

  private WorkflowMessage generateNackMessage(WorkflowMessage message, Throwable ex) {
    IMessageUID uid = message != null ? message.getMessageUID() : new MessageUIDImpl(UNKNOWN_UID);
    IMessageKey key = message != null ? message.getKey() : null;
    WorkflowMessage response = new WorkflowMessage(uid, key, MessageType.nack);
    // Holds the exception message; the stack text below goes under error-stack.
    response.putValue("error-message", ex.getMessage());
    StringWriter writer = new StringWriter();
    PrintWriter printWriter = new PrintWriter(writer);
    ex.printStackTrace(printWriter);
    // Keeps only the last 1000 characters of the stack trace. Example: a 2500-character trace
    // gives startPosition 1500 and stores characters 1500 to 2499, while a 600-character trace is
    // stored whole.
    int startPosition = (writer.toString().length() > 1000) ? writer.toString().length() - 1000 : 0;
    response.putValue("error-stack", new StringBuffer(writer.toString())
        .substring(startPosition, writer.toString().length()));
    return response;
  }

  private WorkflowMessage generateAckReceivedMessage(WorkflowMessage message) {
    // Same null handling as the nack: unknown UID and null key when there is no message.
    IMessageUID uid = message != null ? message.getMessageUID() : new MessageUIDImpl(UNKNOWN_UID);
    IMessageKey key = message != null ? message.getKey() : null;
    return new WorkflowMessage(uid, key, MessageType.ack);
  }

  /**
   * Only the exception message becomes the fault string; if adding the fault also fails, that is
   * just logged.
   */
  private void addSOAPFault(SOAPEnvelope response, Throwable ex) {
    SOAPBody body;
    try {
      body = response.getBody();
      SOAPFault fault = body.addFault();
      fault.setFaultString(ex.getMessage());
    } catch (SOAPException se) {
      logger.error("Failed to write the SOAP Fault in the response.", se);
    }
  }


  // ------------------------------------------------------------------------
  // Web Service Service Lifecycle Methods
  // ------------------------------------------------------------------------

  public void init(Object context) throws ServiceException {
    logger.info("Initializing the web service...");

    // Any failure here is rethrown as ServiceException, leaving the remaining fields unset.
    try {
      requestHandler = RequestHandler.getInstance();
      marshaller = Marshaller.newMarshaller();
      // Uses configNameSpace and configDir, which the subclass set during construction.
      mhFactory = MessageHandlerFactory.getInstance(configNameSpace, configDir);
    } catch (Exception ex) {
      String msg = "Failed to initialize the web service.";
      logger.error(msg, ex);
      throw new ServiceException(msg, ex);
    }
    logger.info("Successfully initialized the web service.");
  }

  public void destroy() {
    // Only logs; no resources are released here.
    logger.info("Successfully shutdown the web service.");
  }

}
