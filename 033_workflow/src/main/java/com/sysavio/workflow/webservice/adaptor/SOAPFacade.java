/*
 * Exposes the adaptor layer as a SOAP service that Axis manages through its lifecycle; init and
 * destroy only log. process turns the incoming message into an adaptor request and lets
 * AdaptorManager choose an adaptor. The chosen adaptor transmits the request, and the XML text of
 * the response payload is parsed and added to the SOAP response body. Any error on that path is
 * logged and returned as a SOAP fault instead of being thrown.
 */
package com.sysavio.workflow.webservice.adaptor;

import com.sysavio.workflow.adaptor.AdaptorManager;
import com.sysavio.workflow.adaptor.AdaptorRequestFactory;
import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.IAdaptorResponse;
import com.sysavio.workflow.message.IPayload;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.server.ServiceLifecycle;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.axis.MessageContext;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class SOAPFacade implements ServiceLifecycle {

	private static final Logger logger = Logger.getLogger(SOAPFacade.class);
	
	public void init(Object arg0) throws ServiceException {
		logger.info("Initialized");
	}

	public void destroy() {
		logger.info("Destroyed");
	}
	
	public void process(SOAPEnvelope req, SOAPEnvelope res) {
		
		logger.debug("Processing message...");
		// The message comes from Axis's current message context, not from the req envelope. This
		// only works on a thread that Axis is using to serve a request.
		SOAPMessage msg = MessageContext.getCurrentContext().getMessage();
		
		try {
			IAdaptorRequest request = AdaptorRequestFactory.newInstance().createRequest(msg);
			IAdaptor adaptor = AdaptorManager.getInstance().getAdaptor(request);
			IAdaptorResponse response = adaptor.transmit(request);
			
			IPayload payload = response.getMessage().getPayload();
			// An empty document receives the payload XML through the transform below.
			Document ret = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			
			// Secure processing keeps the payload from pulling in external entities
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// With no stylesheet, the transformer just copies the payload's XML into the DOM.
			// Content that is not well-formed throws here and ends up as a fault.
			transformerFactory.newTransformer().transform(
					new StreamSource(new StringReader(payload.getContent())), new DOMResult(ret));
			
			res.getBody().addDocument(ret);
		} 
		catch (Throwable e) {
			logger.error("An error occured while processing the message", e);
			addSOAPFault(res, e);
		} 
		finally {
			logger.info("Done processing message");
		}
	}
	
	/**
	 * The fault string is the exception's message, which may be null.
	 */
	private void addSOAPFault(SOAPEnvelope envelope, Throwable e) {
		try {
			envelope.getBody().addFault();
			envelope.getBody().getFault().setFaultString(e.getMessage());
		} 
		catch (SOAPException se) {
			// If building the fault fails, the error is only logged, and the response goes back
			// with no fault.
			logger.error(se.getMessage(), se);
		}
	}
}
