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
 * An implementation of a HeartBeatStrategy that executes HTTP Get calls on a provided HTTP heartbeat URL
 * in order to determine the status of the resource.
 */
public class WebserviceHBS  extends AbstractHeartBeatStrategy {
	
	private static final Logger LOGGER = Logger.getLogger(WebserviceHBS.class);

	/** Connect and read timeout for the HTTP Get, in milliseconds. */
	private static final int HTTP_TIMEOUT_MILLIS = 30000;
			
		@Override
		protected Runnable getHeartBeatCommand() {
			// A fresh command is returned on each call, so no state carries over between commands.
			return new WebserviceHBS.HTTPGetCommand();
		}
	
		class HTTPGetCommand implements Runnable {
			
	        @Override
	        public void run(){
	        	// The resource is re-read on every run, so a changed connection string takes
	        	// effect on the next beat.
	        	Resource hbResource = WebserviceHBS.this.getResource();
	        	String connectionString = hbResource.getHeartbeatConnectionString();
	        	String name = "Resource[id=" + hbResource.getId() + "]: " + hbResource.getName();
		        try {
		        	String errorMessage = null;
		        	Throwable error = null;
		        	boolean isFailed = false;
		            try {
		            	// The body is read and discarded. Any exception means failure, including a
		            	// malformed URL, a refused connection, or an HTTP error status for which
		            	// HttpURLConnection.getInputStream throws. Success only means a body could
		            	// be read.
		            	getContent(connectionString);
					} catch (Exception ex) {
			        	isFailed = true;
			            errorMessage = "HeartBeat Error for " + name + " when attempting to make HTTP Get call: " + ex.getMessage();
						error = ex;
					}
		            if(isFailed){
		            	ResourceHeartBeatEvent event = createEvent(errorMessage, error);
		            	WebserviceHBS.this.fireHeartBeatFailureEvent(event); 
		            } else {
		            	ResourceHeartBeatEvent event = createEvent(null, null);
		            	WebserviceHBS.this.fireHeartBeatSuccessEvent(event); 
		            }       
		        }
		        catch (Exception ex) {
		            LOGGER.error("Failure in the HeartBeat Monitoring Thread for " + name + ", this should never happen.", ex);
		        }
	        }
	    	
	    	/**
	    	 * Helper method to generate the appropriate {@link ResourceHeartBeatEvent} object
	    	 * @param message
	    	 * @param error
	    	 * @return
	    	 */
	    	private ResourceHeartBeatEvent createEvent(String message, Throwable error) {
	    		ResourceHeartBeatEvent event = null;
	    		Object source = WebserviceHBS.this;
	    		Resource hbResource = WebserviceHBS.this.getResource();
	    		event = new ResourceHeartBeatEvent(source, hbResource, message, error);
	    		
	    		return event;
	    	}
	    	
	    	/**
	    	 * Takes in URL in the form of a string, performs an HTTP Get
	    	 * against the URL, and then converts the response to a String containing
	    	 * the details that were returned.
	    	 */
	        protected String getContent(String urlString) throws IOException {
	        	LOGGER.debug("Attempting to make HTTP Get call to url: " + urlString);
	            String result = null;
	            URL url = new URL(urlString);
	            URLConnection connection = url.openConnection();
	            connection.setConnectTimeout(HTTP_TIMEOUT_MILLIS);
	            connection.setReadTimeout(HTTP_TIMEOUT_MILLIS);
	            result = readFromStream(connection.getInputStream());
	            return result;
	        }
	   
	        
	        /**
	         * Converts an InputStream into a String.
	         */
	        protected String readFromStream(InputStream stream) throws IOException {
	            StringBuilder buf = new StringBuilder();
	            BufferedReader reader = null;
	            try {
	                // The response is decoded with the platform default charset.
	                reader = new BufferedReader(new InputStreamReader(stream));
	                String line = null;
	                boolean firstLine = true;
	                while ((line = reader.readLine()) != null) {
	                    // Separators go only between lines, so a trailing newline is dropped. For
	                    // example, "a\nb\n" becomes "a" + separator + "b".
	                    if (firstLine) {
	                        firstLine = false;
	                    } else {
	                        buf.append(System.getProperty("line.separator"));
	                    }
	                    buf.append(line);
	                }
	            } finally {
	                if (reader != null) {
	                    reader.close();
	                }
	            }
	            return buf.toString();
	        }
	    	
		}
}
