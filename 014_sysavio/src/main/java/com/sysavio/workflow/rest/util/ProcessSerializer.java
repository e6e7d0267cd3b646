/*
 * Writes one workflow process search result as a JSON object through the shared generator, opening
 * and closing the object in serialize. The SUMMARY level adds status, administrative status,
 * template id and name, current node, priority, start time, optional end and error details, and
 * two process variables after the id and href; every other level gets only id and href. The
 * template id is found by asking the template loader service from the default service registry for
 * the template with the process definition's full name. Optional fields are left out of the object
 * rather than written as null.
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

public class ProcessSerializer extends AbstractSerializer {

    /**
     * The one process this instance writes; it is set once in the constructor and read by every
     * write method.
     */
    private WFSearchResult searchResult ;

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

    public ProcessSerializer(WFSearchResult searchResult, JsonGenerator generator, UriInfo uri) {
            super(generator, uri);
            this.searchResult = searchResult;
    }

    /**
     * Only SUMMARY selects the larger form, so FULL and LIST both yield the same id and href pair.
     */
    public void serialize(RepresentationDetail detail) throws IOException {
            generator.writeStartObject();
            if (detail == RepresentationDetail.SUMMARY)
                writeSummaryRepresentation();
            else
                writeListRepresentation();
            generator.writeEndObject();
    }

    @Override
    protected String relativePath() {
        return "processes";
    }

    private void writeSummaryRepresentation() throws IOException
    {
        // Writing the list fields first keeps id and href at the head of the summary object as
        // well.
        writeListRepresentation();

        generator.writeStringField(STATUS, searchResult.getToken().getStatus().toString());
        generator.writeStringField(ADMIN_STATUS, searchResult.getToken().getAdministrativeStatusStr());
        // This does a registry lookup and a template load by full name on every call.
        generator.writeNumberField(TEMPLATE_ID, getTemplateId(searchResult.getProcessDefinitionName()));
        generator.writeStringField(TEMPLATE, searchResult.getProcessDefinitionName());
        generator.writeStringField(CURRENT, searchResult.getToken().getNodeName());
        generator.writeStringField(PRIORITY, searchResult.getPriorityStr());
        generator.writeStringField(START, CommonUtils.formatTime(searchResult.getToken().getStartTime()));
        
        //optional fields are only written when present
        if (searchResult.getToken().getEndTime()!=null)
            generator.writeStringField(END, CommonUtils.formatTime(searchResult.getToken().getEndTime()));
        // Error text and error type are written together, and only when the comment is non-empty;
        // the error time is tested on its own, so it can appear without a message.
        if (searchResult.getToken().getErrorComment()!=null && !searchResult.getToken().getErrorComment().isEmpty())
        {
            generator.writeStringField(ERROR, searchResult.getToken().getErrorComment());
            generator.writeStringField(ERROR_TYPE, searchResult.getToken().getErrorTypeStr());
        }
        if (searchResult.getToken().getErrorTime()!=null)
            generator.writeStringField(ERROR_TIME, CommonUtils.formatTime(searchResult.getToken().getErrorTime()));
        
        // The title and provider ids are read from the process variables by the same key used as
        // the JSON field name, and an empty value leaves the field out.
        if (!searchResult.getVariables().get(TITLE_ID).getValue().isEmpty())
            generator.writeStringField(TITLE_ID, searchResult.getVariables().get(TITLE_ID).getValue());
        if (!searchResult.getVariables().get(PROVIDER_ID).getValue().isEmpty())
            generator.writeStringField(PROVIDER_ID, searchResult.getVariables().get(PROVIDER_ID).getValue());
    }
    
    private void writeListRepresentation() throws IOException
    {
        generator.writeNumberField (ID, searchResult.getProcessId());
        generator.writeStringField(HREF, generateURI(searchResult.getProcessId()));
    }

    private ITemplateLoaderService getTemplateLoaderService() {
        return ServiceRegistry.getDefault().lookup(ITemplateLoaderService.class);
    }

    /**
     * Resolves a template by its full name through the loader service and returns its numeric id.
     */
    private long getTemplateId(String templateName) {
        WorkflowTemplate template = getTemplateLoaderService().getTemplateByFullName(templateName);
        return template.getId();
    }

}
