package com.sysavio.workflow.resourcemanager.mgmt.heartbeat;

import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;

/**
 * This class defines a heartbeat strategy that
 * sends an HTTP Get command to a given URL to 
 * monitor the health of a device.
 */
public class WebserviceHBS extends AbstractHeartBeatStrategy {

    private static final Logger hbLogger = Logger.getLogger(HTTPGetCommand.class);

    /** Connect and read timeout for the HTTP Get, in milliseconds. */
    private static final int HTTP_TIMEOUT_MILLIS = 30000;

    /**
     * Gets the command that will send the HTTP Get
     * @see com.sysavio.workflow.resourcemanager.mgmt.heartbeat.AbstractHeartBeatStrategy#getHeartBeatCommand()
     */
    @Override
    protected Runnable getHeartBeatCommand() {
        return new HTTPGetCommand();
    }

    /**
     * Inner class that performs the heartbeat command
     */
    class HTTPGetCommand implements Runnable {

        /**
         * Sends the HTTP Get
         * @see java.lang.Runnable#run()
         */
        public void run() {
        	Resource hbResource = getResource();

			String connectionString = hbResource.getHeartbeatConnectionString();
			String name = "Resource[id=" + hbResource.getId() + "]: " + hbResource.getName();
        	
        	try {
				String errorMessage = null;
	            Throwable error = null;
                boolean isFailed = false;
	            // Any exception from building the URL, connecting or reading the body counts as a
	            // failure. The body content itself is not checked.
	            try {
                    // *** Send the HTTP Get command
					getContent(connectionString);
	            }
	            catch(Exception ex) {
                    isFailed = true;
	                errorMessage = "HeartBeat Error for " + name + " when attempting to make HTTP Get call: " +
	                               ex.getMessage();
                    error = ex;
	            }
                
	            // There is no failure threshold here. A single failed call fires a failure event,
	            // and every successful call fires a success event.
	            if(isFailed) {
	            	ResourceHeartBeatEvent event = createEvent(errorMessage, error);
	            	WebserviceHBS.this.fireHeartBeatFailureEvent(event);
	            }
	            else {
	            	ResourceHeartBeatEvent event = createEvent(null, null);
	            	WebserviceHBS.this.fireHeartBeatSuccessEvent(event);
	            }
	        }
	        catch(Exception ex) {
	            // This exception should never happen, but it is caught here to
                // ensure that the HeartBeat Monitoring Thread does not die for any
                // unforeseen problems
	            WebserviceHBS.hbLogger.error("Failure in the HeartBeat Monitoring Thread for " +
                                                   name + ", " +
                                                   "this should never happen.", ex);
	        }
		}

		
        private ResourceHeartBeatEvent createEvent(String message, Throwable error) {
        	ResourceHeartBeatEvent event = null;
            Object source = WebserviceHBS.this;
            Resource hbResource = WebserviceHBS.this.getResource();
            event = new ResourceHeartBeatEvent(source, hbResource, message, error);
            return event;
        }
        
		/**
		 * Called method will make a HTTP Get to the given url
		 * 
		 * @throws IOException
		 */
		protected String getContent(String urlString) throws IOException {
			WebserviceHBS.hbLogger.debug("Attempting to make HTTP Get call to url: " + urlString);
			
			String result = null;
		
			URL url = new URL(urlString);
		
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(HTTP_TIMEOUT_MILLIS);
			connection.setReadTimeout(HTTP_TIMEOUT_MILLIS);
			// The call succeeds only once the whole body has been read. The returned text is
			// discarded by run.
			result = readFromStream(connection.getInputStream());

			return result;
		}
		
		/**
		 * Reads the contents of the given stream into a String
		 * 
		 * @throws IOException
		 */
		protected String readFromStream(InputStream stream) throws IOException {
			StringBuilder buf = new StringBuilder();
			BufferedReader reader = null;
			try {
				// The stream is decoded with the platform default charset.
				reader = new BufferedReader(new InputStreamReader(stream));
				String line = null;
				boolean firstLine = true;
				// Lines are joined with the platform line separator, with no trailing separator.
				// Example: "a\nb\n" gives "a" + separator + "b", and an empty stream gives "".
				while ((line = reader.readLine()) != null) {
					if(firstLine) {
						firstLine = false;
					}
					else {
						buf.append(System.getProperty("line.separator"));
					}
					buf.append(line);
				}
			} finally {
				// Closing the reader also closes the underlying stream.
				if (reader != null) {
					reader.close();
				}
			}

			return buf.toString();
		}
    }
}
