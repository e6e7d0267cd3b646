/*
 * Serializes one process search result as a JSON object at a chosen level of detail. serialize
 * opens and closes the object and picks the body. HANDLED_STATUS_ONLY writes whether a created
 * process has been handled yet. SUMMARY writes the id and link, then token state, template,
 * timing, error and selected variable fields. Every other level, FULL included, writes only the id
 * and link. Each summary resolves the template id through the template service taken from the
 * default service registry.
 */
package com.sysavio.workflow.rest.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.WFVariable;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.util.DateFormatter;
import com.sysavio.workflow.driver.template.ITemplateService;

import java.io.IOException;

import javax.ws.rs.core.UriInfo;

public class ProcessSerializer  extends AbstractSerializer {

    private static final String CREATE_ID  = "createId";

    /**
     * Every write method reads this result; its token supplies the status, current node, timing
     * and error data.
     */
    private WFSearchResult searchResult;
    private static final String HREF = "href";
    private static final String ID = "id";
    private static final String STATUS = "status";
    private static final String HANDLED = "handled";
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

    public ProcessSerializer(WFSearchResult process, JsonGenerator generator,
            UriInfo uri) {
        super(generator, uri);
        this.searchResult = process;
    }

    @Override
    public void serialize(RepresentationDetail detail) throws IOException {
        generator.writeStartObject();

        switch ( detail) {
        case HANDLED_STATUS_ONLY:
            writeWOHandledStatusRepresentation();
            break;
        case SUMMARY:
            writeSummaryRepresentation();
            break;
        default:
            writeListRepresentation();
            break;
        }

        generator.writeEndObject();
    }

    @Override
    protected String relativePath() {
        return "processes";
    }

    private void writeSummaryRepresentation() throws IOException {
        writeListRepresentation();

        // A null create id is written here as an empty string, while
        // writeWOHandledStatusRepresentation passes it through as it is.
        generator.writeStringField(CREATE_ID,
                null == searchResult.getCreateId() ? "" : searchResult.getCreateId());

        generator.writeStringField(STATUS, this.searchResult.getToken()
                        .getStatus().toString());
        generator.writeStringField(ADMIN_STATUS, this.searchResult.getToken()
                .getAdministrativeStatusStr());
        // Written as -1 when the template service has no template with this full name.
        generator.writeNumberField(TEMPLATE_ID,
                getTemplateId(this.searchResult.getProcessDefinitionName()));
        generator.writeStringField(TEMPLATE,
                this.searchResult.getProcessDefinitionName());

        generator.writeStringField(CURRENT,
                this.searchResult.getToken().getNodeName());

        generator.writeStringField(PRIORITY,
                this.searchResult.getPriorityStr());

        generator.writeStringField(START,
                DateFormatter.toStandardActionTime(this.searchResult.getToken().getStartTime()));

        // The end time is written only once it is set, so a process without an end time has no end
        // field.
        if (this.searchResult.getToken().getEndTime() != null) {
            generator.writeStringField(END, DateFormatter
                    .toStandardActionTime(this.searchResult.getToken().getEndTime()));
        }

        // The error text and type are written together and only for a non-empty comment. The error
        // time is checked separately below, so it can appear without them.
        if (searchResult.getToken().getErrorComment() != null && !searchResult.getToken().getErrorComment().isEmpty()) {
            generator.writeStringField(ERROR, this.searchResult.getToken()
                    .getErrorComment());
            generator.writeStringField(ERROR_TYPE,
                    this.searchResult.getToken().getErrorTypeStr());
        }

        if (this.searchResult.getToken().getErrorTime() != null) {
            generator.writeStringField(ERROR_TIME, DateFormatter
                    .toStandardActionTime(this.searchResult.getToken().getErrorTime()));
        }

        // Title and provider ids come from the process variables and are left out when their value
        // is an empty string.
        if (!searchResult.getVariables().get(TITLE_ID).getValue().isEmpty()) {
            generator.writeStringField(TITLE_ID,
                    searchResult.getVariables().get(TITLE_ID)
                            .getValue());
        }

        if (!searchResult.getVariables().get(PROVIDER_ID).getValue().isEmpty()) {
            generator.writeStringField(PROVIDER_ID,
                    searchResult.getVariables().get(PROVIDER_ID)
                            .getValue());
        }

    }

    private void writeListRepresentation() throws IOException {
        generator.writeNumberField(ID, searchResult.getProcessId());
        generator.writeStringField(HREF,
                generateURI(searchResult.getProcessId()));
    }

    /**
     * Looked up from the default registry on every call rather than kept in a field.
     */
    private ITemplateService getTemplateService() {
        ITemplateService templateService = ServiceRegistry.getDefault().lookup(
                ITemplateService.class);
        return templateService;
    }

    /**
     * Returns -1 rather than failing when no template matches the name; protected, so a subclass
     * can resolve ids another way.
     */
    protected long getTemplateId(String templateName) {
        WorkflowTemplate template = getTemplateService()
                .getTemplateByFullName(templateName);
        if (template == null) {
            return -1;
        } else {
            return template.getId();
        }
    }

    /**
     * Return JSON for POST created, but not yet handled process
     * @throws IOException
     */
    public void writeWOHandledStatusRepresentation() throws IOException {
        // A process id above 0 marks the create request as handled. handled is written as the
        // string "true" or "false", not as a JSON boolean, and the id and status appear only once
        // the process is handled.
        generator.writeStringField(CREATE_ID, searchResult.getCreateId());

        if(searchResult.getProcessId() > 0)
        {
            generator.writeStringField(HANDLED, "true");
            generator.writeNumberField(ID, searchResult.getProcessId());
            generator.writeStringField(STATUS, this.searchResult.getToken().getStatus().toString());
        }else{
            generator.writeStringField(HANDLED, "false");
        }
    }
}
