/*
 * Turns a WFSMessage DOM Document back into a WorkflowMessage, mirroring Marshaller. The root
 * attributes build the message first. Then the first Command, the first Source and
 * ResponseDestination, and finally the parameters of the first ParameterList are read into it.
 * Lookups use document-wide tag-name searches and take the first match. Every payload value comes
 * back as a String or a List of String. Any failure, such as an unknown Type, a Parameter without
 * a Value element or a non-numeric port, is wrapped in MarshalException.
 */
package com.sysavio.workflow.message.util;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.IDevice;
import com.sysavio.workflow.comm.ISource;
import com.sysavio.workflow.comm.TCPDevice;
import com.sysavio.workflow.message.IMessageKey;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.MessageKeyImpl;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WPCLCommand;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper to unmarshal the incoming WFSMessage in XML format into a {@link WorkflowMessage}
 * object
 */
public class Unmarshaller {

    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(Unmarshaller.class));

    /**
     * @param document
     *            The message in XML Document object format
     * @return The unmarshalled WorkflowMessage
     */
    public static WorkflowMessage unmarshal(Document document) throws MarshalException {
        WorkflowMessage message = null;
        try {
            Element root = document.getDocumentElement();
            String uid = root.getAttribute(WFSMessageConstants.UID);
            String type = root.getAttribute(WFSMessageConstants.TYPE);
            String key = root.getAttribute(WFSMessageConstants.REQUEST_KEY);
            String origin = root.getAttribute(WFSMessageConstants.ORIGIN);

            // The message must exist before the steps below, which fill its command, endpoints and
            // payload.
            message = createWorkflowMessage(uid, type, key, origin);
            unmarshalCommand(document, message);
            unmarshalProperties(document, message);
            unmarshal(document, message);
        } catch (Exception e) {
            throw new MarshalException("Failed to unmarshal the document", e);
        }
        return message;
    }

    /**
     * Unmarshal the payload of the given message
     */
    protected static void unmarshal(Document document, WorkflowMessage message) {
        // A document without a ParameterList leaves the payload untouched.
        NodeList nodes = document.getElementsByTagName(WFSMessageConstants.PARAMETERS);
        if (nodes.getLength() == 0) {
            return;
        }

        // Only direct children are scanned, and the instanceof check skips whitespace text nodes
        // between elements.
        NodeList parameters = nodes.item(0).getChildNodes();
        WorkflowPayload payload = message.getPayload();

        for (int i = 0; i < parameters.getLength(); i++) {
            if (parameters.item(i) instanceof Element) {
                Element parameter = (Element) parameters.item(i);
                String type = parameter.getAttribute(WFSMessageConstants.PARAMETER_DATA_TYPE);
                // Parameters marked as lists are gathered into one List value; all others are read
                // as single strings.
                if (WFSMessageConstants.LIST.equals(type)) {
                    parseList(parameter, payload);
                } else {
                    parseParameter(parameter, payload);
                }
            }
        }
    }

    protected static void parseParameter(Element parameter, WorkflowPayload payload) {
        String name = parameter.getAttribute(WFSMessageConstants.PARAMETER_NAME);
        // The first Value descendant is used; if there is none, getTextContent is called on null
        // and the whole unmarshal fails with MarshalException.
        Element element = (Element) parameter.getElementsByTagName(WFSMessageConstants.PARAMETER_VALUE).item(0);
        String value = element.getTextContent();
        payload.putValue(name, (Object) value);
    }

    /**
     * Parse a WFS List parameter
     *
     * @param e
     *            The element e.g. <Parameter Name="testlist" DataType="List">
     */
    protected static void parseList(Element e, WorkflowPayload payload) {
        List<String> list = new ArrayList<>();

        // getElementsByTagName returns every descendant Parameter in document order, so item names
        // such as "ids[0]" are ignored and positions come from that order.
        NodeList nodes = e.getElementsByTagName(WFSMessageConstants.PARAMETER);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element parameter = (Element) nodes.item(i);
            Element element = (Element) parameter.getElementsByTagName(WFSMessageConstants.PARAMETER_VALUE).item(0);
            String value = element.getTextContent();
            list.add(value);
        }

        // The list is stored under the list element's own Name, for example "ids".
        payload.putValue(e.getAttribute(WFSMessageConstants.PARAMETER_NAME), list);
    }

    private static void unmarshalProperties(Document document, WorkflowMessage message) {
        NodeList nodes = document.getElementsByTagName(WFSMessageConstants.SOURCE);
        Element e = (Element) nodes.item(0);
        // A Source element with no children is ignored, leaving the message's source unset.
        if (e != null && e.hasChildNodes()) {
            nodes = e.getChildNodes();
            String name = e.getAttribute(WFSMessageConstants.SOURCE_NAME);
            LOGGER.debug("Source name = " + name);
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i) instanceof Element) {
                    Element deviceElement = (Element) nodes.item(i);
                    LOGGER.debug("Device Element = " + deviceElement.getNodeName());
                    // Only the first element child is used; an unrecognized tag makes createDevice
                    // return null, and that null is set as the source.
                    ISource source = (ISource) createDevice(name, deviceElement);
                    message.setSource(source);
                    break;
                }
            }
        }

        // If response destination is present, set it in the workflow message
        nodes = document.getElementsByTagName(WFSMessageConstants.RESPONSE_DESTINATION);
        e = (Element) nodes.item(0);
        // ResponseDestination is handled exactly like Source above, using the same Name attribute.
        if (e != null && e.hasChildNodes()) {
            nodes = e.getChildNodes();
            String name = e.getAttribute(WFSMessageConstants.SOURCE_NAME);
            LOGGER.debug(String.format("Response Destination name = %s", name));
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i) instanceof Element) {
                    Element deviceElement = (Element) nodes.item(i);
                    IDestination responseDestination = (IDestination) createDevice(name, deviceElement);
                    message.setResponseDestination(responseDestination);
                    break;
                }
            }
        }
    }

    private static IDevice createDevice(String name, Element deviceElement) {
        IDevice device = null;

        // A URL element yields an HTTPDevice carrying the text and the endpoint name. A Host
        // element yields a TCPDevice from its IP and Port attributes without the name.
        if (WFSMessageConstants.URL.equals(deviceElement.getTagName())) {
            String url = deviceElement.getTextContent();
            device = new HTTPDevice(url, name);
        } else if (WFSMessageConstants.HOST.equals(deviceElement.getTagName())) {
            String ip = deviceElement.getAttributes().getNamedItem(WFSMessageConstants.HOST_IP).getTextContent();
            String portString = deviceElement.getAttributes().getNamedItem(WFSMessageConstants.HOST_PORT)
                    .getTextContent();
            // Port text such as "8080" becomes 8080; non-numeric text throws
            // NumberFormatException, which unmarshal wraps.
            int port = (portString == null) ? 0 : Integer.parseInt(portString);
            device = new TCPDevice(ip, port);
        }

        return device;
    }

    private static WorkflowMessage createWorkflowMessage(String uid, String type, String key, String origin) {
        IMessageUID messageUID = new MessageUIDImpl(uid);
        IMessageKey messageKey = new MessageKeyImpl(key);
        // An unrecognized type string makes valueOf throw IllegalArgumentException, which
        // unmarshal wraps in MarshalException.
        WorkflowMessage.MessageType messageType = WorkflowMessage.MessageType.valueOf(type);
        IMessageKey originKey = null;
        // getAttribute returns empty text, not null, for a missing attribute. So empty text is
        // treated as no origin and leaves the origin key null.
        if(origin != null && !origin.isEmpty()) {
            originKey = new MessageKeyImpl(origin);
        }

        return new WorkflowMessage(messageUID, messageKey, originKey, messageType);
    }

    private static void unmarshalCommand(Document document, WorkflowMessage message) throws Exception {
        NodeList nodes = document.getElementsByTagName(WFSMessageConstants.COMMAND);
        if (nodes.getLength() == 0) {
            return;
        }

        // Only the first Command element is read, and its Name attribute becomes the command name.
        Element e = (Element) nodes.item(0);
        WPCLCommand command = new WPCLCommand(e.getAttribute(WFSMessageConstants.PARAMETER_NAME));

        for(int i=0; i<e.getChildNodes().getLength(); i++) {
            Node node = e.getChildNodes().item(i);
            if(node instanceof Element) {
                Element child = (Element) node;
                String name = child.getAttribute(WFSMessageConstants.PARAMETER_NAME);
                // Values are read from the Value attribute, matching how Marshaller writes
                // CommandParameter elements; a missing attribute gives empty text.
                String value = child.getAttribute(WFSMessageConstants.PARAMETER_VALUE);
                command.addParameter(name, value);
            }
        }

        message.setCommand(command);
    }
}
