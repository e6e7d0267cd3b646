/*
 * Answers three read-only JMX queries over REST by asking the shared JMXClient instance for an
 * MBean attribute, for an MBean name matching a pattern, or for a count of MBeans under a prefix.
 * Each handler passes the raw result through constructResponse to get JSON, then through
 * jsonResponse to pick the status. A null result and a serialization failure both end as an empty
 * string and so as an HTTP 500 with no body.
 */
package com.sysavio.workflow.rest.services.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sysavio.workflow.rest.services.ISnmpSubagentService;
import com.sysavio.workflow.snmp.JMXClient;

import javax.management.ObjectName;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

public class SnmpSubagentService implements ISnmpSubagentService {

    private static final Logger logger = Logger.getLogger(SnmpSubagentService.class);

    @Override
    public Response getAttributeByMbeanName(HttpServletRequest servletRequest, Request request, int version,
            String mbeanName, String attribute) {
        logger.debug("MBean: " + mbeanName + " attribute: " + attribute);
        Object obj = JMXClient.getInstance().getMbeanAttribute(mbeanName, attribute);

        String json = "";
        // A serialization error is only logged; json stays empty, so the caller still gets a 500
        // rather than an exception.
        try {
            json = constructResponse(obj);
        } catch (Exception ex) {
            logger.error("error parsing MBean attribute value", ex);
        }
        return jsonResponse(json);
    }

    @Override
    public Response getMbeanByPattern(HttpServletRequest servletRequest, Request request, int version, String pattern) {
        logger.debug("MBean pattern: " + pattern);
        ObjectName obj = JMXClient.getInstance().getMbeanByPattern(pattern);

        String json = "";
        try {
            json = constructResponse(obj);
        } catch (Exception e) {
            logger.error("error parsing mbean name", e);
        }
        return jsonResponse(json);
    }

    @Override
    public Response getMbeanCount(HttpServletRequest servletRequest, Request request, int version, String mbeanPrefix) {
        logger.debug("MBean prefix: " + mbeanPrefix);
        Object obj = JMXClient.getInstance().getMbeanCount(mbeanPrefix);
        String json = "";
        try {
            json = constructResponse(obj);
        } catch (Exception ex) {
            logger.error("error parsing MBean attribute value", ex);
        }
        return jsonResponse(json);
    }

    /**
     * Serializes with a new Jackson ObjectMapper on each call; null input yields the empty string,
     * which jsonResponse treats as no value.
     */
    private String constructResponse(Object obj) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        String json = "";
        if (obj != null) {
            json = mapper.writeValueAsString(obj);
        }
        return json;
    }

    private Response jsonResponse(String json) {
        // An empty string is the only failure marker shared by the three handlers, so any
        // non-empty JSON is returned as 200 with type application/json.
        if (!json.isEmpty()) {
            return Response.ok(json, "application/json").build();
        }
        logger.debug("JMXClient did not return valid value");
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }
}
