package com.sysavio.workflow.adaptor.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * An abstract REST API processor.
 *
 * @param <T> the type of request body
 */
public abstract class AbstractApiProcessor<T> implements ApiProcessor {

    protected static final String PARAMETER_TEMPLATE = "template";
    protected static final String PARAMETER_PRIORITY = "priority";
    /**
     * Used when the URL gives no priority; it must stay within the P1 to P20 range that
     * validatePriority accepts.
     */
    protected static final String DEFAULT_PRIORITY_VALUE = "P20";

    private static final Logger logger = Logger.getLogger(AbstractApiProcessor.class);

    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();


    @Override
    public final Map<String, Object> process(final Map<String, String> urlParameters, final String body) {
        T parameters = convertParameters(body);
        logger.info("received request to create the process of template " + urlParameters + ", the parameter is " + parameters);
        return processRequest(urlParameters, parameters);
    }

    /**
     * Convert the variables or other parameters in the request body.
     *
     * @param body the raw request body
     * @return the converted variables
     */
    protected abstract T convertParameters(String body);

    /**
     * Process the request
     *
     * @param urlParameters the RESTful API's parameters
     * @param variables     the process's variables
     * @return the response
     */
    protected abstract Map<String, Object> processRequest(Map<String, String> urlParameters, T variables);
}
