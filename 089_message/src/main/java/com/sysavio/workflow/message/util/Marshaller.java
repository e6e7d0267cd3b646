/*
 * Converts a WorkflowMessage into a DOM Document. The root element carries UID, Type, RequestKey
 * and MessageOrigin attributes. Its children are a MessageBody holding an empty ParameterList,
 * then optional Source and ResponseDestination elements, then an optional Command. Payload
 * parameters are then filled into that ParameterList. Lists are written recursively as nested
 * Parameter elements with indexed names, and every other value is written as text typed "String".
 * A per-thread DocumentBuilder is reset and reused for each call, and any failure along the way
 * surfaces as a MarshalException.
 */
package com.sysavio.workflow.message.util;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.IDevice;
import com.sysavio.workflow.comm.ISource;
import com.sysavio.workflow.comm.TCPDevice;
import com.sysavio.workflow.message.WPCLCommand;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helper to marshal {@link WorkflowMessage} message objects
 */
public final class Marshaller {

    /**
     * DocumentBuilder instances are not thread-safe, so each thread creates its own
     * namespace-aware builder on first use and then reuses it.
     */
    private static final ThreadLocal<DocumentBuilder> BUILDER = new ThreadLocal<DocumentBuilder>() {
        @Override
        protected DocumentBuilder initialValue() {

            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                return factory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                // A default factory is expected to build a plain builder, so a configuration
                // failure is raised as an Error without a message.
                throw new Error(); // Should not occur
            }
        }
    };

    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(Marshaller.class));

    private Marshaller() {
    };

    /**
     * Each call returns a new instance; the instances share only the static per-thread builders.
     */
    public static Marshaller newMarshaller() {
        return new Marshaller();
    }

    /**
     * Marshal the given message to a xml Document object
     *
     * @param message
     *            The message that is to be marshaled
     * @return		The Document object
     */
    public Document marshal(WorkflowMessage message) throws MarshalException {
        Document document = null;
        String type = message.getType().toString();
        String uid = message.getMessageUID().getUID();
        // Empty defaults make the RequestKey and MessageOrigin attributes always present;
        // Unmarshaller treats an empty origin as no origin.
        String requestKey = new String();
        String origin = new String();
        if(message.getKey() != null) {
            requestKey = message.getKey().toString();
        }
        if(message.getOrigin() != null) {
            origin = message.getOrigin().toString();
        }


        try {
            DocumentBuilder builder = BUILDER.get();
            // Resetting clears any state left by this thread's previous use of the shared builder.
            builder.reset();
            document = builder.newDocument();
            Element root = createRootElement(document, uid, type, requestKey, origin);
            document.appendChild(root);
            // Source and ResponseDestination are appended after MessageBody and before Command,
            // which fixes the child order of the root.
            marshalProperties(document, message);
            if(message.getCommand() != null) {
                marshalCommand(message.getCommand(), document);
            }

            if (message.getPayload() != null) {
                marshalPayload(root, message.getPayload());
            }
        } catch (Exception e) {
            throw new MarshalException("Failed to marshal the document", e);
        }
        return document;
    }

    private Element createRootElement(Document document, String uid, String type, String requestKey, String origin) {
        Element root = createElement(document, WFSMessageConstants.ROOT);
        root.setAttribute(WFSMessageConstants.UID, uid);
        root.setAttribute(WFSMessageConstants.TYPE, type);
        root.setAttribute(WFSMessageConstants.REQUEST_KEY, requestKey);
        root.setAttribute(WFSMessageConstants.ORIGIN, origin);
        Element body = createElement(document, WFSMessageConstants.BODY);
        Element params = createElement(document, WFSMessageConstants.PARAMETERS);
        body.appendChild(params);
        root.appendChild(body);
        return root;
    }

    private void marshalPayload(Element root, WorkflowPayload payload) {
        // The ParameterList created by createRootElement is the first one in the document, so
        // item(0) finds it.
        Node parameters = root.getElementsByTagName(WFSMessageConstants.PARAMETERS).item(0);

        for (String name : payload.getParameterNames()) {
            marshalParameter(parameters, name, payload.getParameterValue(name));
        }
    }

    /**
     * Marshal parameter of any type
     */
    protected void marshalParameter(Node parameters, String name, Object value) {
        // A list becomes a Parameter with DataType "List" whose children are its items, each named
        // by indexedName. For example, "ids" = [a, b] gives child parameters "ids[0]" = a and
        // "ids[1]" = b, and a nested list at index 0 yields names such as "ids[0][1]".
        if(value instanceof List) {
            Element e = createElement(parameters.getOwnerDocument(), WFSMessageConstants.PARAMETER);
            e.setAttribute(WFSMessageConstants.PARAMETER_DATA_TYPE, WFSMessageConstants.LIST);
            e.setAttribute(WFSMessageConstants.PARAMETER_NAME, name);
            parameters.appendChild(e);

            List<?> list =  (List<?>) value;
            for(int i=0; i<list.size(); i++) {
                Object item = list.get(i);
                marshalParameter(e, indexedName(name, i), item);
            }

        } else {
            marshal(parameters, name, value);
        }
    }

    protected String indexedName(String name, int index) {
        return name + "[" + index + "]";
    }

    private void marshal(Node element, String key, Object value) {
        // A null value is written as an empty string, so it cannot be told apart from an empty
        // value after unmarshalling.
        String string = value != null ? value.toString() : "";
        marshal(element, key, string, "String");
    }

    private void marshal(Node element, String key, String value, String type) {

        Document document = element.getOwnerDocument();

        Element param = createElement(document, WFSMessageConstants.PARAMETER);
        param.setAttribute(WFSMessageConstants.PARAMETER_DATA_TYPE, type);
        param.setAttribute(WFSMessageConstants.PARAMETER_NAME, key);

        Element e = createElement(document, WFSMessageConstants.PARAMETER_VALUE);
        // CDATA is used only when the text contains both '<' and '>': "<x/>" goes into a CDATA
        // section, while "a<b" is set as plain text content.
        if (value != null && value.indexOf('<') >= 0 && value.indexOf('>') >= 0) {
            e.appendChild(document.createCDATASection(value));
        } else {
            e.setTextContent(value);
        }

        param.appendChild(e);
        element.appendChild(param);
    }

    private Element createElement(Document document, String name) {
        return document.createElement(name);
    }

    private void marshalProperties(Document doc, WorkflowMessage wfsMessage) {
        Element sourceElement = createSourceElement(doc, wfsMessage.getSource());
        if (sourceElement != null) {
            doc.getDocumentElement().appendChild(sourceElement);
        } else {
            LOGGER.debug("No source element present");

        }

        Element responseDestinationElement = createResponseDestinationElement(doc, wfsMessage.getResponseDestination());
        if (responseDestinationElement != null) {
            doc.getDocumentElement().appendChild(responseDestinationElement);
        } else {
            LOGGER.debug("No response destination present");
        }
    }

    /**
     * Returns null when the source is null or its device is neither HTTP nor TCP;
     * marshalProperties then only logs and appends nothing.
     */
    public Element createSourceElement(Document doc, ISource source) {
        Element sourceElement = null;

        if (source != null) {
            Element deviceInfoElement = createDeviceElement(doc, source);
            if (deviceInfoElement != null) {
                sourceElement = createElement(doc, WFSMessageConstants.SOURCE);
                sourceElement.setAttribute(WFSMessageConstants.SOURCE_NAME, source.getName());
                sourceElement.appendChild(deviceInfoElement);
            }
        }

        return sourceElement;
    }

    public Element createResponseDestinationElement(Document doc, IDestination responseDestination) {
        Element responseDestinationElement = null;
        if (responseDestination != null) {
            Element deviceInfoElement = createDeviceElement(doc, responseDestination);

            if (deviceInfoElement != null) {
                responseDestinationElement = createElement(doc, WFSMessageConstants.RESPONSE_DESTINATION);
                // Uses the same "Name" attribute as Source, which Unmarshaller reads with
                // SOURCE_NAME for both elements.
                responseDestinationElement.setAttribute(WFSMessageConstants.SOURCE_NAME, responseDestination.getName());
                responseDestinationElement.appendChild(deviceInfoElement);
            }
        }

        return responseDestinationElement;
    }

    /**
     * An HTTPDevice becomes a URL element holding the address as text, and a TCPDevice becomes a
     * Host element with IP and Port attributes. Any other device type yields null.
     */
    private Element createDeviceElement(Document doc, IDevice device) {
        Element deviceInfoElement = null;

        if (device instanceof HTTPDevice) {
            Element sourceUrlElement = createElement(doc, WFSMessageConstants.URL);
            String url = ((HTTPDevice) device).getUrl();
            sourceUrlElement.setTextContent(url);
            deviceInfoElement = sourceUrlElement;
        } else if (device instanceof TCPDevice) {
            Element sourceHostElement = createElement(doc, WFSMessageConstants.HOST);
            String ip = ((TCPDevice) device).getIP();
            int port = ((TCPDevice) device).getPort();

            sourceHostElement.setAttribute(WFSMessageConstants.HOST_IP, ip);
            sourceHostElement.setAttribute(WFSMessageConstants.HOST_PORT, Integer.toString(port));
            deviceInfoElement = sourceHostElement;
        }

        return deviceInfoElement;
    }

    private void marshalCommand(WPCLCommand command, Document document) {
        Element e = document.createElement(WFSMessageConstants.COMMAND);
        // The command name goes in a Name attribute, and each parameter becomes a CommandParameter
        // with Name and Value attributes, unlike payload values, which are child elements.
        e.setAttribute(WFSMessageConstants.PARAMETER_NAME, command.getName());

        for(String key : command.getParameters().keySet()) {
            Element parameter = document.createElement(WFSMessageConstants.COMMAND_PARAMETER);
            parameter.setAttribute(WFSMessageConstants.PARAMETER_NAME, key);
            // Parameters are written in the key order of the map that getParameters returns.
            parameter.setAttribute(WFSMessageConstants.PARAMETER_VALUE, command.getParameterValue(key));
            e.appendChild(parameter);
        }

        document.getDocumentElement().appendChild(e);
    }
}
