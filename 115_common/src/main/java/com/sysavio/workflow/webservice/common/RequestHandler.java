package com.sysavio.workflow.webservice.common;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.MarshalException;
import com.sysavio.workflow.message.util.Unmarshaller;
import com.sysavio.workflow.webservice.common.exception.OperationException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility class for handling Request functionality for Web Services.
 *
 */
public final class RequestHandler {

    /** The Workflow Message element's tag name. */
    private static final String WORKFLOW_MESSAGE_ELEMENT = "WFSMessage";

    /** The singleton instance for this RequestHandler class. */
    private static RequestHandler instance = null;

    /**
     * Constructor, create a new instance of RequestHandler.
     */
    private RequestHandler() {
    }

    /**
     * Singleton accessor for the RequestHandler instance.
     *
     * @return RequestHandler responsible for reading the incoming SOAP request.
     * @throws ParserConfigurationException if there is a Parser Configuration error.
     */
    public static synchronized RequestHandler getInstance() throws ParserConfigurationException {

        // Lazily created. The method is synchronized, so concurrent first calls still yield one
        // instance.
        if (instance == null) {
            instance = new RequestHandler();
        }
        return instance;
    }

    /**
     * Extracts the Workflow Message provided in the request.
     * <ul>
     * <li>Parses the SOAP request String and extracts the WorkflowMessage region.</li>
     * <li>Converts the WorkflowMessage Document into a Java WorkflowMessage instance (unmarshalling).</li>
     * </ul>
     *
     * @param requestXml the incoming SOAP request.
     * @return WorkflowMessage the extracted WorkflowMessage instance.
     * @throws OperationException if there is an exception processing the request.
     */
    public WorkflowMessage parseRequest(String requestXml) throws OperationException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for the wildcard namespace lookup of the message
            // element below.
            factory.setNamespaceAware(true);
            // SOAP requests carry no DTD; refuse it to keep external entities out
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // XInclude processing and entity expansion are both turned off, so the parsed tree
            // holds only what the request text itself contains.
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = factory.newDocumentBuilder();
            // The request string is encoded as UTF-8 bytes before parsing.
            Document requestDoc = docBuilder.parse(new ByteArrayInputStream(requestXml.getBytes(StandardCharsets.UTF_8)));
            // Matches WFSMessage in any namespace. When several are present, only the first in
            // document order is used.
            NodeList nodeList = requestDoc.getElementsByTagNameNS("*", WORKFLOW_MESSAGE_ELEMENT);
            if (nodeList == null || nodeList.getLength() == 0) {
                throw new OperationException("Failed to find the Workflow Message in the SOAP request,"
                        + " unable to process request.");
            }
            Element workflowMessageElement = (Element) nodeList.item(0);
            if (workflowMessageElement == null) {
                String error = "Failed to find the Workflow Message in the SOAP request, unable to process request.";
                throw new OperationException(error);
            }
            // Copied into a document of its own so the unmarshaller sees the message element as
            // the root.
            Document workflowMessageDocument = docBuilder.newDocument();
            Node messageNode = workflowMessageDocument.importNode(workflowMessageElement, true);
            workflowMessageDocument.appendChild(messageNode);

            return Unmarshaller.unmarshal(workflowMessageDocument);

        } catch (DOMException de) {
            String msg = "Failed to import the Workflow Message element into a new XML Document.";
            throw new OperationException(msg, de);
        } catch (MarshalException me) {
            String msg = "Failed to unmarshal the Workflow Message element in the File Subsystem request.";
            throw new OperationException(msg, me);
        } catch (Exception ex) {
            String msg = "Unexpected error when parsing the SOAP Envelope containing the File Subsystem request.";
            throw new OperationException(msg, ex);
        }
    }
}
