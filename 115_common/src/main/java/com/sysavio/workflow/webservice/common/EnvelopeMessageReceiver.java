package com.sysavio.workflow.webservice.common;

import java.io.StringReader;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.receivers.AbstractInOutMessageReceiver;

/**
 * Hands the whole SOAP request envelope, as XML text, to the <code>process</code> method of an
 * {@link AbstractWebService}, and sends back the Workflow Message it returns in the SOAP body, or
 * the SOAP Fault envelope it returns as it is.
 */
public class EnvelopeMessageReceiver extends AbstractInOutMessageReceiver {

    /**
     * {@inheritDoc}
     */
    @Override
    public void invokeBusinessLogic(MessageContext inMessage, MessageContext outMessage) throws AxisFault {
        AbstractWebService service = (AbstractWebService) getTheImplementationObject(inMessage);
        String reply = service.process(inMessage.getEnvelope().toString());
        try {
            OMElement element = AXIOMUtil.stringToOM(reply);
            SOAPEnvelope envelope;
            if (element instanceof SOAPEnvelope || "Envelope".equals(element.getLocalName())) {
                envelope = OMXMLBuilderFactory.createSOAPModelBuilder(new StringReader(reply)).getSOAPEnvelope();
            } else {
                envelope = getSOAPFactory(inMessage).getDefaultEnvelope();
                envelope.getBody().addChild(element);
            }
            outMessage.setEnvelope(envelope);
        } catch (XMLStreamException ex) {
            throw AxisFault.makeFault(ex);
        }
    }
}
