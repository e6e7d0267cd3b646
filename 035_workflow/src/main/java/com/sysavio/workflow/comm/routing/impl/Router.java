/*
 * Converts messages between a generic form, whose payload is XML text, and the WorkflowMessage
 * form, and routes them in two directions. The single-argument send parses an incoming message and
 * runs it through the command executor, then turns the reply back into generic form. The
 * two-argument send does the reverse: it resolves the message's device ID, hands the generic form
 * to that device's adaptor, and parses the adaptor's reply. Both directions share the two
 * conversion helpers, which use per-thread XML parser and transformer instances reset before each
 * use. Failures surface as CommunicationException.
 */
package com.sysavio.workflow.comm.routing.impl;

import com.sysavio.workflow.adaptor.AdaptorRequestImpl;
import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.IAdaptorResponse;
import com.sysavio.workflow.adaptor.IAdaptorService;
import com.sysavio.workflow.adaptor.registry.IAdaptorRegistry;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.routing.CommunicationException;
import com.sysavio.workflow.comm.routing.IRoutingService;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.MessageImpl;
import com.sysavio.workflow.message.StringPayload;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.command.ICommandExecutor;
import com.sysavio.workflow.message.registry.IMessageRegistry;
import com.sysavio.workflow.message.util.Marshaller;
import com.sysavio.workflow.message.util.Unmarshaller;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * A simple implementation of the routing service.
 * 
 */
public class Router implements IRoutingService {

