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
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;

/**
 * Dispatcher that sends HTTP messages to a destination
 * and returns any HTTP response.
 * Synchronous only.
 */
public class HTTPDispatcher extends AbstractDispatcher{
	
	private static final Logger logger = Logger.getLogger(HTTPDispatcher.class);
	/**
	 * Constructs the dispatcher instance using the configuration and 
	 * inherits the behavior of the AbstractDispatcher.
	 * @param conf
	 */
	public HTTPDispatcher( IDispatcherConfiguration conf, IDestination destination ) 
	{
		super( conf, destination );
	}
	
	public IMessage send( IMessage msg ) throws DispatcherException 
	{
		URL url = null;
		logger.debug("Sending message to: "+getDestination());
		try {
			// The destination must be an HTTPDevice; any other type fails the cast with a
			// ClassCastException, which is not wrapped in DispatcherException.
			url = new URL(((HTTPDevice) getDestination()).getUrl());
			URLConnection conn = url.openConnection();
			//grab timeout parameter if exists
			String timeout = getConfiguration().getParameterValue(DispatcherParameter.CONNECTION_TIMEOUT);
			// With no timeout parameter, the connection keeps its default connect timeout.
			if (timeout != null) {
				try {
					logger.debug("Timeout read from the config : " + timeout);
					// A non-integer value is logged and the default timeout is kept; dispatch goes
					// ahead anyway. For example, "30" becomes 30000 milliseconds.
					int connectTimeout = Integer.parseInt(timeout);
					//timeout specified in seconds in the config
					//need to pass it in miliseconds to URLConnection
					conn.setConnectTimeout(connectTimeout * 1000);
				} catch (Exception ex) {
					logger.error("Timeout specified "+timeout + " is not an integer." +
							" It should be an integer value in seconds.");
				}
			}
			// Headers must be set before any output or input stream is opened; after that the
			// connection is already connected.
			addHeaders(conn);
			// Assumes an HTTPMessage carrying an HTTPPayload; other message types fail the cast.
			HTTPMessage message = (HTTPMessage) msg;
			HTTPPayload payload = (HTTPPayload) message.getPayload();
			HTTPMethod method = message.getMethod();
			// With HttpURLConnection, setDoOutput(true) turns the default GET into POST, so no
			// body is written for GET messages.
			if(!HTTPMethod.GET.equals(method)) {
			    sendMessage(conn, payload.getContent());
			}

			// Reading the input stream sends the request if it has not been sent yet, so a GET is
			// dispatched here.
			String response = getResponse(conn);
			HTTPMessage responseMsg = new HTTPMessage(new HTTPPayload(response));
			logger.debug("Received message: "+responseMsg);
			return responseMsg;
		} catch (MalformedURLException ex) {
			throw new DispatcherException("Invalid url: " + url, ex);
		} catch (IOException ex) {
			throw new DispatcherException("Could not open a connection to destination URL.", ex);
		}
	}
	
	/**
	 * Adds HTTP headers to the URL connection.
	 * Default implementation adds SOAPAction and Content-Type headers.
	 * @param conn URL connection
	 */
	protected void addHeaders(URLConnection conn) 
	{	
		// a SOAPAction header may not be needed for XML/HTTP mode - it is needed for SOAP mode
		String soapAction = getConfiguration().getParameterValue(DispatcherParameter.SOAP_ACTION);
		if (soapAction == null) {
			// SOAPAction is always sent, empty when not configured; Content-Type is sent only when
			// configured.
			conn.setRequestProperty("SOAPAction", "");
		} else {
			conn.setRequestProperty("SOAPAction", soapAction);
		}
		String contentType = getConfiguration().getParameterValue(DispatcherParameter.CONTENT_TYPE);
		if (contentType != null) {
			conn.setRequestProperty("Content-Type", contentType);
		}
	}
	/**
	 * Sends a message through a URL connection.
	 * @param conn URL connection
	 * @param dataToSend data that will be written to the URL connection
	 * @throws DispatcherException if URL connection properties cannot be set or
	 * if data cannot be written to output stream of URL connection
	 */
	protected void sendMessage(URLConnection conn, String dataToSend) throws DispatcherException 
	{
		try {
			conn.setDoOutput(true);
			// The body is always encoded as UTF-8, whatever the Content-Type header says.
			OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
			try {
				writer.write(dataToSend);
				writer.flush();
			} finally {
				writer.close();
			}
		} catch (IOException ex) {
			throw new DispatcherException("Could not write data to destination URL.", ex);
		}
	}
	/**
	 * Read response from URL connection.
	 * Default implementation reads response from input stream of URL connection.
	 * @param conn URL connection
	 * @return string representation of response
	 * @throws DispatcherException if response cannot be read
	 */
	protected String getResponse(URLConnection conn) throws DispatcherException 
	{
		StringBuilder stringBuilder = new StringBuilder();
		try {
			// Get the response
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Line separators are dropped: a response of "a\nb" comes back as "ab".
					stringBuilder.append(line);
				}
			} finally {
				reader.close();
			}
		} catch (IOException ex) {
			throw new DispatcherException("Could not read response from destination URL.", ex);
		}
		return stringBuilder.toString();
	}
	
}
