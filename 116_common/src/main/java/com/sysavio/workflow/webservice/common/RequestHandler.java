package com.sysavio.workflow.webservice.common;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.MarshalException;
import com.sysavio.workflow.message.util.Unmarshaller;
import com.sysavio.workflow.webservice.common.exception.OperationException;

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
 * {@link RequestHandler} retrieves the workflow message element from the current SOAP request and
 * converts it into a {@link WorkflowMessage}.
 *
 * @see AbstractWebService
 */
public final class RequestHandler {
  /** The workflow message element name. */
  private static final String WORKFLOW_MESSAGE_ELEMENT = "WFSMessage";

  /** The single instance. */
  private static RequestHandler instance = null;

  /** DocumentBuilder */
  private DocumentBuilder docBuilder = null;

  /**
   * Private Constructor - to Singleton pattern
   *
   * @throws ParserConfigurationException if unable to configure the parser
   */
  private RequestHandler() throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    docBuilder = factory.newDocumentBuilder();
  }

  /**
   * Retrieve the single instance.
   *
   * @return The single instance of this.
   * @throws ParserConfigurationException if unable to configure the parser
   */
  public synchronized static RequestHandler getInstance() throws ParserConfigurationException {
    if (instance == null) {
      instance = new RequestHandler();
    }
    return instance;
  }

  /**
   * Handle the incoming request.
   *
   * @param request The SOAP envelope of the incoming request.
   */
  public WorkflowMessage parseRequest(SOAPEnvelope request) throws OperationException {
    try {
      // Get the SOAP Message from the request. Read the Workflow Message DOM from the SOAP
      // message.
      SOAPMessage soapMessage = MessageContext.getCurrentContext().getMessage();
      SOAPBody body = soapMessage.getSOAPBody();
      Element workflowMessageElement = null;
      Iterator<?> iterator = body.getChildElements();
      while (iterator.hasNext()) {
        Object next = iterator.next();
        if (!(next instanceof Element)) {
          continue;
        }
        Element element = (Element) next;
        if (element.getNodeName().equals(WORKFLOW_MESSAGE_ELEMENT)) {
          workflowMessageElement = element;
          break;
        }
      }
      if (workflowMessageElement == null) {
        String error =
            "Failed to find the Workflow Message in the SOAP request, unable to process request.";
        throw new OperationException(error);
      }

      // Convert the workflow message element into a new Document
      Document wfsMessageDoc;
      synchronized (docBuilder) {
        wfsMessageDoc = docBuilder.newDocument();
      }
      Node elementNode = wfsMessageDoc.importNode(workflowMessageElement, true);
      wfsMessageDoc.appendChild(elementNode);

      // Create the Workflow Message Java Object from the new Document
      WorkflowMessage wfsMessage = Unmarshaller.unmarshal(wfsMessageDoc);

      return wfsMessage;

    } catch (SOAPException se) {
      String msg = "Failed to read the SOAP Envelope for the File Subsystem request.";
      throw new OperationException(msg, se);

    } catch (DOMException de) {
      String msg = "Failed to import the Workflow Message element into a new XML Document.";
      throw new OperationException(msg, de);

    } catch (MarshalException me) {
      String msg =
          "Failed to unmarshal the Workflow Message element in the File Subsystem request.";
      throw new OperationException(msg, me);

    } catch (Exception ex) {
      String msg =
          "Unexpected error when parsing the SOAP Envelope containing the File Subsystem request.";
      throw new OperationException(msg, ex);
    }
  }

}
