package com.sysavio.workflow.adaptor;

import com.sysavio.workflow.comm.ISource;
import com.sysavio.workflow.message.HTTPAttachment;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.IMessageAttachment;
import com.sysavio.workflow.message.IPayload;
import com.sysavio.workflow.message.MessageImpl;
import com.sysavio.workflow.message.StringPayload;
import com.sysavio.workflow.util.DeviceTypeUtil;

import java.io.StringWriter;
import java.util.Iterator;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Creates {@link IAdaptorRequest} instances.
 */
public class AdaptorRequestFactory {
	/**
	 * Shared by all instances; the factory holds no other state.
	 */
	private static final Logger logger = Logger.getLogger(AdaptorRequestFactory.class);

	private AdaptorRequestFactory() {
	}

	/**
	 * Factory method.
	 * 
	 * @return a new instance of {@link AdaptorRequestFactory}
	 */
	public static AdaptorRequestFactory newInstance() {
		return new AdaptorRequestFactory();
	}

	/**
	 * Creates a new {@link IAdaptorRequest} based on the specified message.
	 * 
	 * @param msg
	 *            the <code>SOAPMessage</code> that has been received, cannot be null
	 * @return a new {@link IAdaptorRequest} instance
	 */
	public IAdaptorRequest createRequest(SOAPMessage msg) {
		return new AdaptorRequestImpl(convertSOAPMessage(msg));
	}

	/**
	 * Creates a new {@link IAdaptorRequest} based on the specified message and source host.
	 * 
	 * @param msg the <code>SOAPMessage</code> that has been received, cannot be null
	 * @param source the address, cannot be null
	 * @return a new {@link IAdaptorRequest} instance
	 */
	public IAdaptorRequest createRequest(SOAPMessage msg, String source) {
		// The source is wrapped as a "URL" device, so the cast to ISource relies on that device
		// type implementing it.
		ISource s = (ISource) DeviceTypeUtil.createDevice("URL", source);
		logger.debug("Source is " + source);
		return new AdaptorRequestImpl(convertSOAPMessage(msg), s);
	}

	/*
	 * Takes the first child element of the SOAP Body as the business XML request
	 * and puts it, together with the first attachment of the message (if any),
	 * into our internal message structure. Returns null if the body has no child element.
	 */
	private IMessage convertSOAPMessage(SOAPMessage soapMessage) {
		IMessage msg = null;
		try {
			// Any SAAJ or transform failure from here on is rethrown as
			// AdaptorRequestFactoryException.
			SOAPBody body = soapMessage.getSOAPBody();
			Iterator it = body.getChildElements();
			// Only the first child element is used; further body elements are ignored.
			Element element = null;
			while (element == null && it.hasNext()) {
				Object child = it.next();
				if (child instanceof Element) {
					element = (Element) child;
				}
			}
			if (element != null) {
				logger.debug("Element name is: " + element.getNodeName());
				IPayload payload = getPayload(element);
				logger.debug("Payload is: " + payload);
				// The attachment is looked up only when a body element exists; otherwise no
				// message is built at all.
				IMessageAttachment attachment = getAttachment(soapMessage);
				msg = new MessageImpl(payload, attachment);
			}
			// Null when the body is empty; AdaptorResponseFactory.createDefaultResponse rejects a
			// request built from such a message.
			return msg;
		} catch (Exception e) {
			throw new AdaptorRequestFactoryException("Failed to create message", e);
		}
	}

	/*
	 * Return the very first attachment found in the SOAP message.
	 */
	private HTTPAttachment getAttachment(SOAPMessage soapMessage) throws SOAPException {
		// The count is only logged, which helps spot messages whose extra attachments are being
		// ignored.
		int count = soapMessage.countAttachments();
		logger.debug("Message contains " + count + " attachment(s)");
		Iterator i = soapMessage.getAttachments();
		if (i.hasNext()) {
			AttachmentPart p = (AttachmentPart) i.next();
			logger.info("Attachment content-type is " + p.getContentType());
			// The content type travels with the content so the attachment can be interpreted
			// downstream.
			return new HTTPAttachment(p.getContent(), p.getContentType());
		} else {
			return null;
		}
	}

	/**
	 * Serializes the element to an XML string with an identity transform (no stylesheet).
	 */
	private IPayload getPayload(Element element) throws TransformerException {
		StringWriter w = new StringWriter();
		// A new factory and Transformer per call, since a JAXP Transformer must not be shared
		// between threads.
		Transformer t = TransformerFactory.newInstance().newTransformer();
		Source s = new DOMSource(element);
		Result r = new StreamResult(w);
		t.transform(s, r);
		return new StringPayload(w.toString());
	}
}
