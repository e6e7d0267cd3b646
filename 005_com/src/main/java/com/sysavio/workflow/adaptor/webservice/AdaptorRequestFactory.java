package com.sysavio.workflow.adaptor.webservice;

import com.sysavio.workflow.adaptor.AdaptorRequestImpl;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.comm.ISource;
import com.sysavio.workflow.comm.internal.DeviceFactory;
import com.sysavio.workflow.message.HTTPAttachment;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.IMessageAttachment;
import com.sysavio.workflow.message.IPayload;
import com.sysavio.workflow.message.MessageImpl;
import com.sysavio.workflow.message.StringPayload;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.util.Iterator;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Users can use this class to create an adaptor request.
 * 
 */
public class AdaptorRequestFactory {
	private static final Logger logger = Logger
			.getLogger(AdaptorRequestFactory.class);

	/**
	 * Hidden constructor.
	 */
	private AdaptorRequestFactory() {
		// empty
	}

	/**
	 * Creates a new factory instance.
	 * 
	 * @return new factory instance
	 */
	public static AdaptorRequestFactory newInstance() {
		return new AdaptorRequestFactory();
	}

	/**
	 * Create an adaptor request based on the given SOAP message.
	 * 
	 * @param body
	 *            SOAP message body
	 * 
	 * @return new adaptor request
	 */
	public IAdaptorRequest createRequest(SOAPMessage body) {
		return new AdaptorRequestImpl(convertSOAPMessage(body));
	}

	/**
	 * Create an adaptor request based on the given SOAP message.
	 * 
	 * @param body
	 *            SOAP message body
	 * @param host
	 *            sender host
	 * @param port
	 *            sender port
	 * 
	 * @return new adaptor request
	 */
	public IAdaptorRequest createRequest(SOAPMessage body, String host, int port) {
		StringBuilder sb = new StringBuilder();
		sb.append("tcp://").append(host).append(":").append(port);

		ISource source;
		try {
			// The device created for a tcp URL is assumed to be an ISource. A malformed URL is
			// rethrown unchecked.
			source = (ISource) DeviceFactory.newInstance().createDevice(
					sb.toString());
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}

		logger.debug("Source is " + sb.toString());

		return new AdaptorRequestImpl(convertSOAPMessage(body), source);
	}

	/**
	 * Converts the given SOAP message to a simplistic message.
	 * 
	 * @param body
	 *            the SOAP message body
	 * @return message
	 */
	private IMessage convertSOAPMessage(SOAPMessage body) {
		// Stays null when the SOAP body has no child elements, so the request then wraps a null
		// message.
		IMessage msg = null;
		try {
			Element element = null;
			SOAPBody bodyEnv = body.getSOAPBody();
			Iterator iterator = bodyEnv.getChildElements();
			// Only the first child element of the body becomes the payload; any further children
			// are ignored.
			while (element == null && iterator.hasNext()) {
				Object child = iterator.next();
				if (child instanceof Element) {
					element = (Element) child;
				}
			}
			if (element != null) {

				logger.debug("Element name is: " + element.getNodeName());

				IPayload payload = getPayload(element);
				logger.debug("Payload is: " + payload);

				// Null when the SOAP message carries no attachments.
				IMessageAttachment attachment = getAttachment(body);

				msg = new MessageImpl(payload, attachment);
			}

			return msg;
		} catch (Exception e) {
			// Any failure, including a first child that is not an Element, surfaces as
			// AdaptorRequestFactoryException.
			throw new AdaptorRequestFactoryException("Failed to create message",
					e);
		}
	}

	/**
	 * Get the message attachment.
	 * 
	 * @param message
	 *            the SOAP message
	 * @return attachment
	 */
	private HTTPAttachment getAttachment(SOAPMessage message)
			throws SOAPException {

		int count = message.countAttachments();
		logger.debug("Message contains " + count + " attachment(s)");

		Iterator i = message.getAttachments();
		// Only the first attachment is used, even when countAttachments reports more.
		if (i.hasNext()) {
			AttachmentPart part = (AttachmentPart) i.next();
			logger.info("Attachment content-type is " + part.getContentType());

			return new HTTPAttachment(part.getContent(), part.getContentType());
		}

		return null;
	}

	/**
	 * Creates a string payload from the given message element.
	 * 
	 * @param root
	 *            the message element
	 * @return a string payload
	 */
	private IPayload getPayload(Element root) throws TransformerException {
		StringWriter w = new StringWriter();
		// An identity transform serializes the element and all its descendants to XML text.
		TransformerFactory
				.newInstance()
				.newTransformer()
				.transform(new DOMSource(root), new StreamResult(w));

		return new StringPayload(w.toString());
	}
}