    /**
     * Each thread lazily gets its own parser, because a DocumentBuilder is not safe to share
     * across threads; the factory settings apply to every parse in toWorkflowMessage.
     */
    private static final ThreadLocal<DocumentBuilder> BUILDER = new ThreadLocal<DocumentBuilder>() {
        protected DocumentBuilder initialValue() {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Incoming message payloads must not resolve external entities
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setExpandEntityReferences(false);
                return factory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                // If the factory rejects these features, the first getDocumentBuilder call on a
                // thread fails with an Error instead of a checked exception.
                throw new Error();
            }
        }
    };

    /** Use thread local to make transformer thread safe. */
    private static final ThreadLocal<Transformer> TRANSFORMER = new ThreadLocal<Transformer>() {
        @Override
        protected Transformer initialValue() {
            try {
                // A transformer created without a stylesheet performs an identity copy, which
                // toGenericMessage uses to serialise a DOM to text.
                return TransformerFactory.newInstance().newTransformer();
            } catch (TransformerException e) {
                throw new Error();
            }
        }
    };

    private static Logger LOGGER = Logger.getLogger(Router.class);

    /**
     * (non-Javadoc)
     * 
     * @see com.sysavio.workflow.comm.routing.IRoutingService#send(com.sysavio.workflow.message.IMessage)
     */
    public IMessage send(final IMessage message) throws CommunicationException {

        LOGGER.debug("Request " + message);
        IMessage ret = null;
        // If the lookup yields null, the NullPointerException at execute happens inside the try
        // and is reported as a CommunicationException.
        ICommandExecutor executor = (ICommandExecutor) ServiceRegistry.getDefault().lookup(ICommandExecutor.class);
        try {
            WorkflowMessage request = toWorkflowMessage(message);
            WorkflowMessage response = executor.execute(request);
            LOGGER.debug("Response " + response);
            ret = toGenericMessage(response);
        } catch (Exception e) {
            // Every failure is wrapped here, including a CommunicationException from
            // toWorkflowMessage for an unknown UID, so callers may receive a
            // CommunicationException nested inside another.
            throw new CommunicationException(e.getMessage(), e);
        }

        return ret;

    }

    /**
     * 
     * (non-Javadoc)
     * 
     * @see com.sysavio.workflow.comm.routing.IRoutingService#send(com.sysavio.workflow.message.WorkflowMessage, java.util.List)
     */
    public WorkflowMessage send(final WorkflowMessage message, List<IDestination> destinations)
        throws CommunicationException {
        // Rejected before any lookup or conversion, so an empty list never reaches an adaptor.
        if (destinations == null || destinations.isEmpty()) {
            throw new CommunicationException("At least one destination must be specified");
        }
        LOGGER.debug("Request " + message);
        WorkflowMessage ret = null;

        try {
            // The device ID is resolved first, so a UID missing from the registry fails before any
            // marshalling work is done.
            String deviceId = getMessageDeviceID(message);
            IMessage request = toGenericMessage(message);
            // Bundles the generic message with the original message's source and the caller's
            // destinations for the adaptor.
            AdaptorRequestImpl impl = new AdaptorRequestImpl(request, message.getSource(), destinations);

            IAdaptorRegistry registry = ((IAdaptorService) ServiceRegistry.getDefault().lookup(IAdaptorService.class))
                .getRegistry();
            IAdaptor adaptor = registry.getDeviceAdaptor(deviceId);

            if (adaptor == null) {
                throw new CommunicationException("No adaptor registered for systemID[" + deviceId + "]");
            }

            IAdaptorResponse response = adaptor.transmit((IAdaptorRequest) impl);

            // The reply is parsed back, and its UID must also be in the message registry, or
            // toWorkflowMessage throws.
            ret = toWorkflowMessage(response.getMessage());
            LOGGER.debug("Response: " + ret);

        } catch (CommunicationException e) {
            // Passed through unchanged so its message is not wrapped a second time; other
            // exceptions are wrapped below.
            throw e;
        } catch (Exception ex) {
            throw new CommunicationException(ex.getMessage(), ex);
        }

        return ret;
    }

    /**
     * Retrieve the system ID associated with the WorkflowMessage.
     * 
     * @param message
     * @return a non-null systemID.
     */
    private String getMessageDeviceID(WorkflowMessage message) throws CommunicationException {
        String deviceId = null;
        String uid = message.getMessageUID().getUID();

        IMessageRegistry registry = ((IAdaptorService) ServiceRegistry.getDefault().lookup(IAdaptorService.class))
            .getMessageRegistry();
        deviceId = registry.getMessageDeviceID(uid);

        if (deviceId == null) {
            throw new CommunicationException("No message found in registry for UID[" + uid + "]");
        }

        return deviceId;
    }

    /**
     * Converts an IMessage to the equivalent WorkflowMessage
     * 
     * @param msg
     * @return WorkflowMessage
     * @throws Exception
     */
    private WorkflowMessage toWorkflowMessage(final IMessage msg) throws Exception {
        String xml = msg.getPayload().getContent();
        Document document = this.getDocumentBuilder().parse(new InputSource(new StringReader(xml)));

        WorkflowMessage message = Unmarshaller.unmarshal(document);
        String uidValue = message.getMessageUID().getUID();
        IMessageRegistry registry = ((IAdaptorService) ServiceRegistry.getDefault().lookup(IAdaptorService.class))
            .getMessageRegistry();
        // The lookup only checks that the UID exists; the returned message keeps the UID it was
        // unmarshalled with.
        IMessageUID uid = registry.getMessageUID(uidValue);
        if (uid == null) {
            throw new CommunicationException("UID " + message.getMessageUID().getUID() + " not found in the message registry");
        }
        // The attachment travels beside the XML payload rather than inside it, so it is copied
        // across here; toGenericMessage copies it back the other way.
        message.addAttachment(msg.getAttachment());

        return message;
    }

    /**
     * Converts a WorkflowMessage to an IMessage.
     * 
     * @param message
     * @return IMessage
     * @throws Exception
     */
    private MessageImpl toGenericMessage(final WorkflowMessage message) throws Exception {
        Document document = Marshaller.newMarshaller().marshal(message);

        StringWriter w = new StringWriter();
        Transformer transformer = this.getTransformer();
        // The output declaration carries the document's own encoding when one is known. Because
        // the result is written to a StringWriter, this changes only the declared encoding, not
        // the characters produced.
        if (document.getXmlEncoding() != null) {
            transformer.setOutputProperty(OutputKeys.ENCODING, document.getXmlEncoding());
        }
        // uses the default encoding of the document
        transformer.transform(new DOMSource(document), new StreamResult(w));
        StringPayload payload = new StringPayload(w.getBuffer().toString());

        return new MessageImpl(payload, message.getAttachment());
    }

    private Transformer getTransformer() {
        Transformer transformer = TRANSFORMER.get();
        // The reset clears output properties from the previous call on this thread, such as
        // ENCODING, so one message's encoding does not carry over to the next.
        transformer.reset();

        return transformer;
    }

    private DocumentBuilder getDocumentBuilder() {
        DocumentBuilder builder = BUILDER.get();
        // The reset returns the reused parser to its configured state before each parse.
        builder.reset();

        return builder;
    }

}
