/*
 * Turns the request body into a JSONResourceGroup by Jackson data binding; mapping onto an
 * existing ResourceGroup entity throws UnsupportedOperationException.
 */
package com.sysavio.workflow.rest.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import javax.servlet.http.HttpServletRequest;

public class ResourceGroupDeserializer extends AbstractDeserializer<JSONResourceGroup, ResourceGroup> {

    /**
     * Created on first use and then reused by this instance.
     */
    private ObjectMapper objectMapper;

    
    public ResourceGroupDeserializer(HttpServletRequest servletRequest) {
        super(servletRequest);
    }
    
    protected ObjectMapper getObjectMapper() {
        if( objectMapper == null ) {
            objectMapper = new ObjectMapper();
        }
        return objectMapper;
    }
    
    @Override
    protected ResourceGroup getEntity(JSONResourceGroup jsonEntity, ResourceGroup entityToUpdate) {
        throw new UnsupportedOperationException("not supported yet");
    }

    @Override
    public JSONResourceGroup deserialize(Class<JSONResourceGroup> jsonEntity) throws Exception {
        // The body comes from the servlet request passed to the superclass; the target class is
        // whatever the caller passes.
        return getObjectMapper().readValue(getRequestBody(), jsonEntity);
    }

    
    
}
