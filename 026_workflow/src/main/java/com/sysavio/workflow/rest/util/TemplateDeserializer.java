/*
 * Parses the HTTP request body as JSON into a JSONTemplate using Jackson. getEntity returns null
 * in every case.
 */
package com.sysavio.workflow.rest.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sysavio.workflow.core.WorkflowTemplate;

import javax.servlet.http.HttpServletRequest;

public class TemplateDeserializer extends AbstractDeserializer<JSONTemplate, WorkflowTemplate> {
	
	private ObjectMapper mapper;
	
    protected ObjectMapper getObjectMapper(){
    	// With no mapper set, each call builds a fresh ObjectMapper without storing it.
    	if(mapper == null){
    	  return  new ObjectMapper();
    	}
    	return mapper;
    }

	public TemplateDeserializer(HttpServletRequest servletRequest) {
		super(servletRequest);
	
	}

	@Override
	public WorkflowTemplate getEntity(JSONTemplate jsonEntity,WorkflowTemplate entityToUpdate) throws Exception {
	    return null;
	}
	
	@Override
	public JSONTemplate deserialize(Class<JSONTemplate> jsonTemplate) throws Exception {
		// Any parse or mapping error from Jackson propagates out as the thrown exception.
		return getObjectMapper().readValue(getRequestBody(),jsonTemplate);
	}

	

}
