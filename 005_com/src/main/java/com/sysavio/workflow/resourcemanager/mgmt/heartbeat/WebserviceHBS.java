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
 * This heart beat strategy uses an http get call to analyze resource health.
 * 
 * This heart beat strategy is intended to test 3rd party resources.
 * 
 * For now, this heart beat strategy does not analyze the http content response result data.
 */
public class WebserviceHBS extends AbstractHeartBeatStrategy {
    
    /**
     * The logger category is the inner command class.
     */
    private static final Logger hbLogger = Logger.getLogger(HTTPGetCommand.class);

    /** Connect and read timeout for the HTTP Get, in milliseconds. */
    private static final int HTTP_TIMEOUT_MILLIS = 30000;
    
    @Override
    protected Runnable getHeartBeatCommand() {
        return new HTTPGetCommand();
    }
    
    /**
     * There is no failure threshold here. Each failed GET fires a failure event at once, and each
     * success fires a success event.
     */
    class HTTPGetCommand implements Runnable {

        @Override
        public void run() {
            Resource hbResource = getResource();
            
            String connectionString = hbResource.getHeartbeatConnectionString();
            
            // This is used for logging from within the monitoring thread.
            String name = new StringBuilder()
                .append("Resource[id=").append(hbResource.getId()).append("]: ")
                .append(hbResource.getName())
                .toString();
            
            try {
                String errorMessage = null;
                Throwable error = null;
                
                boolean isFailed = false;
                
                try {
                    // The response body is discarded. Any exception, such as a malformed URL, a
                    // failed connection, or an HTTP error status raised as IOException, counts as
                    // a failure.
                    getContent(connectionString);
                }
                catch (Exception ex) {
                    isFailed = true;
                    // When the exception has no message, the text "null" is appended.
                    errorMessage = new StringBuilder()
                        .append("HeartBeat Error for ").append(name)
                        .append(" when attempting to make HTTP Get call: ").append(ex.getMessage())
                        .toString();
                    error = ex;
                }
                
                if (isFailed) {
                    ResourceHeartBeatEvent event = createEvent(errorMessage, error);
                    fireHeartBeatFailureEvent(event);
                }
                else {
                    ResourceHeartBeatEvent event = createEvent(null, null);
                    fireHeartBeatSuccessEvent(event);
                }
            }
            catch (Exception ex) {
                // Safety belt for the parent thread - dont allow an exception in the heart beating to fail the thread.
                hbLogger.error(new StringBuilder()
                    .append("Failure in the HeartBeat Monitoring Thread for ").append(name)
                    .append(", this should never happen.")
                    .toString(), ex);
            }
        }
        
        private ResourceHeartBeatEvent createEvent(String message, Throwable error) {
            ResourceHeartBeatEvent event = null;
            Object source = WebserviceHBS.this;
            Resource resource = WebserviceHBS.this.getResource();
            event = new ResourceHeartBeatEvent(source, resource, message, error);
            return event;
        }
        
        /**
         * Performs a blocking HTTP get.
         * 
         * @param urlString
         * @return {@link String} the body of the response
         * @throws IOException
         */
        protected String getContent(String urlString) throws IOException {
            hbLogger.debug(new StringBuilder().append("Attempting to make HTTP Get call to url: ").append(urlString).toString());
            
            String result = null;
            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(HTTP_TIMEOUT_MILLIS);
            connection.setReadTimeout(HTTP_TIMEOUT_MILLIS);
            result = readFromStream(connection.getInputStream());
            return result;
        }
        
        /**
         * Joins lines with the platform line separator and adds none at the end. For example,
         * "a\r\nb\n" becomes "a" + separator + "b". Decoding uses the platform default charset.
         */
        protected String readFromStream(InputStream stream) throws IOException {
            StringBuilder buf = new StringBuilder();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(stream));

                String line = null;
                boolean firstLine = true;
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
                // Closing the reader also closes the underlying stream.
                if (reader != null) {
                    reader.close();
                }
            }
            return buf.toString();
        }
    }
}
