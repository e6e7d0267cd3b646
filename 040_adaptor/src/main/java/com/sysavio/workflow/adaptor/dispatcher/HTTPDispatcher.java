/*
 * Sends one message over HTTP through a URLConnection and wraps the text reply in a new
 * HTTPMessage. On each attempt send resolves the target through the overridable getDestination and
 * applies the connect timeout. It then calls addHeaders, writes the payload with sendMessage
 * unless the method is GET, and reads the reply with getResponse. Any IOException from those steps
 * causes a sleep and another attempt until the retry limit is passed. The three helpers are
 * protected so subclasses can change headers, writing or reading.
 */
package com.sysavio.workflow.adaptor.dispatcher;

import com.sysavio.workflow.adaptor.conf.DispatcherParameter;
import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.HTTPMessage;
import com.sysavio.workflow.message.HTTPMethod;
import com.sysavio.workflow.message.HTTPPayload;
import com.sysavio.workflow.message.IMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;

public class HTTPDispatcher extends AbstractDispatcher {
    private static final Logger LOGGER = Logger.getLogger(HTTPDispatcher.class);

    /**
     * Constructor
     * 
     * @param conf
     * @param destination
     */
    public HTTPDispatcher(IDispatcherConfiguration conf, IDestination destination) {
        super(conf, destination);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.sysavio.workflow.adaptor.dispatcher.IDispatcher#send(com.sysavio.workflow.message.IMessage
     * )
     */
    public IMessage send(IMessage msg) throws DispatcherException {
        URL url = null;
        
        LOGGER.debug("Sending message to: " + getDestination());
        int count = 0;
        // Both retry settings are parsed before any connection. A missing or non-numeric value
        // throws NumberFormatException out of send rather than a DispatcherException.
        int retryInterval = Integer.valueOf(getConfiguration().getParameterValue(
                DispatcherParameter.ADAPTOR_RETRY_INTERVAL));
        int retryCount = Integer.valueOf(getConfiguration().getParameterValue(
                DispatcherParameter.ADAPTOR_RETRY_MAX));
        IOException exception = null;
        while(true) {
	        try {
	        	// The URL is rebuilt on every attempt, so an overriding getDestination is
	        	// consulted each time. A destination that is not an HTTPDevice throws
	        	// ClassCastException, which is not retried.
	        	url = new URL(((HTTPDevice) getDestination()).getUrl());
	        	URLConnection conn = url.openConnection();
	        	String timeout = getConfiguration().getParameterValue(DispatcherParameter.CONNECTION_TIMEOUT);
	        	if (timeout != null) {
	        		try {
	        			LOGGER.debug("Timeout read from the config : " + timeout);
	        			// The value is in seconds, so 30 becomes 30000 ms. An unparsable value is
	        			// only logged, and the connection keeps its default timeout.
	        			int connectTimeout = Integer.parseInt(timeout);
	        			conn.setConnectTimeout(connectTimeout * 1000); // seconds to milliseconds
	        		} catch (Exception ex) {
	        			LOGGER
	        					.error("Timeout specified " + timeout + " is not an integer."
	        							+ " It should be an integer value in seconds.");
	        		}
	        	}
	        	// add headers if present
	        	addHeaders(conn);
	        	// send the http message
	        	HTTPMessage message = (HTTPMessage) msg;
	        	// The message must be an HTTPMessage carrying an HTTPPayload; otherwise the cast
	        	// fails outside the retry handling.
	        	HTTPPayload payload = (HTTPPayload) message.getPayload();
	        	HTTPMethod method = message.getMethod();
	        	// GET sends no body. Every other method has its payload written, and the HTTP verb
	        	// itself is never set on the connection.
	        	if (!HTTPMethod.GET.equals(method)) {
	        		sendMessage(conn, payload.getContent());
	        	}
	        	// receive response, wrap in HTTPMessage and return
	        	String response = getResponse(conn);
	        	HTTPMessage responseMsg = new HTTPMessage(new HTTPPayload(response));
	        	LOGGER.debug("Received message: " + responseMsg);
	        	return responseMsg;
	        } catch (IOException ex) {
	        	// Trace with retryCount 2: the first and second failures set count to 1 and 2,
	        	// sleep retryInterval seconds and loop. The third sets count to 3, passes the
	        	// limit and reaches the throw below. That gives at most retryCount + 1 attempts,
	        	// with the last IOException as the cause.
	        	if(++count > retryCount) {
	        		exception = ex;
	        	} else {
		            try {
			            LOGGER.warn("Retrying to connect " + getDestination() + " "+ count
			                    + " times out of total " + retryCount + " attempts.");
		                Thread.sleep(retryInterval*1000);
		            } catch (InterruptedException e) {
		                // An interrupt during the wait ends the retries at once.
		                throw new DispatcherException(e);
		            }
		            if(count <= retryCount) {
		            	continue;
		            }
	        	}
	        	throw new DispatcherException("The Http request to " + getDestination() + " failed after " 
	        			+ retryCount + " retries.", exception);
	        }
        } 
    }
    /**
     * Adds headers
     * 
     * @param conn
     */
    protected void addHeaders(URLConnection conn) {
        // first add soap action
        String soapAction = getConfiguration().getParameterValue(DispatcherParameter.SOAP_ACTION);
        // The SOAPAction header is always present, with an empty value when not configured;
        // Content-Type is added only when configured.
        if (soapAction == null) {
            conn.setRequestProperty("SOAPAction", "");
        } else {
            conn.setRequestProperty("SOAPAction", soapAction);
        }

        // then add content type
        String contentType = getConfiguration().getParameterValue(DispatcherParameter.CONTENT_TYPE);
        if (contentType != null) {
            conn.setRequestProperty("Content-Type", contentType);
        }
    }

    /**
     * Sends the actual message
     * 
     * @param conn
     * @param dataToSend
     * @throws IOException
     */
    protected void sendMessage(URLConnection conn, String dataToSend) throws IOException {
        // Output must be enabled before getOutputStream is called. The body is encoded as UTF-8,
        // and the writer is closed even when writing fails.
        conn.setDoOutput(true);
        OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
        try {
            writer.write(dataToSend);
            writer.flush();
        } finally {
            writer.close();
        }

    }

    /**
     * gets the response
     * 
     * @param conn
     * @return the response lines concatenated
     * @throws IOException
     */
    protected String getResponse(URLConnection conn) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader reader = null;
        try {
            // The reply is decoded with the platform default charset. Because readLine strips line
            // breaks, a two-line body a and b comes back as ab.
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException ex) {
            // Rewrapping keeps it an IOException, so read failures still take the retry path in
            // send.
            throw new IOException("Could not read response from destination URL.", ex);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException closeEx) {
                    LOGGER.debug("Could not close response reader.", closeEx);
                }
            }
        }
        return stringBuilder.toString();
    }

}
