package com.sysavio.workflow.adaptor.webservice;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.adaptor.AdaptorRequestImpl;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.ISource;
import com.sysavio.workflow.comm.internal.DeviceFactory;
import com.sysavio.workflow.message.HTTPAttachment;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.IMessageAttachment;
import com.sysavio.workflow.message.IPayload;
import com.sysavio.workflow.message.MessageImpl;
import com.sysavio.workflow.message.StringPayload;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.MarshalException;
import com.sysavio.workflow.message.util.Unmarshaller;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A factory for creating AdaptorRequest objects.
 */
public class AdaptorRequestFactory {

	/** The per-thread transformer. */
	
	private static final ThreadLocal<Transformer> transformerHolder
		= new ThreadLocal<Transformer>()
	{
		// Transformer instances must not be shared between threads. Each thread creates its own on
		// its first get() and reuses it afterwards.
		@Override
		protected Transformer initialValue() {
			try{
				// A transformer with no stylesheet is an identity transform, so it only serialises
				// the DOM. Without one no payload can be built, hence the Error.
				return TransformerFactory.newInstance().newTransformer();
			}catch(TransformerException ex){
				//We didn't find a suitable defautl, 
				//this is an unrecoverable error.
				throw new Error();
			}
		}	
	};

	/** The logger. */
	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(AdaptorRequestFactory.class));

	/**
	 * Instantiates a new adaptor request factory.
	 */
	private AdaptorRequestFactory() {
		super();
	}

	/**
	 * Creates a new AdaptorRequestFactory object.
	 *
	 * @return the adaptor request factory
	 */
	public static AdaptorRequestFactory newInstance() {
		// Boolean.valueOf is true only for the text "true", in any letter case. An unset or other
		// value gives the plain factory.
		boolean isAdaptorTestRequest = Boolean.valueOf(System.getenv("SEND_ADAPTOR_TEST_REQUEST"));
		if(isAdaptorTestRequest){
			// The test factory is an inner class and needs an enclosing instance. The outer
			// factory created here exists only to serve as that instance.
			return new AdaptorRequestFactory().new AdaptorTestRequestFactory();
		}
		return new AdaptorRequestFactory();

	}

	/**
	 * Creates the request.
	 *
	 * @param message the message
	 * @return the i adaptor request
	 */
	public IAdaptorRequest createRequest(SOAPMessage message) {
		return new AdaptorRequestImpl(convertSOAPMessage(message));
	}

	/**
	 * Creates a new AdaptorRequest object.
	 *
	 * @param message the message
	 * @param host the host
	 * @param port the port
	 * @return the i adaptor request
	 */
	public IAdaptorRequest createRequest(SOAPMessage message, String host, int port) {

		String uri = "tcp://" + host + ":" + port;
		ISource source;
		try {
			source = (ISource) DeviceFactory.newInstance().createDevice(uri);
		} catch (MalformedURLException e) {
			// uri is generated internally so we should nor reach here
			throw new RuntimeException(e);
		}

		logger.debug("Source is " + uri);
		return new AdaptorRequestImpl(convertSOAPMessage(message), source);
	}

	/**
	 * Creates a new AdaptorRequest object.
	 *
	 * @param message the message
	 * @return the generic message
	 */
	private IMessage convertSOAPMessage(SOAPMessage message) {

		IMessage msg = null;
		try {
			SOAPBody body = message.getSOAPBody();
			Iterator<?> elementIterator = body.getChildElements();
			// Only the first child element of the SOAP body becomes the payload. A body without
			// one yields a null message rather than an error.
			Element element = null;
			while (element == null && elementIterator.hasNext()) {
				Object child = elementIterator.next();
				if (child instanceof Element) {
					element = (Element) child;
				}
			}
			if (element != null) {
				logger.debug("Element name is: " + element.getNodeName());
				IPayload payload = getPayload(element);
				logger.debug("Payload is: " + payload);

				IMessageAttachment attachement = getAttachment( message );

				msg = new MessageImpl(payload, attachement);
			}
		} catch (Exception e) {
			// Any failure is wrapped here.
			throw new AdaptorRequestFactoryException("Failed to create message", e);
		}

		return msg;
	}

	/**
	 * Gets the attachment.
	 *
	 * @param message the message
	 * @return the attachment
	 * @throws SOAPException the soap exception
	 */
	private HTTPAttachment getAttachment(SOAPMessage message) throws SOAPException
	{
		HTTPAttachment attachment = null;

		int attachmentCount = message.countAttachments() ;
		logger.debug("Message contains " + attachmentCount + " attachment(s)");

		// We only care about the first one
		Iterator<?> itr = message.getAttachments();
		// Only the first attachment is used, and any others are ignored. With no attachments the
		// message is built with a null attachment.
		if ( itr.hasNext() ) {
			AttachmentPart part = (AttachmentPart)itr.next();
			logger.info("Attachment content-type is " + part.getContentType());
			attachment = new HTTPAttachment( part.getContent(), part.getContentType() );
		}
		return attachment;
	}

	/**
	 * Gets the payload.
	 *
	 * @param root the root
	 * @return the payload
	 * @throws TransformerException the transformer exception
	 */
	private IPayload getPayload(Element root) throws TransformerException {

		StringWriter writer = new StringWriter();
		// The transformer is per thread, so concurrent requests never share one.
		Transformer t = transformerHolder.get();
		t.transform(new DOMSource(root), new StreamResult(writer));

		return new StringPayload(writer.toString());
	}

	/**
	 * A factory for creating AdaptorTestRequest objects.
	 */
	private class AdaptorTestRequestFactory extends AdaptorRequestFactory {
		/**
		 * Creates a new AdaptorTestRequestFactory object.
		 */
		private AdaptorTestRequestFactory() {
			super();
		}

		/**
		 * Creates a new AdaptorTestRequest object.
		 *
		 * @param message the message
		 * @param host the host
		 * @param port the port
		 * @return the i adaptor request
		 */
		@Override
		public IAdaptorRequest createRequest(SOAPMessage message, String host, int port) {

			String uri = "tcp://" + host + ":" + port;
			ISource source;
			try {
				source = (ISource) DeviceFactory.newInstance().createDevice(uri);
			} catch (MalformedURLException e) {
				throw new AdaptorRequestFactoryException(e);
			}
			logger.debug("Source is " + uri);

			IMessage msg = AdaptorRequestFactory.this.convertSOAPMessage(message);
			// Route to the response destination of a WFS message, if there is one
			try{
				WorkflowMessage wfsMsg = getWorkflowMessage(msg);
				logger.info("--- try to resolve if it's a WFS message");
				if(wfsMsg != null && wfsMsg.getResponseDestination() != null){
					List<IDestination> destinationList 
						= Arrays.asList(new IDestination[]{wfsMsg.getResponseDestination()});
					logger.info("Request will be send to " + wfsMsg.getResponseDestination().toString() );
					return new AdaptorRequestImpl(msg, source, destinationList);
				}
			}catch(Exception e){
				logger.warn("This is not an WFS message", e);
			}
			return new AdaptorRequestImpl(msg, source);
		}
		
		/**
		 * Get the workflow message. Use for test
		 * @param message the message
		 * @return the workflow message
		 */
		private WorkflowMessage getWorkflowMessage(IMessage message){
			try {
				Document doc = XMLDocumentUtility.loadXml(message.getPayload().getContent());
				return Unmarshaller.unmarshal(doc);
			} catch (SAXException | IOException | MarshalException e) {
				throw new AdaptorRequestFactoryException("Error found when generating Workflow message.", e);
			}
		}
	}
}
