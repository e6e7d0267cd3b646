package com.sysavio.workflow.resourcemanager.mgmt.heartbeat;

import com.google.common.annotations.VisibleForTesting;
import com.mediakind.neptune.common.http.CommonHttpClient;
import com.mediakind.neptune.common.http.ResponseEntity;
import com.mediakind.neptune.common.http.util.HttpMethod;
import com.sysavio.workflow.resourcemanager.entities.Resource;

import org.apache.log4j.Logger;

/**
 * HeartBeatStrategy which uses a URL as connectionString.  Will attempt to make an HTTP Get Request, if the request returns
 * successfully the HB will be considered successful, otherwise it will be considered unsuccessful.
 *
 */
public class WebserviceHBS extends AbstractHeartBeatStrategy {

    private static final Logger LOGGER = Logger.getLogger(WebserviceHBS.class);  
    private CommonHttpClient httpClient = (new CommonHttpClient.CommonHttpClientBuilder()).build();

    @Override
    protected Runnable getHeartBeatCommand() {
        return new HTTPGetCommand();
    }

    class HTTPGetCommand implements Runnable {
        @Override
        public void run() {
            Resource hbResource = getResource();

            String connectionString = hbResource.getHeartbeatConnectionString();
            // Built outside the try blocks so the outer catch can name the resource in its log
            // message.
            String name = "Resource[id=" + hbResource.getId() + "]: " + hbResource.getName();

            try {
                String errorMessage = null;
                Throwable error = null;
                boolean isFailed = false;

                try {
                    // Simply attempt to make an HTTP Get call
                    getContent(connectionString);
                } catch (Exception ex) {
                    isFailed = true;
                    errorMessage = "HeartBeat Error for " + name + " when attempting to make HTTP Get call: " + ex.getMessage();
                    error = ex;
                }

                if (isFailed) {
                    // The HTTP Get failed, so notify the HeartBeat failure
                    ResourceHeartBeatEvent event = createEvent(errorMessage, error);
                    fireHeartBeatFailureEvent(event);
                } else {
                    // The HTTP Get was successful, so notify the HeartBeat success
                    ResourceHeartBeatEvent event = createEvent(null, null);
                    fireHeartBeatSuccessEvent(event);
                }

            } catch (Exception ex) {
                // Catches exceptions from building or firing events, so they are logged instead of
                // being thrown out of run.
                LOGGER.error("Failure in the HeartBeat Monitoring Thread for " + name + ", this should never happen.", ex);
            }
        }

        /**
         * Create the HeartBeatEvent for success or failure
         *
         * @param errorMessage Message if it is a failure, null if it is a success
         * @param error Error if it is a failure, null if it is a success
         * @return The HeartBeatEvent which can be fired to notify the success/failure
         */
        private ResourceHeartBeatEvent createEvent(String errorMessage, Throwable error) {
            ResourceHeartBeatEvent event;
            // The event source is the enclosing strategy, not this Runnable.
            final Object source = WebserviceHBS.this;
            final Resource hbResource = getResource();
            event = new ResourceHeartBeatEvent(source, hbResource, errorMessage, error);
            return event;
        }

        protected String getContent(String url) {
            LOGGER.debug("Attempting to make HTTP Get call to url: " + url);

            ResponseEntity responseEntity = httpClient.sendHttpRequest(url, null, HttpMethod.GET, null);

            // The body is returned but never used by run; only an exception from the request or
            // this check marks the heartbeat as failed.
            httpClient.validateResponse(responseEntity);

            return responseEntity.getBody();
        }
    }

    @VisibleForTesting
    protected void setHttpClient(CommonHttpClient httpClient) {
        // The field is read on each getContent call, so a replacement client is used from the next
        // heartbeat on.
        this.httpClient = httpClient;
    }
}
