/*
 * Turns an incoming SOAP message into an IAdaptorRequest. The first element child of the SOAP body
 * is serialized to an XML string payload, the first attachment, if any, is wrapped as an HTTP
 * attachment, and both go into a MessageImpl. newInstance picks between this plain factory and an
 * inner subclass, chosen by an environment variable. The subclass also parses the payload as a
 * workflow message and, when that message names a response destination, adds it to the request.
 * Instances come only from newInstance, since the constructor is private.
 */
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
 * The factory for creating an <code>IAdaptorRequest</code> object
 * from a <code>SOAPMessage</code>
 * 
 */
public class AdaptorRequestFactory {
    
    public static AdaptorRequestFactory newInstance() {
        // The variable is read on every call. Boolean.valueOf yields true only for the text "true"
        // in any letter case, so an unset or different value gives the plain factory.
        final String sendTestRequest = System.getenv("SEND_ADAPTOR_TEST_REQUEST");
        if (Boolean.valueOf(sendTestRequest)) {
            // The test factory is a non-static inner class, so it needs an enclosing instance; a
            // throwaway outer factory fills that role.
            return new AdaptorRequestFactory().new AdaptorTestRequestFactory();
        } else {
            return new AdaptorRequestFactory();
        }
    }
    
    /**
     * Transformer instances are not meant to be shared across threads, so each thread gets its
     * own, built on its first get(). With no stylesheet it is an identity transform that just
     * serializes the DOM.
     */
    private static final ThreadLocal<Transformer> transformer = new ThreadLocal<Transformer>() {
        /**
         * @see java.lang.ThreadLocal#initialValue()
         */
        @Override
        protected Transformer initialValue() {
            try {
                return TransformerFactory.newInstance().newTransformer();
            } catch (final TransformerException e) {
                // Failure to build the transformer surfaces as an Error from get(), which the
                // Exception handler in convertSOAPMessage does not catch.
                throw new Error();
            }
        }
    };
    
    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(AdaptorRequestFactory.class));
    
    private AdaptorRequestFactory() {
    }
    
    public IAdaptorRequest createRequest(SOAPMessage message) {
        return new AdaptorRequestImpl(convertSOAPMessage(message));
    }
    
    public IAdaptorRequest createRequest(SOAPMessage message,
        String host, int port) {
        final String url = "tcp://" + host + ":" + port;
        ISource device;
        try {
            device = (ISource) DeviceFactory.newInstance()
                .createDevice(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        logger.debug("Source is " + url);
        return new AdaptorRequestImpl(convertSOAPMessage(message), device);
    }
    
    /**
     * Returns null rather than a message when the SOAP body has no element child. Any exception
     * from reading the body, serializing the element or reading attachments is wrapped in
     * AdaptorRequestFactoryException.
     */
    private IMessage convertSOAPMessage(SOAPMessage message) {
        MessageImpl impl = null;
        try {
            final SOAPBody body = message.getSOAPBody();
            final Iterator<?> iterator = body.getChildElements();
            Object child = null;
            // Non-element nodes such as whitespace text are skipped, and child is reset to null on
            // each skip. After the loop, child is either the first Element or null if there was
            // none.
            while (iterator.hasNext() && !((child = iterator.next()) instanceof Element)) {
                child = null;
            }
            if (child != null) {
                final Element element = (Element) child;
                logger.debug("Element name is: " + element.getNodeName());
                final IPayload payload = getPayload(element);
                logger.debug("Payload is: " + payload);

                final IMessageAttachment attachment = getAttachment(message);
                impl = new MessageImpl(payload, attachment);
            }
            return impl;
        } catch (final Exception e) {
            throw new AdaptorRequestFactoryException(
                "Failed to create message", e);
        }
    }
    
    /**
     * Only the first attachment is used; the count is just logged, and null is returned when there
     * are no attachments.
     */
    private HTTPAttachment getAttachment(SOAPMessage message)
        throws SOAPException {
        int count = message.countAttachments();
        logger.debug("Message contains " + count + " attachment(s)");
        Iterator<?> i = message.getAttachments();
        if (i.hasNext()) {
            AttachmentPart part = (AttachmentPart) i.next();
            logger.info("Attachment content-type is "
                + part.getContentType());
            return new HTTPAttachment(part.getContent(), part
                .getContentType());
        }
        return null;
    }
    
    private IPayload getPayload(Element root)
        throws TransformerException {
        final StringWriter writer = new StringWriter();
        transformer.get().transform(new DOMSource(root),
            new StreamResult(writer));
        return new StringPayload(writer.toString());
    }
    
    /**
     * Differs from the base only in the host/port createRequest, where it tries to route the
     * adaptor's reply to the response destination named in a workflow message.
     */
    private class AdaptorTestRequestFactory extends AdaptorRequestFactory {
        
        /**
         * @see com.sysavio.workflow.adaptor.webservice.AdaptorRequestFactory#createRequest(javax.xml.soap.SOAPMessage, java.lang.String, int)
         */
        @Override
        public IAdaptorRequest createRequest(SOAPMessage message,
            String host, int port) {
            final String url = "tcp://" + host + ":" + port;
            ISource device;
            try {
                device = (ISource) DeviceFactory.newInstance()
                    .createDevice(url);
            } catch (MalformedURLException e) {
                // Unlike the base method, a malformed URL is wrapped in
                // AdaptorRequestFactoryException rather than a plain RuntimeException.
                throw new AdaptorRequestFactoryException(e);
            }

            logger.debug("Source is " + url);
            IMessage msg = convertSOAPMessage(message);
            // Any exception here is logged as a warning, and the request falls back to carrying
            // only the source device. Examples are a payload that is not a workflow message, or a
            // null converted message.
            try {
                WorkflowMessage wfsMsg = getWorkflowMessage(msg);
                logger.info("--- try to resolve if it's a WFS message");
                if (wfsMsg != null && wfsMsg.getResponseDestination() != null) {
                    // The single response destination becomes a one-element destination list.
                    List<IDestination> destinations = Arrays.asList(wfsMsg
                        .getResponseDestination());
                    logger.info("Request will be send to "
                        + wfsMsg.getResponseDestination().toString());
                    return new AdaptorRequestImpl(msg, device, destinations);
                }
            } catch (Exception e) {
                logger.warn("This is not an WFS message", e);
            }
            return new AdaptorRequestImpl(msg, device);
        }
        
        /**
         * Parses the payload string into a DOM and unmarshals it. Parse and unmarshal errors are
         * rethrown as AdaptorRequestFactoryException, for createRequest to catch.
         */
        private WorkflowMessage getWorkflowMessage(IMessage message) {

            try {
                Document doc = XMLDocumentUtility.loadXml(message
                    .getPayload().getContent());
                return Unmarshaller.unmarshal(doc);
            } catch (SAXException | IOException | MarshalException e) {
                throw new AdaptorRequestFactoryException(
                    "Error found when generating Workflow message.", e);
            }
        }
    }
    
}
