/*
 * Sends a message's payload to the destination URL as a SOAP request through SAAJ and returns the
 * whole reply envelope as the text of a new HTTPMessage. The payload must already be a complete
 * SOAP envelope, because it replaces the message's SOAP part, and an attachment, when present, is
 * added as a MIME attachment part. A SOAPException produces a placeholder response instead of an
 * exception, while a SOAP fault in the reply is only logged.
 */
package com.sysavio.workflow.plugins.directv.adaptor;

import com.sysavio.workflow.adaptor.conf.DispatcherParameter;
import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.adaptor.dispatcher.AbstractDispatcher;
import com.sysavio.workflow.adaptor.dispatcher.DispatcherException;
import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.HTTPMessage;
import com.sysavio.workflow.message.HTTPPayload;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.IMessageAttachment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * SOAP xml dispatcher will send the message along a SOAP 1.1 channel. This
 * dispatcher doesn't actually assume any real SOAP work on the part of the CMS
 *
 *
 */
public class CMSSOAPDispatcher extends AbstractDispatcher {

    private static final Logger logger = Logger.getLogger(CMSSOAPDispatcher.class);
    /**
     * Construct a dispatcher instance with the associated configuration and
     * destination host. 
     * @param conf IDispatcherConfiguration.
     * @param h Http Host.
     */
    public CMSSOAPDispatcher(final IDispatcherConfiguration conf, final IDestination h) {
        super(conf, h);
    }
    
    /**
     * Attempt to send the message and wait for an immediate response.
     * 
     * @param  msg Xml message to send
     * @return the response message from the service.
     * @throws DispatcherException
     */
    @Override
    public IMessage send(final IMessage msg) throws DispatcherException {
        IMessage responseMessage = null;
        String response = " ";
        try {
            // The default MessageFactory builds a SOAP 1.1 message, whose SOAPAction header
            // convention is used below.
            SOAPMessage message = MessageFactory.newInstance().createMessage();  
            
            if (msg.getAttachment() != null) {
                // NOTE: this is effectively a SwA attachment
                buildAttachment(message, msg.getAttachment());
            }
            
            
            MimeHeaders headers = message.getMimeHeaders();
            // A null parameter becomes an empty string, so the SOAPAction header is always sent,
            // possibly with an empty value.
            String soapAction = getConfiguration()
                .getParameterValue(DispatcherParameter.SOAP_ACTION);

            // Default to empty
            soapAction = soapAction == null ? "" : soapAction;

            // Removing first leaves a single Accept header instead of adding to any value already
            // present.
            headers.removeHeader("Accept");
            headers.addHeader("Accept", 
                    "application/soap+xml, application/dime, multipart/related, text/*");
            headers.addHeader("SOAPAction", soapAction);
            
            SOAPPart soapPart = message.getSOAPPart();
            String msgContent = msg.getPayload().getContent();
            // The payload replaces the whole SOAP part, so it must be a full envelope document,
            // not just body content.
            soapPart.setContent(new StreamSource(new StringReader(msgContent)));
            
            SOAPConnectionFactory soapConnectionFactory =
                SOAPConnectionFactory.newInstance();
            SOAPConnection connection =
                soapConnectionFactory.createConnection();
            try {
                // The destination must be an HTTPDevice; any other type fails the cast and reaches
                // the generic catch, which reports it as a DispatcherException.
                String url = ((HTTPDevice)getDestination()).getUrl();
                logger.debug("Making SOAP call to " + url);
                SOAPMessage reply = null;
                // This call blocks until the endpoint answers, and transport failures arrive as
                // SOAPException, which leads to the placeholder branch.
                reply = connection.call(message, url);
                logger.debug("successfully called CMS");
                SOAPBody body = reply.getSOAPBody();
                logger.debug(" got reply from CMS");
                if (body.getFault() != null) {
                    // a fault is only logged, the reply is still returned
                    SOAPFault fault = body.getFault();
                    logger.warn(fault.getFaultString());
                }
                // The entire envelope, headers included, is returned, not just the body contents.
                response = createXMLString(reply.getSOAPPart().getEnvelope());
                logger.debug("responsemessage: " + response);
            } finally {
                // Closing in finally releases the connection even when the call or the reply
                // handling throws.
                connection.close();
            }
        } catch (SOAPException ex) {
            // send back an empty response instead of failing
            logger.warn("Soap Exception, kindly ignore.", ex);
            response = "<CMSResponse></CMSResponse>";
        } catch (Exception ex) {
            // Everything else, such as a transformer failure while serializing the reply, aborts
            // the send.
            throw new DispatcherException(
                    "Could not send xml from SOAP response message.", ex);
        }

        responseMessage = new HTTPMessage(new HTTPPayload(response));
        return responseMessage;
    }
    
    /**
     * An identity Transformer copies the node unchanged into text, with an XML declaration by
     * default, and 1024 is only the writer's starting capacity.
     */
    private String createXMLString(Node xmlNode) throws Exception {
        Transformer transformer =
            TransformerFactory.newInstance().newTransformer();
        StringWriter writer = new StringWriter(1024);
        transformer.transform(
                new DOMSource(xmlNode), new StreamResult(writer));
        return writer.toString();
    }
    
    private void buildAttachment(final SOAPMessage message, final IMessageAttachment
            messageAttachment) {
        
        AttachmentPart attachment = message.createAttachmentPart();
        Object content = messageAttachment.getContent();
        String contentType = messageAttachment.getContentType();
        
        // Raw bytes are wrapped in a DataSource of their own, while any other object is handed to
        // setContent with the declared content type.
        if (content instanceof byte[]) {
            DataSource source =
                    new ByteArrayDataSource(null, contentType, (byte[])content);
            attachment.setDataHandler(new DataHandler(source));
        } else {
            attachment.setContent(content, contentType);
        }

        message.addAttachmentPart(attachment);
    }
    
    /**
     * A read-only DataSource over the given array, which it stores without copying. Each
     * getInputStream call starts a new stream at the first byte, so the attachment can be read
     * more than once, while getOutputStream always throws. buildAttachment passes null as the
     * name.
     */
    private class ByteArrayDataSource
            implements DataSource {

        String contentName;
        String contentType;
        byte[] content;
        
        ByteArrayDataSource(final String name, final String contentType
                , final byte[] content) {
            this.contentName = name;
            this.contentType = contentType;
            this.content = content;
        }
        
        public String getContentType() {
            return contentType;
        }

        public String getName() {
            return contentName;
        }

        public InputStream getInputStream() throws IOException {
            return new ByteArrayInputStream(this.content);
        }

        public OutputStream getOutputStream() throws IOException {
            throw new RuntimeException(
                    "No Output Stream available for this datasource.");
        }
    }
}
