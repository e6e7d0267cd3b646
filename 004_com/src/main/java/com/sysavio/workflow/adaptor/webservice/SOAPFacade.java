/*
 * Receives a SOAP call through Axis and turns the current Axis message and the caller's remote
 * host into an adaptor request. The adaptor chosen for that request transmits it, and the text of
 * the response payload is parsed into a DOM and added to the response body. Any Throwable along
 * this path is logged and turned into a SOAP fault on the response envelope instead of being
 * thrown back to Axis.
 */
package com.sysavio.workflow.adaptor.webservice;

import com.sysavio.workflow.adaptor.AdaptorManager;
import com.sysavio.workflow.adaptor.AdaptorRequestFactory;
import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.IAdaptorResponse;
import com.sysavio.workflow.message.IPayload;

import java.io.StringReader;

import javax.servlet.ServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.server.ServiceLifecycle;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.transport.http.HTTPConstants;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * SOAPFacade is the Axis web service endpoint that hands incoming SOAP
 * messages to the matching adaptor and returns the adaptor's response.
 */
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

		// The incoming message is read from the Axis context of the current call, not from the req
		// argument.
		MessageContext context = MessageContext.getCurrentContext();
		Message msg = (Message) context.getMessage();

		try {
			// If the context holds no servlet request, this is null and getRemoteHost throws,
			// which ends in a SOAP fault.
			ServletRequest servlet = (ServletRequest) context
					.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);

			IAdaptorRequest request = AdaptorRequestFactory.newInstance()
					.createRequest(msg, servlet.getRemoteHost());

			IAdaptor adaptor = AdaptorManager.getInstance().getAdaptor(request);
			IAdaptorResponse response = adaptor.transmit(request);

			IPayload payload = response.getMessage().getPayload();

			Document ret = DocumentBuilderFactory
					.newInstance().newDocumentBuilder().newDocument();

			// A transformer built with no stylesheet copies the payload text unchanged into the
			// empty document; payload text that is not well-formed XML fails here and becomes a
			// fault.
			TransformerFactory
					.newInstance()
					.newTransformer()
					.transform(
							new StreamSource(new StringReader(payload
									.getContent())), new DOMResult(ret));

			res.getBody().addDocument(ret);

		} catch (Throwable e) {
			logger.error("An error occured while processing the message", e);
			// The fault string is the throwable's message, which can be null.
			addSOAPFault(res, e);
		} finally {
			logger.info("Done processing message");
		}

	}


	
	
	/**
	 * Add fault information to the SOAPEnvelope
	 * 
	 * @param envelope
	 * @param e
	 */
	private void addSOAPFault(SOAPEnvelope envelope, Throwable e) {
		try {
			// If adding the fault fails, the error is only logged and the response is sent without
			// a fault.
			SOAPFault fault = envelope.getBody().addFault();
			fault.setFaultString(e.getMessage());
		} catch (SOAPException se) {
			logger.error(se.getMessage(), se);
		}
	}
}
