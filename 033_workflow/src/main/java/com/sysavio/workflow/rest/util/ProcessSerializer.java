/*
 * Writes one workflow process search result as a JSON object. SUMMARY detail writes the list
 * fields first and then adds status, template, timing, error and selected variable fields; every
 * other detail level writes only the id and the link. The search result does not hold the template
 * id, so it is fetched from the template loader service by the process definition name during
 * serialization.
 */
package com.sysavio.workflow.rest.util;

import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.WFVariable;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.web.util.CommonUtils;

import java.io.IOException;

import javax.ws.rs.core.UriInfo;

import org.codehaus.jackson.JsonGenerator;

public class ProcessSerializer extends AbstractSerializer 
{
	/**
	 * Source of every value written; it is set once in the constructor.
	 */
	private WFSearchResult searchResult;
	
    private static final String HREF = "href";
    private static final String ID = "id";
    private static final String STATUS = "status";
    private static final String ADMIN_STATUS = "adminstatus";
    private static final String TEMPLATE_ID = "templateId";
    private static final String TEMPLATE = "template";
    private static final String CURRENT = "current";
    private static final String PRIORITY = "priority";
    private static final String START = "start";
    private static final String END = "end";
    private static final String ERROR = "error";
    private static final String ERROR_TIME = "errorTime";
    private static final String ERROR_TYPE = "errorType";
    private static final String TITLE_ID = "titleId";
    private static final String PROVIDER_ID = "providerId";

	public ProcessSerializer(WFSearchResult t, JsonGenerator g, UriInfo uri)
	{
		super(g, uri);
		searchResult = t;
	}
	
	@Override
	public void serialize(RepresentationDetail detail) throws IOException {
		// The whole object goes into the caller's generator, so the start and end calls must
		// bracket exactly one representation.
		generator.writeStartObject();
		if(detail == RepresentationDetail.SUMMARY)	{
			writeSummaryRepresentation();
		}
		else	{
			writeListRepresentation();
		}
		generator.writeEndObject();
	}

	@Override
	protected String relativePath() {
		return "processes";
	}
	
	private void writeSummaryRepresentation() throws IOException
	{
	    // Summary output starts with the same id and href as the list form, so both fields appear
	    // at every detail level.
	    writeListRepresentation();
	    generator.writeStringField(STATUS, searchResult.getToken().getStatus().toString());
	    generator.writeStringField(ADMIN_STATUS, searchResult.getToken().getAdministrativeStatusStr());
	    // Each summary written triggers a template lookup by full name.
	    generator.writeNumberField(TEMPLATE_ID, getTemplateId(searchResult.getProcessDefinitionName()));
	    generator.writeStringField(TEMPLATE, searchResult.getProcessDefinitionName());
	    generator.writeStringField(CURRENT, searchResult.getToken().getNodeName());
	    generator.writeStringField(PRIORITY, searchResult.getPriorityStr());
	    generator.writeStringField(START, CommonUtils.formatTime(searchResult.getToken().getStartTime()));
	    // The end field is written only when the token has an end time.
	    if (searchResult.getToken().getEndTime() != null) 
	    	generator.writeStringField(END, CommonUtils.formatTime(searchResult.getToken().getEndTime()));
	    //Write out error details
	    if(searchResult.getToken().getErrorComment() != null && !searchResult.getToken().getErrorComment().isEmpty())	{
	    	// Written only for a non-empty error comment and always together with its type; the
	    	// error time below is checked on its own and can appear without them.
	    	generator.writeStringField(ERROR, searchResult.getToken().getErrorComment());
	    	generator.writeStringField(ERROR_TYPE, searchResult.getToken().getErrorTypeStr());
	    }
	    if (searchResult.getToken().getErrorTime() != null)
	    	generator.writeStringField(ERROR_TIME, CommonUtils.formatTime(searchResult.getToken().getErrorTime()));
	    // Expects the variables map to hold titleId and providerId entries; each field is written
	    // only when its value is non-empty.
	    if(!((WFVariable) searchResult.getVariables().get("titleId")).getValue().isEmpty())
	    	generator.writeStringField(TITLE_ID, ((WFVariable) searchResult.getVariables().get("titleId")).getValue());
	    if(!((WFVariable) searchResult.getVariables().get("providerId")).getValue().isEmpty())
	    	generator.writeStringField(PROVIDER_ID, ((WFVariable) searchResult.getVariables().get("providerId")).getValue());
	}
	
    private void writeListRepresentation() throws IOException
	{
    	// The inherited generateURI builds the href from the process id under the processes path.
    	generator.writeNumberField(ID, searchResult.getProcessId());
    	generator.writeStringField(HREF,generateURI(searchResult.getProcessId()));
	}

    private ITemplateLoaderService getTemplateLoaderService() {
		return (ITemplateLoaderService)ServiceRegistry.getDefault().lookup(ITemplateLoaderService.class);
	}

	private long getTemplateId(String templateName) 
	{
		WorkflowTemplate template = getTemplateLoaderService().getTemplateByFullName(templateName);
		// Relies on the loader finding a template for the name; the id is returned as a long for
		// writeNumberField.
		return template.getId();
	}
}
