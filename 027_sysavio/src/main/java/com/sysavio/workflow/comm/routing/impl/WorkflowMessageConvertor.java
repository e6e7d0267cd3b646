/*
 * Converts between WorkflowMessage objects, their XML form and the generic IMessage envelope.
 * Inbound, the payload's XML text is parsed into a DOM document, unmarshalled, and the message UID
 * is checked against the adaptor service's message registry before the attachment is copied
 * across. Outbound, the message is marshalled to a DOM document, serialised to a string, and
 * wrapped in a StringPayload together with the same attachment. Only the inbound path checks the
 * UID.
 */
package com.sysavio.workflow.comm.routing.impl;

import com.sysavio.workflow.adaptor.IAdaptorService;
import com.sysavio.workflow.comm.routing.CommunicationException;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.MessageImpl;
import com.sysavio.workflow.message.StringPayload;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.registry.IMessageRegistry;
import com.sysavio.workflow.message.util.MarshalException;
import com.sysavio.workflow.message.util.Marshaller;
import com.sysavio.workflow.message.util.Unmarshaller;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import java.io.IOException;

import org.w3c.dom.Document;

/*
 * Converts workflow messages to and from Generic Message and XML.
 */
public class WorkflowMessageConvertor {
	
    /**
     * Any parse, unmarshal or registry failure propagates, and an unknown UID raises
     * CommunicationException before the attachment is added.
     */
    public WorkflowMessage toWorkflowMessage(IMessage msg) throws Exception {
        String xml = msg.getPayload().getContent();
        WorkflowMessage message = asWorkflowMessage(xml);
        validateMessageUID(message);
        message.addAttachment(msg.getAttachment());
        return message;
    }
    
    /**
     * The registry is fetched from the service registry on each call, so the adaptor service must
     * be registered before any inbound conversion.
     */
    private static void validateMessageUID(WorkflowMessage message) throws CommunicationException {
    	String uidValue = message.getMessageUID().getUID();
	    IMessageRegistry registry = ServiceRegistry.getDefault().
	    		lookup(IAdaptorService.class).getMessageRegistry();
	    IMessageUID uid = registry.getMessageUID(uidValue);
	    if (uid == null) {
	    	throw new CommunicationException("UID " + message.getMessageUID().getUID() + " not found in the message registry");
	    }
    }
	
    public WorkflowMessage asWorkflowMessage(String xml) throws Exception {
        Document document = XMLDocumentUtility.loadXml(xml);
        return Unmarshaller.unmarshal(document);
    }
    
    public WorkflowMessage asWorkflowMessage(Document document) throws MarshalException {
        return Unmarshaller.unmarshal(document);
    }
    
    /**
     * Does no UID check, so a message unknown to the registry can still be wrapped and sent.
     */
    public MessageImpl toGenericMessage(WorkflowMessage message) throws IOException, MarshalException {
        String xmlString = asString(message);
        StringPayload payload = new StringPayload(xmlString);
        return new MessageImpl(payload, message.getAttachment());
    }
    
    public String asString(WorkflowMessage message) throws IOException, MarshalException {
        Document document = Marshaller.newMarshaller().marshal(message);
        return XMLDocumentUtility.convertToString(document);
    }
    
    /**
     * Round-trips through toWorkflowMessage, so the UID check applies here too and an unknown UID
     * fails the call.
     */
    public String asString(IMessage message) throws Exception {
        return asString(toWorkflowMessage(message));
    }
    
}
