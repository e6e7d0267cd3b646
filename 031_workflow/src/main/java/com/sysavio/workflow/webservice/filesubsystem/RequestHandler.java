package com.sysavio.workflow.webservice.filesubsystem;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.MarshalException;
import com.sysavio.workflow.message.util.Unmarshaller;

import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.MessageContext;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class enables clients to unmarshal SOAP requests for the file subsystem service.
 * Operations success and failures are encapsulated in the Workflow Message object.
 * <p>
 * Note: Unhandled runtime exceptions may result in HTTP or other errors to the client.
 *
 */
public final class RequestHandler
{
    // This is the element name to look for in the soap envelope.
    private static final String WORKFLOW_MESSAGE_ELEMENT = "WFSMessage";
    // The singleton instance.
    private static RequestHandler instance = null;
    // The document builder used for building the message document
    private DocumentBuilder docBuilder = null;

    /**
     * Returns the singleton instance of the RequestHandler.
     *
     * @return the singleton instance, never null.
     * @throws ParserConfigurationException for any error setting up the document builder for parsing of XML.
     */
    public synchronized static RequestHandler getInstance() throws ParserConfigurationException
    {
        if (instance == null)
        {
            instance = new RequestHandler();
        }
        return instance;
    }

    /**
     * Constructor.
     * @throws ParserConfigurationException if the XML document parser cannot be configured during construction.
     */
    private RequestHandler() throws ParserConfigurationException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        docBuilder = factory.newDocumentBuilder();
    }

    /**
     * Extracts the Workflow Message from the Soap message body of the current message context.
     *
     * @param request the SOAP envelope that contains the request from the client, never null.
     * @return the Workflow Message parsed from the body of the soap request, never null.
     * @throws OperationException when the soap envelope contents cannot be read and/or the Workflow Message cannot be parsed.
     */
    public WorkflowMessage parseRequest(SOAPEnvelope request) throws OperationException
    {
        try
        {
            SOAPMessage soapMessage = MessageContext.getCurrentContext().getMessage();
            SOAPBody body = soapMessage.getSOAPBody();
            Element workflowMessageElement = null;
            for(Iterator iterator = body.getChildElements(); iterator.hasNext();)
            {
                Object next = iterator.next();
                if (!(next instanceof Element))
                {
                    continue;
                }
                Element element = (Element)next;
                if(element.getNodeName().equals(WORKFLOW_MESSAGE_ELEMENT))
                {
                    workflowMessageElement = element;
                    break;
                }
            }
            if (workflowMessageElement == null)
            {
                String error = "Failed to find the Workflow Message in the SOAP request, unable to process request.";
                throw new OperationException(error);
            }
            // import the WFS Message body element into a document for processing with the Unmarshaller.
            Document workflowMessageDocument;
            synchronized (docBuilder)
            {
                workflowMessageDocument = docBuilder.newDocument();
            }
            Node messageNode = workflowMessageDocument.importNode(workflowMessageElement, true);
            workflowMessageDocument.appendChild(messageNode);
            WorkflowMessage message = Unmarshaller.unmarshal(workflowMessageDocument);
            return message;
        }
        catch (SOAPException se)
        {
            String msg = "Failed to read the SOAP Envelope for the File Subsystem request.";
            throw new OperationException(msg, se);
        }
        catch (DOMException de)
        {
            String msg = "Failed to import the Workflow Message element into a new XML Document.";
            throw new OperationException(msg, de);
        }
        catch (MarshalException me)
        {
            String msg = "Failed to unmarshal the Workflow Message element in the File Subsystem request.";
            throw new OperationException(msg, me);
        }
        catch (Exception ex)
        {
            String msg = "Unexpected error when parsing the SOAP Envelope containing the File Subsystem request.";
            throw new OperationException(msg, ex);
        }
    }
}
