/*
 * Receives SOAP calls through Axis and passes them on to an adaptor. The current Axis message is
 * turned into an adaptor request tagged with the caller's remote host and port. The adaptor that
 * the registered IAdaptorRegistry picks for that request transmits it, and the response payload is
 * written into the response body. Any failure along the way becomes a SOAP fault on the response
 * envelope instead of escaping to the caller. init and destroy only log.
 */
package com.sysavio.workflow.adaptor.webservice;

import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.IAdaptorResponse;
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

/**
 * SOAP facade.
 * 
 */
public class SOAPFacade implements ServiceLifecycle {
	private static final Logger logger = Logger.getLogger(SOAPFacade.class);

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.xml.rpc.server.ServiceLifecycle#init(java.lang.Object)
	 */
	public void init(Object context) throws ServiceException {
		logger.info("Initialized");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.xml.rpc.server.ServiceLifecycle#destroy()
	 */
	public void destroy() {
		logger.info("Destroyed");
	}

	/**
	 * Process the incoming message and send it to a processor.
	 * 
	 * @param req
	 *            SOAP request
	 * @param res
	 *            SOAP response
	 */
	public void process(SOAPEnvelope req, SOAPEnvelope res) {
		logger.debug("Processing message...");
		// The message to convert comes from the Axis MessageContext for the current call, so
		// process relies on being invoked while Axis is handling a request.
		MessageContext mc = MessageContext.getCurrentContext();
		Message msg = (Message) mc.getMessage();

		try {

			// The HTTP transport stores the servlet request in the context properties; its remote
			// host and port become the request's tcp source.
			ServletRequest sr = (ServletRequest) mc
					.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);

			// creates a request
			IAdaptorRequest request = AdaptorRequestFactory.newInstance()
					.createRequest(msg, sr.getRemoteHost(),
							sr.getRemotePort());

			// processes a message
			IAdaptorRegistry registry = (IAdaptorRegistry) ServiceRegistry
					.getDefault().lookup(IAdaptorRegistry.class);
			// The registry picks the adaptor from the request itself, so the same request object
			// is then handed to that adaptor.
			IAdaptor adaptor = registry.getAdaptor(request);
			IAdaptorResponse response = adaptor.transmit(request);

			// passes a response
			IPayload payload = response.getMessage().getPayload();
			// The payload content is parsed as XML text into a fresh DOM document so that it can
			// be added to the body as elements; content that is not well-formed XML throws here
			// and ends up as a fault.
			Document ret = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().newDocument();
			TransformerFactory.newInstance().newTransformer().transform(
					new StreamSource(new StringReader(payload.getContent())),
					new DOMResult(ret));

			res.getBody().addDocument(ret);
		} catch (Throwable e) {
			logger.error("An error occured while processing the message", e);
			addSOAPFault(res, e);
		} finally {
			logger.info("Done processing message");
		}
	}

	/**
	 * Adds a SOAP fault to the given SOAP envelope.
	 * 
	 * @param envelope
	 *            SOAP envelope
	 * @param e
	 *            exception to be added to the SOAP fault.
	 */
	private void addSOAPFault(SOAPEnvelope envelope, Throwable e) {
		try {
			// The fault has to be added before getFault can return it; its fault string is the
			// exception's message. If this fails, the problem is only logged and the response goes
			// out without a fault.
			envelope.getBody().addFault();
			envelope.getBody().getFault().setFaultString(e.getMessage());
		} catch (SOAPException se) {
			logger.error(se.getMessage(), se);
		}
	}
}
