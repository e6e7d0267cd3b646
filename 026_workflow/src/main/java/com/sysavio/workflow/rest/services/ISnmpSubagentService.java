package com.sysavio.workflow.rest.services;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

/**
 * a means to expose any registered Mbean for any external 
 * consumer - SNMP subagent.
 * this is meant for application -> application use rather than end user -> application
 */
@Path("/snmp")
public interface ISnmpSubagentService {
    
    /**
     * given mbeanname as well as attribute, retrieve the specific value from the given mbean through jmx
     * 
     * @param httpRequest
     * @param request
     * @param apiVersion
     * @param mbeanName the full qualified bean name
     * @param attribute name of attribute
     * @return json with value if operation succeeds, or exception if it fails
     */
    @GET
    @Path("/mbeanname")
    @Produces( "application/json" )
    public Response getAttributeByMbeanName(     
        @Context HttpServletRequest httpRequest,
        @Context Request request,
        @HeaderParam("X-API-Version") int apiVersion,
        @QueryParam("mbeanName") String mbeanName,
        @QueryParam("attribute") String attribute);
    
    /**
     * returns only full mbean name string collection
     * 
     * @param httpRequest
     * @param request
     * @param apiVersion
     * @param pattern such as '*com.sysavio.metrics:type=ResourcesMXBeanMetrics,name=*'
     * @return json string array 
     */
    @GET
    @Path("/pattern")
    @Produces( "application/json" )
    public Response getMbeanByPattern(     
            @Context HttpServletRequest httpRequest,
            @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion,
            @QueryParam("pattern") String pattern);

    /**
     * count the number of beans having specified prefix in their name
     * 
     * @param httpRequest
     * @param request
     * @param apiVersion
     * @param mbeanPrefix such as 'com.sysavio.metrics:type=ResourcesMXBeanMetrics,name='
     * @return json with the count
     */
    @GET
    @Path("/mbeancount")
    @Produces( "application/json" )
    public Response getMbeanCount(     
            @Context HttpServletRequest httpRequest,
            @Context Request request,
            @HeaderParam("X-API-Version") int apiVersion,
            @QueryParam("mbeanPrefix") String mbeanPrefix);
    
}
