package com.sysavio.workflow.adaptor.dispatcher;

import com.sysavio.workflow.adaptor.conf.DispatcherParameter;
import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.HTTPMessage;
import com.sysavio.workflow.message.HTTPPayload;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import java.io.StringReader;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

/**
 * SOAP dispatcher for sending SOAP messages to a destination and 
 * returning any SOAP response.
 * This dispatcher assume that the user has constructed a properly formatted SOAP message.
 * It may contain a header, but does not need to.  
 * <p>
 * For more information on how the SAAJ API to construct/send SOAP messages
 * please see {@link javax.xml.soap.SOAPMessage} documentation.
 * <p>
 * Message attachments are also supported by this dispatcher.
 */
public class SOAPDispatcher extends AbstractDispatcher{
	
	private static final Logger logger = Logger.getLogger(SOAPDispatcher.class);
	/**
	 * Constructs the dispatcher instance using the configuration and 
	 * inherits the behavior of the AbstractDispatcher.
	 * @param conf
	 */
	public SOAPDispatcher(IDispatcherConfiguration conf, IDestination destination) 
	{
		super(conf, destination);
	}
	
	public IMessage send(IMessage msg) throws DispatcherException 
	{						
		IMessage responseMessage = null;
		//construct the SOAP message
		try {
			
			// A new SAAJ message is built for every call; nothing carries over between sends.
			SOAPMessage message = MessageFactory.newInstance().createMessage();
			//add any attachments
			if (msg.getAttachment() != null) {
				Object attachContent = msg.getAttachment().getContent();
				String attachType = msg.getAttachment().getContentType();
				// At most one attachment is added, taken from the source message.
				message.addAttachmentPart(message.createAttachmentPart(attachContent, attachType));
			}
			//set the SOAP action
			MimeHeaders headers = message.getMimeHeaders();
    		String soapAction = getConfiguration().getParameterValue(DispatcherParameter.SOAP_ACTION);
    		// As in HTTPDispatcher, SOAPAction is always sent, as an empty string when not
    		// configured.
    		soapAction = soapAction == null ? "" : soapAction; 
			headers.addHeader("SOAPAction", soapAction);
			//set the message SOAP content
			SOAPPart soapPart = message.getSOAPPart();
			String msgContent = msg.getPayload().getContent();
			// Setting the xml string into the soap envelope.
			StreamSource preppedMsg = new StreamSource(new StringReader(msgContent));
			// Replaces the whole SOAP part, so the payload must already be a complete envelope,
			// not just the body content.
			soapPart.setContent(preppedMsg);
			// Sending the soap message and getting the response.
			SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
			try {
			// The destination must be an HTTPDevice; the cast fails for other types.
			String url = ((HTTPDevice) getDestination()).getUrl();
			logger.debug("Making SOAP call to " + url);
			SOAPMessage reply = connection.call(message, url);
			//handle the response
			SOAPBody body = reply.getSOAPBody();
			// A SOAP fault is only logged; the reply, fault included, is still returned to the
			// caller.
			if (body.getFault() != null) {
				SOAPFault fault = body.getFault();
				logger.warn(fault.getFaultString());
			}
			//package the response message payload, since there may be a header with relevant post processing 
			//information
			String response = XMLDocumentUtility.convertToString(reply.getSOAPPart());
			responseMessage = new HTTPMessage(new HTTPPayload(response));	
			logger.debug("responsemessage: "+responseMessage);
			return responseMessage;
			} finally {
				connection.close();
			}
		} catch (SOAPException ex) {
			throw new DispatcherException("Could not send SOAP message.", ex);
		} catch (Exception ex) {
			throw new DispatcherException("Could not send xml from SOAP responce message.", ex);
		}
		
	}
	
	
	
}
