/*
 * Wraps a workflow message as an adaptor response whose payload is that message marshalled to XML
 * text. processException first builds a nack reply to the source message, carrying "Status" =
 * "Error" and the exception's message, then hands it to transform. transform marshals the message
 * to a DOM document, serializes it into a string through a JAXP transformer, and wraps the string
 * in a StringPayload, MessageImpl and AdaptorResponseImpl in turn.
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

    /**
     * The nack is created from sourceMessage so that the reply refers to it; ex.getMessage() may
     * be null when the exception was built without a message.
     */
    public static IAdaptorResponse processException(Exception ex, WorkflowMessage sourceMessage) {
        WorkflowMessage nackMessage = WorkflowMessageFactory.createNackMessage(sourceMessage);
        nackMessage.putValue("Status", "Error");
        nackMessage.putValue("error-message", ex.getMessage());
        return transform(nackMessage);
    }

    public static IAdaptorResponse transform(WorkflowMessage workflowMessage) {

        Marshaller m = Marshaller.newMarshaller();
        StringWriter sw = new StringWriter();
        // Marshalling and transformation failures are logged and then thrown as unchecked
        // exceptions, so no response is returned with an empty or partial payload.
        try {
            Document done = m.marshal(workflowMessage);
            Transformer t;
            // A transformer made without a stylesheet is an identity transform, so the DOM is
            // written out unchanged.
            t = TransformerFactory.newInstance().newTransformer();
            // Only the root element is handed to the transformer as the source.
            t.transform(new DOMSource(done.getDocumentElement()), new StreamResult(sw));
        } catch (MarshalException errorInMaaashalling) {
            logger.error(errorInMaaashalling.getMessage(), errorInMaaashalling);
            throw new IllegalStateException(errorInMaaashalling.getMessage(), errorInMaaashalling);
        } catch (TransformerException errorInConverting) {
            logger.error(errorInConverting.getMessage(), errorInConverting);
            throw new IllegalStateException(errorInConverting.getMessage(), errorInConverting);
        } catch (TransformerFactoryConfigurationError errorInFactoring) {
            logger.error(errorInFactoring.getMessage(), errorInFactoring);
            // This is an Error rather than an exception, so it is logged and rethrown as is.
            throw errorInFactoring;
        }

        IMessage iMessage = new MessageImpl(new StringPayload(sw.getBuffer().toString()));
        return new AdaptorResponseImpl(iMessage);
    }

}
