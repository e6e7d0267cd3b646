/*
 * Answers SOAP calls by passing each incoming message to an adaptor and writing the adaptor's XML
 * reply into the response envelope. process takes the message from the current Axis context and
 * builds an adaptor request that carries the caller's host and port. The inherited registry then
 * picks the adaptor, and the reply payload is parsed as XML. Any failure becomes a SOAP fault, and
 * the exchange is logged in every case.
 */
package com.sysavio.workflow.adaptor.webservice;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.IAdaptorResponse;
import com.sysavio.workflow.message.IPayload;
import com.sysavio.workflow.message.util.MessageCommandUtils;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import javax.servlet.ServletRequest;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.server.ServiceLifecycle;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.transport.http.HTTPConstants;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SOAPFacade extends AbstractResponseHandler implements
		ServiceLifecycle {
	
	private final static Logger logger = new TitleWoContextLogger(Logger.getLogger(SOAPFacade.class));

	public SOAPFacade() {
		super();
	}

	public void init(Object context) throws ServiceException {
		logger.info("Initialized");

	}
	public void destroy() {
		logger.info("Destroyed");
	}
	
	public void process(SOAPEnvelope req, SOAPEnvelope res) {
		logger.debug("Processing message...");
		
		// The request envelope is never read. The message comes from the Axis per-call context,
		// which also holds the servlet request used below.
		MessageContext context = MessageContext.getCurrentContext();
		Message msg = (Message)context.getMessage();
		Node cmd = MessageCommandUtils.getCmdNode(msg);
		
		addCreateId(cmd);
		
		// Stays null if any step fails before the payload content is read, so the final log then
		// has no response body.
		String adaptorResponseBody = null;
		
		try {
			ServletRequest servlet = (ServletRequest) context.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
			IAdaptorRequest request = AdaptorRequestFactory.newInstance()
											.createRequest(msg, servlet.getRemoteHost(), servlet.getRemotePort());
			
			IAdaptor adaptor = registry.getAdaptor(request);
			
			IAdaptorResponse response = adaptor.transmit(request);
			
			IPayload payload = response.getMessage().getPayload();
			adaptorResponseBody=payload.getContent();
			Document ret = XMLDocumentUtility.loadXml(adaptorResponseBody);
			
			res.getBody().addDocument(ret);
		} catch (Throwable e) {
			logger.error("An error occured while processing the message->" + createDebugMessageInfo(msg, cmd), e);
			addSOAPFault(res, e);
		} finally {
			logMessage(logger, msg, cmd, adaptorResponseBody);
		}
	}
	
	/**
	 * Adds a fault whose fault string is the exception message, which may be null. A SOAPException
	 * here is only logged, so process still returns normally.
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
