/*
 * Serves as an Axis SOAP endpoint that passes each incoming message to the adaptor chosen for it
 * and returns the adaptor's reply payload as the response body. The request is taken from the
 * current Axis MessageContext rather than the req envelope, turned into an adaptor request and
 * transmitted; the reply's XML text is then copied into a new DOM document appended to res. Any
 * exception along this path is logged and turned into a SOAP fault on res, so process itself does
 * not throw.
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

public class SOAPFacade implements ServiceLifecycle 
{
	private static final Logger logger = Logger.getLogger(SOAPFacade.class);

	public SOAPFacade()
	{
	}

	public void init(Object context) throws ServiceException 
	{
		logger.info( "Initialized" );		
	}

	public void destroy() 
	{
		logger.info( "Destroyed" );		
	}
	
	public void process(SOAPEnvelope req, SOAPEnvelope res)
	{
		logger.debug("Processing message...");

		SOAPMessage msg = MessageContext.getCurrentContext().getMessage();
		try
		{
			IAdaptorRequest request = AdaptorRequestFactory.newInstance().createRequest(msg);		
			IAdaptor adaptor = AdaptorManager.getInstance().getAdaptor(request);
			IAdaptorResponse response = adaptor.transmit(request);
			IPayload payload = response.getMessage().getPayload();
			Document xmlDoc =  DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			try
			{
				// These attributes limit which protocols the transform may use to fetch external
				// DTDs and stylesheets; a factory that rejects them throws
				// IllegalArgumentException and the copy goes ahead unrestricted.
				transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			}
			catch(IllegalArgumentException iae)
			{
				// The processor does not support restricting external access
				logger.debug("External access restriction not supported by the transformer factory");
			}
			// With no stylesheet this is an identity transform, parsing the payload text straight
			// into xmlDoc; malformed XML throws and becomes a fault.
			transformerFactory.newTransformer().transform(
				new StreamSource(new StringReader(payload.getContent())),
				new DOMResult(xmlDoc));

			res.getBody().addDocument(xmlDoc);
		}
		catch(Exception e)
		{
			logger.error( "An error occured while processing the message", e);
			addSOAPFault(res, e);
		}
		finally
		{
			logger.info("Done processing message");
		}
	}
	
	private void addSOAPFault( SOAPEnvelope envelope, Throwable e )
	{
		try
		{
			// A SOAPException while building the fault is only logged, leaving res without a
			// fault.
			envelope.getBody().addFault();
			envelope.getBody().getFault().setFaultString(e.getMessage());
		}
		catch( SOAPException se )
		{
			logger.error( se.getMessage(), se);
		}
	}
}
