/*
 * Heartbeat strategy whose scheduled command checks a resource by making an HTTP GET to its
 * heartbeat connection string, firing a success event when the body can be read and a failure
 * event when any exception occurs. A single failed call fires a failure event; no count of
 * consecutive failures is kept.
 */
package com.sysavio.workflow.resourcemanager.mgmt.heartbeat;

import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;

public class WebserviceHBS extends AbstractHeartBeatStrategy {

	private static final Logger hbLogger = Logger.getLogger(HTTPGetCommand.class);

	/** Connect and read timeout for the HTTP Get, in milliseconds. */
	private static final int HTTP_TIMEOUT_MILLIS = 30000;
	
	@Override
	protected Runnable getHeartBeatCommand() {

		//create runnable
		Runnable command = new HTTPGetCommand();

		return command;
	}
	
	class HTTPGetCommand implements Runnable {

		public void run(){
			
			Resource hbResource = getResource();
			
			// Read on every run, so a changed connection string on the resource applies from the
			// next beat.
			String connectionString = hbResource.getHeartbeatConnectionString();
			
			String name = "Resource[id=" + hbResource.getId() + "]: " + hbResource.getName();
			
			try {
				String errorMessage = null;
				Throwable error = null;
				boolean isFailed = false;
								
				try {
					// The body is read and discarded; only whether the call throws matters, so any
					// response whose stream can be read counts as success.
					getContent(connectionString);
				}
				catch (Exception ex){
					isFailed = true;
					errorMessage = "HeartBeat Error for " + name + " when attempting to make HTTP Get call: " + ex.getMessage();
					error = ex;
				}

				if (isFailed) {
					// Failure events carry the exception's message and the exception itself;
					// success events carry neither.
					ResourceHeartBeatEvent event = createEvent(errorMessage, error);
					fireHeartBeatFailureEvent(event);
				}
				else {
					// on heartbeat success, fire success event
					ResourceHeartBeatEvent event = createEvent(null, null);
					fireHeartBeatSuccessEvent(event);
				}
			}
			catch (Exception ex){

				//shouldn't ever happen
				hbLogger.error("Failure in the HeartBeat Monitoring Thread for " + name + ", this should never happen.",ex);
			}
		}
		
		private ResourceHeartBeatEvent createEvent(String message, Throwable error){
			
			ResourceHeartBeatEvent event = null;
			// The outer strategy instance, not this command, is the event source.
			Object source = WebserviceHBS.this;
			Resource hbResource = getResource();
			
			event = new ResourceHeartBeatEvent(source,hbResource,message, error);
			
			return event;
		}
		
		/**
		 * Attempts to make a HTTP Get call against the applied resources HeartBeat Connection String.
		 * 
		 * @param urlString - the url to attempt to reach.
		 * @return  String output of the web page.
		 * @throws IOException
		 */
		protected String getContent(String urlString) throws IOException {
			hbLogger.debug("Attempting to make HTTP Get call to url: " + urlString);
			String result = null;

			// A malformed string throws MalformedURLException, an IOException, which run reports
			// as a failure.
			URL url = new URL(urlString);

			URLConnection connection = url.openConnection();
			// Without these timeouts an unreachable host could block the single scheduler thread
			// indefinitely, delaying every later beat.
			connection.setConnectTimeout(HTTP_TIMEOUT_MILLIS);
			connection.setReadTimeout(HTTP_TIMEOUT_MILLIS);

			result = readFromStream(connection.getInputStream());

			return result;
		}

		protected String readFromStream(InputStream stream) throws IOException {
			StringBuilder buf = new StringBuilder();			
			BufferedReader reader = null;

			try {
				reader = new BufferedReader(new InputStreamReader(stream));

				String line = null;
				boolean firstLine = true;
				// The platform line separator goes only between lines, so there is no trailing
				// separator and an empty body gives an empty string.
				while ((line = reader.readLine()) != null) {
					if (firstLine) {
						firstLine = false;
					}
					else {
						buf.append(System.getProperty("line.separator"));
					}
					buf.append(line);
				}
			}
			finally {
				// Closing the reader also closes the connection's input stream.
				if (reader != null) {
					reader.close();
				}
			}
			
			return buf.toString();
		}
	}	
}
