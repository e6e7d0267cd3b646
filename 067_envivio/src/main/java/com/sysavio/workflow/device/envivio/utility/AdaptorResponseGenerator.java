/*
 * Turns workflow messages into adaptor responses whose payload is the message as an XML string.
 * processException derives a NACK from the incoming message, records an Error status and the
 * exception text, then hands it to transform, so both routes share one serialization path.
 * transform marshals the message to a DOM document, copies its root element into a string through
 * a transformer, and wraps that string as a message payload.
 */
package com.sysavio.workflow.device.envivio.utility;

import com.sysavio.workflow.adaptor.AdaptorResponseImpl;
import com.sysavio.workflow.adaptor.IAdaptorResponse;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.MessageImpl;
import com.sysavio.workflow.message.StringPayload;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;
import com.sysavio.workflow.message.util.MarshalException;
import com.sysavio.workflow.message.util.Marshaller;

import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class AdaptorResponseGenerator {

    public final static Logger logger = Logger.getLogger(AdaptorResponseGenerator.class);

    public static IAdaptorResponse processException(Exception e, WorkflowMessage message) {

        // The NACK comes from the factory using the incoming message, and the two keys below are
        // added to it.
        WorkflowMessage responseMessage = WorkflowMessageFactory.createNackMessage(message);
        responseMessage.putValue("Status", "Error");
        responseMessage.putValue("error-message", e.getMessage());

        return transform(responseMessage);
    }


    /**
     * Transform a WorkflowMessage to an AdaptorResponse
     * @param responseMessage WorkflowMessage instance
     * @return AdaptorResponse representing WorkflowMessage
     */
    public static IAdaptorResponse transform(WorkflowMessage responseMessage) {
        
        Marshaller m = Marshaller.newMarshaller();
        StringWriter sw = new StringWriter();

        try {
            Document responseDoc = m.marshal(responseMessage);
            // A transformer made without a stylesheet is an identity transform, so the DOM is
            // written out unchanged as XML text.
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // Only the document element is passed as the source, not the Document itself.
            t.transform(new DOMSource(responseDoc.getDocumentElement()), new StreamResult(sw));
        }
        catch (MarshalException e) {
            e.printStackTrace();
            logger.error(e);
            // Checked failures are wrapped in an unchecked exception with the original as cause,
            // so callers need no throws clause.
            throw new IllegalStateException(e.getMessage(), e);
        } catch (TransformerException e) {
            e.printStackTrace();
            logger.error(e);
            throw new IllegalStateException(e.getMessage(), e);
        } catch (TransformerFactoryConfigurationError e) {
            e.printStackTrace();
            logger.error(e);
            // This is an Error rather than an Exception, so it is rethrown as is instead of being
            // wrapped.
            throw e;
        }
        // Marshalling and transform failures are logged and then thrown, so no response is
        // returned with an empty or partial payload.
        IMessage iMessage = new MessageImpl(new StringPayload(sw.getBuffer().toString()));
        return new AdaptorResponseImpl(iMessage);
    }
}
