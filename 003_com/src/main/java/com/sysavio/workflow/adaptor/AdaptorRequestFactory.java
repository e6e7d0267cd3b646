package com.sysavio.workflow.adaptor;

import com.sysavio.workflow.message.HTTPAttachment;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.IMessageAttachment;
import com.sysavio.workflow.message.IPayload;
import com.sysavio.workflow.message.MessageImpl;
import com.sysavio.workflow.message.StringPayload;

import java.io.StringWriter;
import java.util.Iterator;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * This factory class is utilized in the SOAP adaptor resource.  Specifically,
 * it parses the incoming SOAP request message and creates the string
 * payload and attachment that should exist within 
 * an instance of IAdaptorRequest.
 *
 */

public class AdaptorRequestFactory {
	
	private final static Logger logger = Logger.getLogger(AdaptorRequestFactory.class);
	
	private AdaptorRequestFactory() {}
	
	/**
	 * Each call returns a new factory. The factory holds no state.
	 */
	public static AdaptorRequestFactory newInstance() {
		return new AdaptorRequestFactory();
	}
		
	public IAdaptorRequest createRequest(SOAPMessage soapMsg) {		
		
		// The wrapped message is null when the SOAP body has no child element.
		return new AdaptorRequestImpl(convertSOAPMessage(soapMsg));
	}
	
	private IMessage convertSOAPMessage(SOAPMessage soapMsg) {
		IMessage	msg=null;
		try {
		SOAPBody body = soapMsg.getSOAPBody();
		Iterator iterator = body.getChildElements();
		Element element = null;
		// Only the first child element of the SOAP body becomes the payload. Any further children are
		// ignored.
		while(element == null && iterator.hasNext()) {
			Object next = iterator.next();
			if(next instanceof Element) {
				element = (Element)next;
			}
		}
		if(element != null) {
			logger.debug("Element name is: "+element.getNodeName());
		
		IPayload payload = getPayload(element);
		logger.debug("Payload is: "+payload);
		
		IMessageAttachment attachment = getAttachment(soapMsg);
		
		msg = new MessageImpl(payload, attachment);
		}
		
		return msg;
		} catch (Exception e) {
			// Every failure, including SOAP and transform errors, is rethrown wrapped in this
			// exception. Because the method declares no checked exceptions, that type is
			// unchecked.
			throw new AdaptorRequestFactoryException("Failed to create message", e);			
			}
	}
	
	/**
	 * Will attempt to extract the first attachment from a SOAPMessage object.
	 * 
	 * If no attachment is found, then null will be returned.
	 * 
	 * @param soapMsg
	 * @return the first attachment object or null if there is no attachment
	 */
	private HTTPAttachment getAttachment(SOAPMessage soapMsg) throws SOAPException {
		// The count is only logged; at most one attachment is used.
		int count = soapMsg.countAttachments();
		logger.debug("Message contains " + count + " attachment(s)");
		
		Iterator i = soapMsg.getAttachments();
		
		if(i.hasNext()) {
		
			AttachmentPart ap =  (AttachmentPart)i.next();
			logger.info("Attachment content-type is " + ap.getContentType());
			return new HTTPAttachment(ap.getContent(), ap.getContentType());
		}
		else {
			return null;
		}
	}	
	
	private IPayload getPayload(Element root) throws TransformerException {
			
		StringWriter w = new StringWriter();		
		TransformerFactory tf = TransformerFactory.newInstance();
		// A transformer created without a stylesheet copies its input unchanged. This serializes
		// the element and its subtree to a string.
		Transformer t = tf.newTransformer();
		
		DOMSource source = new DOMSource(root);
		StreamResult dest = new StreamResult(w);
		t.transform(source, dest);
		
		return new StringPayload(w.toString());
	}
}
