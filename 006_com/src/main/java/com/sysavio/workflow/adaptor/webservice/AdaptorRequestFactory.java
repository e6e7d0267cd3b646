/*
 * Turns an incoming SOAP message into an adaptor request. The first element child of the SOAP body
 * is serialized to an XML string payload, and the first attachment, if any, becomes an HTTP
 * attachment; both are wrapped in one message. One createRequest overload also builds a source
 * device from a host and port written as a tcp URL. Serialization uses a per-thread Transformer
 * shared by all instances. Any failure during conversion is rethrown as
 * AdaptorRequestFactoryException.
 */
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
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class AdaptorRequestFactory {
	/**
	 * A Transformer must not be used by two threads at once, so each thread creates its own on its
	 * first get(). newTransformer() with no stylesheet is an identity transform that copies the
	 * DOM as it is.
	 */
	private static final ThreadLocal<Transformer> t = new ThreadLocal<Transformer>() {
		@Override
		protected Transformer initialValue() {
			try {
				return TransformerFactory.newInstance().newTransformer();
			}
			catch (TransformerException e) {
				throw new Error();
			}
		}
	};
	private static final Logger logger = Logger.getLogger(AdaptorRequestFactory.class);

	private AdaptorRequestFactory() {
	}
	
	public static AdaptorRequestFactory newInstance() {
		return new AdaptorRequestFactory();
	}
	
	/**
	 * The request gets no source device. If the body has no element child, the message handed to
	 * AdaptorRequestImpl is null.
	 */
	public IAdaptorRequest createRequest(SOAPMessage message) {
		return new AdaptorRequestImpl(convertSOAPMessage(message));
	}

	public IAdaptorRequest createRequest(SOAPMessage message, String host, int port) {
		String url = "tcp://" + host + ":" + port;
		ISource device;
		try {
			device =
					DeviceFactory.newInstance().createDevice (url);
		}
		catch (MalformedURLException e) {
			// The checked MalformedURLException is wrapped unchecked, so callers need no throws
			// clause.
			throw new RuntimeException (e);
		}
		logger.debug("Source is " + url);
		return new AdaptorRequestImpl(convertSOAPMessage(message), device);
	}

	private IMessage convertSOAPMessage(SOAPMessage message) {
		MessageImpl impl = null;
		try {
			SOAPBody body = message.getSOAPBody();
			Iterator<?> iterator = body.getChildElements();
			Element element = null;
			// Skips non-element children such as whitespace text nodes and stops at the first
			// element; any later elements in the body are ignored.
			while (element == null && iterator.hasNext()) {
				Object child = iterator.next();
				if (child instanceof Element) {
					element = (Element) child;
				}
			}
			if (element != null) {
				logger.debug("Element name is: " + element.getNodeName());
				IPayload payload = getPayload (element);
				logger.debug("Payload is: " + payload);
				IMessageAttachment attachment = getAttachment (message);
				impl = new MessageImpl(payload, attachment);
			}
			// Null when the body held no element child.
			return impl;
		}
		catch (Exception e) {
			// Any SOAP, cast or transform failure becomes one unchecked exception that keeps the
			// original as its cause.
			throw new AdaptorRequestFactoryException("Failed to create message", e);
		}
	}
	
	private HTTPAttachment getAttachment (SOAPMessage message) throws SOAPException {
		int count = message.countAttachments();
		logger.debug("Message contains " + count + " attachment(s)");
		Iterator<?> i = message.getAttachments();
		// Only the first attachment is used. With none, null is returned and the message is built
		// without an attachment.
		if (i.hasNext()) {
			AttachmentPart part = (AttachmentPart) i.next();
			logger.info("Attachment content-type is " + part.getContentType());
			return new HTTPAttachment(part.getContent(), part.getContentType());
		}
		return null;
	}

	private IPayload getPayload(Element root) throws TransformerException {
		StringWriter w = new StringWriter();
		// Only the chosen element's subtree is serialized, not the envelope or body wrapper.
		t.get().transform (new DOMSource (root), new StreamResult (w));
		return new StringPayload (w.toString());
	}
}
