/*
 * Service endpoint that relays a SOAP call to the adaptor layer and back. process takes the raw
 * Axis message, plus the caller's host and port, from the current message context and builds an
 * adaptor request. The registry chooses an adaptor, which transmits the request. The reply payload
 * is parsed as XML into a DOM document that becomes the response body. init and destroy only log.
 */
package com.sysavio.workflow.adaptor.webservice;

import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.IAdaptorResponse;
import com.sysavio.workflow.adaptor.IAdaptorService;
import com.sysavio.workflow.adaptor.registry.IAdaptorRegistry;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.IPayload;

import java.io.StringReader;

import javax.servlet.ServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.server.ServiceLifecycle;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.transport.http.HTTPConstants;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class SOAPFacade implements ServiceLifecycle{
	private static final Logger logger = Logger.getLogger(SOAPFacade.class);

	public void init(Object obj) throws ServiceException	{
		logger.info("Initialized");
	}

	public void destroy()	{
		logger.info("Destroyed");
	}

	/**
	 * Hands the incoming SOAP message to the matching adaptor and writes the
	 * adaptor's payload into the response body, or a fault on error.
	 */
	public void process(SOAPEnvelope req, SOAPEnvelope res) {
		logger.debug ("Processing message...");
		MessageContext context = MessageContext.getCurrentContext();
		// The whole Axis message, not the req envelope, is passed on because the factory reads
		// attachments from the message.
		Message msg = (Message) context.getMessage();
		try {
			// Relies on the servlet transport having stored the request. Without it, this is null
			// and the resulting exception turns into a fault below.
			ServletRequest servlet = (ServletRequest) context.getProperty (HTTPConstants.MC_HTTP_SERVLETREQUEST);
			IAdaptorRequest request = AdaptorRequestFactory.newInstance().createRequest(msg, servlet.getRemoteHost(), servlet.getRemotePort());
			IAdaptorRegistry registry = ((IAdaptorService) ServiceRegistry.getDefault().lookup(IAdaptorService.class)).getRegistry();
			IAdaptor adaptor = registry.getAdaptor(request);
			IAdaptorResponse response = adaptor.transmit (request);
			IPayload payload = response.getMessage().getPayload();
			Document ret = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// The payload content must be well-formed XML. The identity transform parses it from
			// the string into the empty document ret.
			TransformerFactory.newInstance().newTransformer().transform (new StreamSource (new StringReader (payload.getContent())), new DOMResult (ret));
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

	private void addSOAPFault(SOAPEnvelope envelope, Throwable e) {
		try {
			envelope.getBody().addFault();
			// The fault string is the exception's message, which may be null.
			envelope.getBody().getFault().setFaultString(e.getMessage());
		} catch (SOAPException se) {
			logger.error(se.getMessage(), se);
		}

	}
}
