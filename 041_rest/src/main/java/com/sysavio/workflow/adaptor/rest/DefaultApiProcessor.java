/*
 * Creates one workflow process per request: the body is parsed here into variables, then
 * processRequest takes the template and priority from the URL parameters, checks them, and returns
 * the id from ApiProcessorHelper.sendWorkflowMessage under the key createId.
 */
package com.sysavio.workflow.adaptor.rest;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The default RESTful API implementation, creating a workflow process from the configured template and priority
 *
 */
public class DefaultApiProcessor extends AbstractApiProcessor<Map<String, Object>> {

    @Override
    protected Map<String, Object> convertParameters(final String body) {
        try {
            // A null or empty body gives an immutable empty map, so the message carries no
            // variables; any other body must parse as a JSON object, and a parse error becomes
            // BadRequestException.
            return StringUtils.isEmpty(body) ? Collections.emptyMap() : (Map) OBJECT_MAPPER.readValue(body, Map.class);
        } catch (JsonProcessingException e) {
            throw new BadRequestException(e);
        }
    }

    @Override
    protected Map<String, Object> processRequest(Map<String, String> urlParameters,
                                                 Map<String, Object> variables) {
        Map<String, Object> result = new HashMap<>(2);
        Map<String, String> context = urlParameters;
        String templateName = context.get(PARAMETER_TEMPLATE);
        // A missing or empty priority falls back to P20, which passes the check below; a value
        // such as P25 fails it.
        String priority = StringUtils.defaultIfEmpty(context.get(PARAMETER_PRIORITY), DEFAULT_PRIORITY_VALUE);
        if (!ApiProcessorHelper.validatePriority(priority)) {
            throw new IllegalArgumentException("The priority is not configured correctly in plugin, please check the plugin.xml");
        }
        if (StringUtils.isEmpty(templateName)) {
            throw new IllegalArgumentException("The template name is not configured correctly in plugin, please check the plugin.xml");
        }

        // create the workflow process
        String createId = ApiProcessorHelper.sendWorkflowMessage(templateName, priority, variables);

        result.put("createId", createId);
        return result;
    }

}
