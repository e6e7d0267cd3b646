/*
 * Acts as the SOAP endpoint in front of the adaptors. process takes the current Axis message, tags
 * its command node with a generated create id, and builds an adaptor request carrying the caller's
 * remote host and port. The registry then picks an adaptor, and the adaptor's XML reply is
 * appended to the response body. Any failure becomes a SOAP fault on the response instead of being
 * thrown. The lifecycle methods only log.
 */
package com.sysavio.workflow.adaptor.webservice;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.IAdaptorResponse;
import com.sysavio.workflow.adaptor.IAdaptorService;
import com.sysavio.workflow.adaptor.registry.IAdaptorRegistry;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.IPayload;
import com.sysavio.workflow.message.createid.CreateIDContextFactory;
import com.sysavio.workflow.message.util.MessageCommandUtils;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import javax.servlet.ServletRequest;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.server.ServiceLifecycle;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.transport.http.HTTPConstants;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * SOAPFacade is the "facade" which presents a SOAP web interface in front of
 * adaptors. External clients invoke adaptors by sending a SOAP request
 * through this SOAP interface. SOAPFacade pulls the <code>IAdaptorService</code> from the
 * <code>ServiceRegistry</code>
 */
public class SOAPFacade implements ServiceLifecycle {

    /**
     * Logger instance
     */
    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(SOAPFacade.class));

    /*
     * (non-Javadoc)
     * @see javax.xml.rpc.server.ServiceLifecycle#init(java.lang.Object)
     */
    public void init(Object config) throws ServiceException {
        logger.info("Initialized");
    }

    /*
     * (non-Javadoc)
     * @see javax.xml.rpc.server.ServiceLifecycle#destroy()
     */
    public void destroy() {
        logger.info("Destroyed");
    }

    /*
     * Method to process the SOAP envelope request.
     */
    public void process(SOAPEnvelope req, SOAPEnvelope res) {
        logger.debug("Processing message...");

        // The req envelope is not read. The raw Axis message comes from the thread's current
        // MessageContext, which also holds the servlet request.
        final MessageContext context = MessageContext.getCurrentContext();
        final Message msg = (Message) context.getMessage();

        final Node cmd = MessageCommandUtils.getCmdNode(msg);

        // Add CreateId in message, it will be used as correlation id for
        // debugging purposes
        // only.
        addCreateId(cmd);
        String adaptorResponseBody = null;

        try {
            // A new factory is made per message, so its environment switch is re-read each time.
            // Host and port both come from the servlet request stored in the message context.
            final IAdaptorRequest request =
                AdaptorRequestFactory.newInstance().createRequest(msg,
                    ((ServletRequest) context
                        .getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST)).getRemoteHost(),
                    ((ServletRequest) context
                        .getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST)).getRemotePort());
            // The adaptor service is looked up for every message. If it or a suitable adaptor is
            // missing, the resulting exception is caught below and reported as a fault.
            final IAdaptorRegistry registry =
                ServiceRegistry.getDefault().lookup(IAdaptorService.class).getRegistry();
            final IAdaptor adaptor = registry.getAdaptor(request);

            final IAdaptorResponse response = adaptor.transmit(request);
            final IPayload payload = response.getMessage().getPayload();
            adaptorResponseBody = payload.getContent();
            // The adaptor's reply payload must be well-formed XML; it is parsed and appended as a
            // document under the response body.
            final Document responseDocument = XMLDocumentUtility.loadXml(adaptorResponseBody);
            res.getBody().addDocument(responseDocument);
        } catch (Throwable e) {
        	// Catching Throwable means errors as well as exceptions end as a fault, so process
        	// itself never throws.
        	logger.error("An error occured while processing the message->" + createDebugMessageInfo(msg, cmd), e);
        	addSOAPFault(res, e);
        } finally {
            // adaptorResponseBody is still null here when the failure happened before the reply
            // was read.
            if (logger.isDebugEnabled()) {
                String msgRequest = null;
                try {
                    msgRequest = msg.getSOAPPartAsString();
                } catch (AxisFault e) {
                    logger.debug("Failt to parse soap body"+e.getMessage());
                }
                logger.debug("Send Message :" + msgRequest);
                logger.debug("Receive Adaptor Response:" + adaptorResponseBody);
            }
            logger.info("Done processing message -> " +  createDebugMessageInfo(msg, cmd));
        }
    }
    
    /**
     * With no command node, the message header is logged instead of the command type, create id
     * and template name.
     */
    private String createDebugMessageInfo(Message msg, Node cmd) {  
        if (cmd == null) {
            return MessageCommandUtils.getMessageHeader(msg);
        } 
        return "commandType= "  +  MessageCommandUtils.getCommandType(cmd) + ",createId = " + MessageCommandUtils.getCreatedId(cmd) + ",templateName = " + MessageCommandUtils.getTemplateName(cmd);
    }
    
    private void addCreateId(final Node cmd) {
        MessageCommandUtils.addCreateId(cmd, createUUID());
    }
    
    private String createUUID() {
        return CreateIDContextFactory.createJavaUUIDGenerator().newUUID();
    }
    
    
    /**
     * The fault string is the exception's message, which may be null. A SOAPException while
     * building the fault is only logged.
     */
    private void addSOAPFault(SOAPEnvelope envelope, Throwable e) {
    	 try {
    		 envelope.getBody().addFault();
   		     envelope.getBody().getFault().setFaultString(e.getMessage());
    	 } catch (SOAPException se) {
    		 logger.error(se.getMessage(), se);
    	 }
    }
 
}
