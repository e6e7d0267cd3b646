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
 * A factory for {@link IAdaptorRequest} objects.  Contains utilities for creating generic adaptor
 * request implementations from SOAPMessage objects.
 *
 */
public class AdaptorRequestFactory {

    private static final Logger logger = Logger.getLogger(AdaptorRequestFactory.class);

    private AdaptorRequestFactory(){
    }

    /**
     * Entry-point for this factory.
     */
    public static AdaptorRequestFactory newInstance(){
        return new AdaptorRequestFactory();
    }

    /**
     * Convert a provided SOAPMessage to an IAdaptorRequest for use in handling callback requests
     * from the adaptor.
     *
     * @param message SOAPMessage received by adaptor web application
     * @return IAdaptorRequest wrapping the message
     */
    public IAdaptorRequest createRequest(SOAPMessage message) {
        return new AdaptorRequestImpl(convertSOAPMessage(message));
    }

    /**
     * Convert a provided SOAPMessage to an IAdaptorRequest for use in handling callback requests
     * from the adaptor.  The origin of the request is built from the given host and port.
     *
     * @param message  SOAPMessage received by adaptor web application
     * @param host     hostname of the requesting device
     * @param port     port number on which the message was received
     * @return IAdaptorRequest wrapping the message
     */
    public IAdaptorRequest createRequest(SOAPMessage message, String host, int port) {
        String url = "tcp://" + host + ":" + port;
        ISource device;
        try {
            DeviceFactory dFactory = DeviceFactory.newInstance();
            device = (ISource) dFactory.createDevice(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        logger.debug("Source is " + url);
        return new AdaptorRequestImpl(convertSOAPMessage(message), device);
    }

    /**
     * Only the first child element of the SOAP body becomes the payload, and later siblings are ignored.
     * An empty body returns null, so the request wraps a null message. Any failure is rethrown as
     * AdaptorRequestFactoryException.
     */
    private IMessage convertSOAPMessage(SOAPMessage message) {
        MessageImpl workflowMessage = null;
        try {
            SOAPBody body = message.getSOAPBody();
            Iterator it = body.getChildElements();
            Object first = null;
            while (it.hasNext() && !((first = it.next()) instanceof Element)) {
                first = null;
            }
            if (first != null) {
                // Child nodes before the first DOM Element, such as whitespace text, are skipped.
                Element element = (Element)first;
                logger.debug("Element name is: " + element.getNodeName());
                final IPayload payload = getPayload(element);
                logger.debug("Payload is: " + payload);
                final IMessageAttachment attachment = getAttachment(message);
                workflowMessage = new MessageImpl(payload, attachment);
            }
        } catch (Exception e) {
            throw new AdaptorRequestFactoryException("Failed to create message", e);
        }
        return workflowMessage;
    }

    /**
     * Only the first attachment is kept; the count is logged only for diagnosis. A message without
     * attachments yields null, which goes into MessageImpl as is.
     */
    private HTTPAttachment getAttachment(SOAPMessage message) throws SOAPException {
        HTTPAttachment ret = null;

        int numAttachments = message.countAttachments();
        logger.debug("Message contains " + numAttachments + " attachment(s)");

        Iterator it = message.getAttachments();
        if (it.hasNext()) {
            AttachmentPart part = (AttachmentPart)it.next();
            logger.info("Attachment content-type is " + part.getContentType());
            ret = new HTTPAttachment(part.getContent(), part.getContentType());
        }
        return ret;
    }

    /**
     * Serialises the element, including its own start and end tags, with a default transformer.
     * The payload is that XML text.
     */
    private IPayload getPayload(Element el) throws TransformerException {
        StringWriter sw = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(el),
                new StreamResult(sw));
        return new StringPayload(sw.toString());
    }
}
