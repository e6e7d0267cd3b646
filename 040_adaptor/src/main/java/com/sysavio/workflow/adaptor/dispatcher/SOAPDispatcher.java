/*
 * Sends one message as a SOAP request through SAAJ and returns the whole reply envelope as text
 * inside an HTTPMessage. Each attempt in send builds a fresh SOAPMessage, adds an optional
 * attachment through buildAttachment, and sets the SOAPAction header and envelope content. It then
 * calls the destination URL over a new SOAPConnection that is closed afterwards. Only SOAP
 * failures with an IOException two causes down are retried, using the same sleep-and-count scheme
 * as the HTTP dispatcher. All other failures end the call at once.
 */
package com.sysavio.workflow.adaptor.dispatcher;

import com.sysavio.workflow.adaptor.conf.DispatcherParameter;
import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.message.util.XMLDocumentUtility;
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
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

/**
 * The SOAP Dispatcher is used to send web services requests over SOAP
 * to the external systems. 
 *
 */
public class SOAPDispatcher extends AbstractDispatcher {
    private static final Logger LOGGER = Logger.getLogger(SOAPDispatcher.class);

    /**
     * Constructor
     * 
     * @param conf
     * @param destination
     */
    public SOAPDispatcher(IDispatcherConfiguration conf, IDestination destination) {
        super(conf, destination);
    }
   
	/*
	 * (non-Javadoc)
	 * @see com.sysavio.workflow.adaptor.dispatcher.IDispatcher#send(com.sysavio.workflow.message.IMessage)
	 */
	public IMessage send(IMessage msg) throws DispatcherException {
        IMessage responseMessage = null;
        int count = 0;
        // Parsed before the loop, so a missing or non-numeric retry setting throws
        // NumberFormatException rather than a DispatcherException.
        int retryInterval = Integer.valueOf(getConfiguration().getParameterValue(
                DispatcherParameter.ADAPTOR_RETRY_INTERVAL));
        int retryCount = Integer.valueOf(getConfiguration().getParameterValue(
                DispatcherParameter.ADAPTOR_RETRY_MAX));
        IOException exception = null;
        while(true) {
	        try {
	            // Assemble the SOAP Message
	            MessageFactory messageFactory = MessageFactory.newInstance();
	            // The message is rebuilt inside the loop, so a retry never reuses a message object
	            // from an earlier call.
	            SOAPMessage message = messageFactory.createMessage();
	            
	            if (msg.getAttachment() != null) {
	                    buildAttachment(message, msg.getAttachment());
	            }

	            // Set SOAPAction from Configuration if available
	            MimeHeaders headers = message.getMimeHeaders();
	            String soapAction = getConfiguration().getParameterValue(
	                    DispatcherParameter.SOAP_ACTION);
	            // The header is always added, with an empty value when not configured.
	            soapAction = soapAction == null ? "" : soapAction;
	            headers.addHeader("SOAPAction", soapAction);

	            // Set the message body
	            SOAPPart soapPart = message.getSOAPPart();
	            String msgContent = msg.getPayload().getContent();
	            // The payload text becomes the SOAP part's envelope content, so it must be a full
	            // SOAP envelope document.
	            soapPart.setContent(new StreamSource(new StringReader(msgContent)));

	            // Create Caller
	            SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
	            SOAPConnection connection = soapConnectionFactory.createConnection();
	            try {

	            // Send SOAP Message
	            String url = ((HTTPDevice) getDestination()).getUrl();
	            LOGGER.debug("Making SOAP call to " + url);
	            SOAPMessage reply = connection.call(message, url);
	            
	            SOAPBody sbody = reply.getSOAPBody();
	            
	            // A SOAP fault is only logged; the faulted reply is still converted and returned
	            // as a normal response.
	            if (sbody.getFault() != null) {
	            	SOAPFault fault = sbody.getFault();
	            	LOGGER.warn(fault.getFaultString());
	            }
	            
	            String response = XMLDocumentUtility.convertToString(reply.getSOAPPart());
	            responseMessage = new HTTPMessage(new HTTPPayload(response));
	            LOGGER.debug("responsemessage: " + responseMessage);

				// The finally block closes the connection on success and on failure. A
				// SOAPException from close is handled by the catch below like a failed call.
				return responseMessage;
	            } finally {
	            	// Close the connection
	            	connection.close();
	            }

	        } catch (SOAPException ex) {
	        	// Only a SOAPException whose cause itself has an IOException as its cause counts
	        	// as a connection problem. With retryCount 2 this allows three calls: the third
	        	// failure sets count to 3 and throws with that IOException as the cause. Any other
	        	// SOAPException fails without retry.
	        	if(ex.getCause() != null && ex.getCause().getCause() instanceof IOException) {
	        		if(++count > retryCount) {
	        			exception = (IOException) ex.getCause().getCause();
	        		} else {
			            try {
				            LOGGER.warn("Retrying to connect " + getDestination() + " "+ count
				                    + " times out of total " + retryCount + " attempts.");
			                Thread.sleep(retryInterval*1000);
			            } catch (InterruptedException e) {
		                	// The interruption ends the retries; the cause passed on is the SOAP
		                	// failure, not the interrupt.
		                	throw new DispatcherException("Interrupted during retry", ex);
			            }
			            if(count <= retryCount) {
			            	continue;
			            }
	        		}
		        	throw new DispatcherException("The SOAP request to " + getDestination() + " failed after " 
		        			+ retryCount + " retries.", exception);
	        	} else {
					throw new DispatcherException("Could not send SOAP message.", ex);
	        	}
	        } catch (Exception ex) {
	            // Catches every other failure without retrying. This includes factory, content and
	            // conversion errors, and a ClassCastException from a destination that is not an
	            // HTTPDevice.
	            throw new DispatcherException("Could not send xml from SOAP responce message.", ex);
	        }
        }

	}

    /**
     * Adds the attachment as one MIME part. A byte array is wrapped in a DataSource so the bytes
     * go out unchanged under the given content type. Any other object is handed to setContent,
     * which needs a data handler able to write that object for that type.
     */
    private void buildAttachment(SOAPMessage message, IMessageAttachment messageAttachment) {
        AttachmentPart attachment = message.createAttachmentPart();

        Object content = messageAttachment.getContent();
        String contentType = messageAttachment.getContentType();

        if (content instanceof byte []) {
            // Create and populate an attachment part.
            DataSource source = new ByteArrayDataSource(null, contentType, (byte [])content);
            attachment.setDataHandler(new DataHandler(source));
        } else {
            attachment.setContent(content, contentType);
    
        }
        // Add the attachment part to the message.
        message.addAttachmentPart(attachment);
    }
    
    /**
     * Serves a byte array as a read-only DataSource. Each getInputStream call returns a new stream
     * from the start of the same array, so the content can be read more than once. The name is
     * null as built by buildAttachment.
     */
    private class ByteArrayDataSource implements DataSource {
        String contentName;
        String contentType;
        byte [] content;
        ByteArrayDataSource(String name, String contentType, byte [] content) {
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
        public InputStream getInputStream() {
            return new ByteArrayInputStream(content);
        }
        /**
         * Writing is not supported; any call throws.
         */
        public OutputStream getOutputStream() {
            throw new RuntimeException("No Output Stream available for this datasource.");
        }
    }
}
