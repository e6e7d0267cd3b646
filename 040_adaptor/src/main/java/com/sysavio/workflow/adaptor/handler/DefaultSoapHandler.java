/*
 * Wraps an XML payload in a SOAP envelope on the way out and unwraps the response on the way back.
 * process sends the payload text through createSOAPEnvelope and postProcess through
 * removeSOAPEnvelope; both pass the resulting string to constructMessage, which builds an
 * HTTPMessage carrying the original attachment. No per-message state is kept, so either direction
 * works alone, and DOM failures surface as HandlerException.
 */
package com.sysavio.workflow.adaptor.handler;

import com.sysavio.workflow.adaptor.conf.IHandlerConfiguration;
import com.sysavio.workflow.message.HTTPAttachment;
import com.sysavio.workflow.message.HTTPMessage;
import com.sysavio.workflow.message.HTTPPayload;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This handler adds a SOAP Envelope around the XML message payload and
 * removes it again from the response payload.
 */
public final class DefaultSoapHandler extends AbstractHandler implements IHandler {
    private static final Logger LOGGER = Logger.getLogger(DefaultSoapHandler.class);

    private static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
    
    private static final String SOAP_ENVELOPE_TAG = "Envelope";
    private static final String SOAP_BODY_TAG = "Body";
    
    private static final String SOAP_PREFIX = "soapenv";
    
    /**
     * These are set as plain attributes with the xmlns: prefix, so they declare the xsd and xsi
     * prefixes on the envelope element.
     */
    private static final String SCHEMA_ATTR = "xmlns:xsd";
    private static final String SCHEMA_INSTANCE_ATTR = "xmlns:xsi";
    
    public DefaultSoapHandler() {

    }
  
    public DefaultSoapHandler(IHandlerConfiguration conf) {
        super(conf);
    }
    
    /** {@inheritDoc} */
    @Override
    public IMessage process(IMessage msg) throws HandlerException {
        LOGGER.debug("Processing message: " + msg);
        // Construct the message
        String soapEnvelope = createSOAPEnvelope(msg.getPayload().getContent());
        IMessage result = constructMessage(soapEnvelope, msg);
        LOGGER.debug("Processed Message: " + result);
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public IMessage postProcess(IMessage msg) throws HandlerException {
        LOGGER.debug("Post processing message: " + msg);
        // Remove SOAP Envelope
        String response = removeSOAPEnvelope(msg.getPayload().getContent());
        IMessage result = constructMessage(response, msg);
        LOGGER.debug("Post processed Response: " + result);
        return result;
    }

    /**
     * The result is an HTTPMessage whatever the original type was; the attachment's content and
     * content type go into a new HTTPAttachment, and a missing attachment stays null.
     */
    private HTTPMessage constructMessage(String content, IMessage originalMessage) {
        HTTPPayload payload = new HTTPPayload(content);
        HTTPAttachment attachment = null;
        // Add attachment if it exists
        if (originalMessage.getAttachment() != null) {
            Object attachContent = originalMessage.getAttachment().getContent();            
            String attachType = originalMessage.getAttachment().getContentType();
            attachment = new HTTPAttachment(attachContent, attachType);            
        }

        return new HTTPMessage(payload, attachment);
    }
    
    /**
     * Example: the payload <ParameterList>…</ParameterList> comes back as <soapenv:Envelope
     * …><soapenv:Body><ParameterList>…</ParameterList></soapenv:Body></soapenv:Envelope>, with the
     * original root moved intact into Body.
     */
    public String createSOAPEnvelope(String xmlString) throws HandlerException {
    	try {
    		Document soapDocument = XMLDocumentUtility.loadXml(xmlString, true);
			 
			Element documentElement = soapDocument.getDocumentElement();
			Element envelope = soapDocument.createElementNS(SOAP_NAMESPACE, SOAP_ENVELOPE_TAG);
			envelope.setPrefix(SOAP_PREFIX);
			envelope.setAttribute(SCHEMA_ATTR, "http://www.w3.org/2001/XMLSchema");
			envelope.setAttribute(SCHEMA_INSTANCE_ATTR, "http://www.w3.org/2001/XMLSchema-instance");
			// Appending the old root to Body moves it out of the document, leaving no element
			// child; only then can the envelope be appended as the new root, since a Document
			// holds a single root element.
			Element body = soapDocument.createElementNS(SOAP_NAMESPACE, SOAP_BODY_TAG);
			body.setPrefix(SOAP_PREFIX);
			// Body contains our document
			body.appendChild(documentElement);
			// Envelope contains body
			envelope.appendChild(body); 
			// Append envelope to the document
			soapDocument.appendChild(envelope);
			return XMLDocumentUtility.convertToString(soapDocument);
    	} catch (Exception ex) {
    		String error = "Failed to create a SOAP Envelope around the XML message payload.";
    		throw new HandlerException(error, ex);
    	}								
    }
    
    /**
     * This reverses createSOAPEnvelope: the first element child of the first Body in the first
     * Envelope becomes the root. Leading text or comment nodes are skipped, and a missing Envelope
     * or Body ends in a HandlerException.
     */
    public String removeSOAPEnvelope(String xmlString) throws HandlerException {
    	try {
    		Document doc = XMLDocumentUtility.loadXml(xmlString, true);
	    	NodeList nodeList = doc.getElementsByTagNameNS(SOAP_NAMESPACE, 
	    		SOAP_ENVELOPE_TAG);
	    	Element envelope = (Element) nodeList.item(0);
	    	nodeList = envelope.getElementsByTagNameNS(SOAP_NAMESPACE, SOAP_BODY_TAG);
	    	Element body = (Element) nodeList.item(0);
	    	nodeList = body.getChildNodes();
	    	// The envelope must leave the document before a new root can be appended; the detached
	    	// body keeps its children, so nodeList stays usable.
	    	doc.removeChild(envelope);
	    	// The first element inside the body becomes the new document element
	    	for (int i=0; i<nodeList.getLength(); i++) {
	    		Node node = nodeList.item(i);
	    		if (node.getNodeType() == Node.ELEMENT_NODE) {
	    			// Appending moves the node out of Body and shifts the live NodeList, so the
	    			// break right after stops the loop before it reads the changed list.
	    			doc.appendChild(nodeList.item(i));
	    			break;
	    		}	
	    	}
	    	return XMLDocumentUtility.convertToString(doc);
    	} catch (Exception ex) {
    		String error = "Failed to remove the SOAP Envelope around the XML message payload";
    		throw new HandlerException(error, ex);
    	}
    }
}
