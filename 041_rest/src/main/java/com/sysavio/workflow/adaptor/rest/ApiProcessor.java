package com.sysavio.workflow.adaptor.rest;

import java.util.Map;

/**
 * The RESTful API processor
 *
 */
public interface ApiProcessor {

    /**
     * Triggered when http request received
     *
     * @param urlParameters the RESTful API's parameters
     * @param body          the request body
     * @return the response
     */
    Map<String, Object> process(Map<String, String> urlParameters, String body);

    /**
     * Get the api description.
     *
     * @param urlParameters the RESTful API's parameters
     * @return the api description, null by default
     */
    default String getApiDescription(final Map<String, String> urlParameters) {
        // Null means no description is offered; implementations override this to supply one.
        return null;
    }
}
