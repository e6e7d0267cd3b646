/*
 * Serves the workflow template REST API. It fetches one template by numeric id or by name, lists
 * the latest templates filtered and sorted, rolls a template back to an earlier version, and adds
 * or removes selector keys on a template. Every handler checks the API version before any service
 * call, and the modifying handlers also require the WorkOrderManagement_Modify permission. The
 * template service is looked up lazily from the ServiceRegistry and cached in a field unless one
 * was set first through setTemplateService; the search and process manager services are looked up
 * on every use. Results are written as JSON through RestServiceBase, which calls back into
 * getSerializer to wrap each template in a TemplateSerializer, and failures become 400, 404 or 500
 * responses.
 */
package com.sysavio.workflow.rest.services.internal;

import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.Selector;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.DriverException;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.driver.template.SelectorExistsException;
import com.sysavio.workflow.driver.template.internal.FinderException;
import com.sysavio.workflow.rest.services.ITemplatesResource;
import com.sysavio.workflow.rest.services.RestServiceBase;
import com.sysavio.workflow.rest.util.IJSONSerializer;
import com.sysavio.workflow.rest.util.JSONTemplate;
import com.sysavio.workflow.rest.util.ListParameters;
import com.sysavio.workflow.rest.util.RepresentationDetail;
import com.sysavio.workflow.rest.util.RestExceptionUtil;
import com.sysavio.workflow.rest.util.TemplateDeserializer;
import com.sysavio.workflow.rest.util.TemplateSerializer;
import com.sysavio.workflow.util.SearchCriteria;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Implementation of the WorkOrder template REST API.
 * 
 */
@SuppressWarnings("restriction")
public class TemplatesResource extends RestServiceBase implements ITemplatesResource {

    private static final String INVALID_API_VERSION_HEADER = "Invalid API Version header: ";
    private static final String ERROR_OCCURRED = "Error occurred while processing the request.";

    @Context
    UriInfo uri;

    private ITemplateService templateService;

    /**
     * The only accepted value for the list filter, compared ignoring case; it is also the task
     * variable name that filterPredicate searches for.
     */
    private static final String FILTER_VALUE = "titleId";
    /**
     * Permission checked before a rollback and before adding or removing selector keys.
     */
    private static final String UPDATE_PERMISSION = "WorkOrderManagement_Modify";

    private static final Logger logger = Logger.getLogger(TemplatesResource.class);

    @Override
    public Response get(HttpServletRequest servletRequest, Request request, int version, String templateId) {
        Response r = validateRequestHeader(version);
        if (r != null) {
            logger.error(INVALID_API_VERSION_HEADER + version);
            return r;
        }

        try {
            WorkflowTemplate workflowTemplate;
            // An all-digit identifier is treated as a template id and anything else as a template
            // name; a digit string too large for a long makes parseLong throw, which the catch
            // turns into a 500.
            if (StringUtils.isNumeric(templateId)) {
                workflowTemplate = getTemplate(Long.parseLong(templateId));
            } else {
                workflowTemplate = getTemplate(templateId);
            }
            // Both lookup paths share this 404.
            if (workflowTemplate == null)
                return RestExceptionUtil.createNotFoundResponse("Not found");

            Writer writer = new StringWriter();
            writeObject(workflowTemplate, writer, RepresentationDetail.SUMMARY);
            return ok(writer.toString());
        } catch (Exception e) {
            logger.error(ERROR_OCCURRED, e);
            return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
        }
    }

    @Override
    public Response getAll(HttpServletRequest servletRequest, Request request, int version, int start, int count,
            String detail, String category, String filter) {
        Response r = validateRequestHeader(version);
        if (r != null) {
            logger.error(INVALID_API_VERSION_HEADER + version);
            return r;
        }

        // Checks run in the order version, detail, paging, filter, and the first failure is
        // returned as is.
        r = validateDetailParameter(detail);
        if (r != null) {
            logger.error("Invalid detail parameter: " + detail);
            return r;
        }

        r = validatePagingParameter(start, count);
        if (r != null) {
            logger.error("Invalid paging parameters");
            return r;
        }

        // A null filter means no filter; any other value than titleId, for example "name", is
        // rejected with 400.
        if (filter != null && !FILTER_VALUE.equalsIgnoreCase(filter)) {
            logger.error("Invalid filter: " + filter);
            return RestExceptionUtil.createBadRequestResponse("Invalid filter: " + filter);
        }

        // The requested start and count go to writeCollection together with the full sorted list;
        // the detail parameter is only validated, and the listing is always written at LIST
        // detail.
        ListParameters listParameters = new ListParameters(start, count, RepresentationDetail.LIST);
        try {
            List<WorkflowTemplate> workflowTemplates = getTemplates(filter, category);

            Writer writer = new StringWriter();
            writeCollection(workflowTemplates, "templates", writer, listParameters, uri);
            return ok(writer.toString());
        } catch (Exception e) {
            logger.error(ERROR_OCCURRED, e);
            return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
        }
    }

    /**
     * Rolls the template back to the requested version
     * 
     */
    @Override
    public Response rollbackTemplate(HttpServletRequest servletRequest, Request request, int version) {
        // Unlike the other handlers, which use validateRequestHeader or validateRequest, this one
        // accepts only version 1 and checks it inline.
        if (version != 1)
            return RestExceptionUtil.createBadRequestResponse("Invalid API Version header = " + version);

        Response r = checkPermission(servletRequest, UPDATE_PERMISSION);
        if (r != null) {
            logger.error("User is not authorized, access denied");
            return r;
        }

        try {
            // The request body is read as a JSONTemplate carrying the template name and the
            // version to roll back to.
            TemplateDeserializer d = getDeserializer(servletRequest);

            JSONTemplate template = d.deserialize(JSONTemplate.class);
            String templateName = template.getName();
            int versionInt = template.getVersion();
            if (templateName == null || templateName.isEmpty())
                return RestExceptionUtil.createBadRequestResponse("Template name is required");

            WorkflowTemplate workflowTemplate = getTemplateByName(templateName);
            if (workflowTemplate == null)
                return RestExceptionUtil.createNotFoundResponse("Template: " + templateName + " is not found");

            // Asking for the version that is already current is rejected with 400 before any
            // search runs.
            if (workflowTemplate.getVersion() == versionInt)
                return RestExceptionUtil.createBadRequestResponse("Template: " + templateName
                        + " with the given version " + versionInt + "is already active");

            // Counts processes of the current template in active, branched, error, paused or
            // queued state; a single such process blocks the rollback.
            int count = getSearchService().expressCount(getSearchCriteria(workflowTemplate.getId()));
            if (count > 0) {
                return RestExceptionUtil.createBadRequestResponse("Active WorkOrders exist for template: "
                        + templateName + "WorkOrders should be deleted before rolling back current version");
            }
            workflowTemplate = rollbackTemplate(templateName, versionInt);
            Writer writer = new StringWriter();
            writeObject(workflowTemplate, writer, RepresentationDetail.LIST);
            return ok(writer.toString());
        } catch (FinderException e) {
            return RestExceptionUtil.createNotFoundResponse(e.getCause().getMessage());
        } catch (Exception e) {
            logger.error(ERROR_OCCURRED, e);
            // Uses the cause's message when the exception wraps another, so the client sees the
            // underlying error.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            return RestExceptionUtil.createInternalServerErrorResponse(cause.getMessage());
        }
    }

    @Override
    protected IJSONSerializer getSerializer(Object object, JsonGenerator generator) {
        // The cast assumes every object written through this resource is a WorkflowTemplate.
        return new TemplateSerializer((WorkflowTemplate) object, generator, uri);
    }

    /**
     * When a filter is given, the category is ignored; otherwise the category predicate is built
     * with the configured selector keys, which are read from properties on each call.
     */
    private List<WorkflowTemplate> getTemplates(String filter, String category) {
        Predicate<WorkflowTemplate> predicate = filter != null ? filterPredicate(filter) :
            categoryPredicate(category, getSelectorKeys());
        Collection<WorkflowTemplate> templates = getService().getLatestTemplates();
        // Filters the latest templates through a view and returns a newly sorted list, leaving the
        // service's collection untouched.
        return defaultOrdering().sortedCopy(Collections2.filter(templates, predicate));
    }

    /**
     * Reads a comma-separated property from the process manager; "a,b" gives [a, b] with no
     * trimming, and a missing or empty value gives an empty set, so the ingest category then
     * matches nothing.
     */
    private Collection<String> getSelectorKeys() {
        String string = ((IProcessManagerService) ServiceRegistry.getDefault().lookup(IProcessManagerService.class))
                .getProperties().getProperty("com.sysavio.workflow.process.runtime.selectorKeys");
        if (string == null || string.isEmpty())
            return Collections.emptySet();

        return Arrays.asList(string.split(","));
    }

    private Ordering<WorkflowTemplate> defaultOrdering() {
        return Ordering.from(new Comparator<WorkflowTemplate>() {

            @Override
            public int compare(WorkflowTemplate o1, WorkflowTemplate o2) {
                // Descending by id, so ids 3, 7, 5 come out as 7, 5, 3; comparing instead of
                // subtracting keeps the result correct for any pair of long ids.
                return o2.getId() < o1.getId() ? -1 : (o2.getId() > o1.getId() ? 1 : 0);
            }
        });
    }

    private Predicate<WorkflowTemplate> filterPredicate(final String value) {
        return new Predicate<WorkflowTemplate>() {

            @Override
            public boolean apply(WorkflowTemplate workflowTemplate) {
                // Keeps a template if any of its start task variables has a name equal to the
                // filter value, ignoring case.
                return Iterables
                        .tryFind(workflowTemplate.getStartTaskVariables(), variableNamePredicate(value))
                        .isPresent();
            }
        };
    }

    private Predicate<TaskVariable> variableNamePredicate(final String value) {
        return new Predicate<TaskVariable>() {

            @Override
            public boolean apply(TaskVariable variable) {
                return value.equalsIgnoreCase(variable.getVariableName());
            }
        };
    }

    private Predicate<WorkflowTemplate> categoryPredicate(final String category, final Collection<String> keys) {
        return new Predicate<WorkflowTemplate>() {

            @Override
            public boolean apply(WorkflowTemplate template) {
                // "all" matches every template and is compared case-sensitively, while "ingest"
                // below is compared ignoring case.
                if ("all".equals(category))
                    return true;

                // An ingest template is one whose selector keys share at least one value with the
                // configured keys.
                if ("ingest".equalsIgnoreCase(category)) {
                    Set<String> selectorKeys = FluentIterable.from(template.getSelectorKeys())
                            .transform(new Function<Selector, String>() {

                                @Override
                                public String apply(Selector selector) {
                                    return selector.getSelectionKey();
                                }
                            }).toSet();

                    return !Collections.disjoint(keys, selectorKeys);
                }

                // Otherwise the category must appear in double quotes inside a Category
                // annotation; for category news, an annotation holding "news" in quotes matches,
                // while one holding only "newsroom" does not.
                for (String annotation : template.getAnnotations("Category"))
                    if (annotation.contains("\"" + category + "\""))
                        return true;
                
                return false;
            }
        };
    }

    private WorkflowTemplate getTemplate(long templateId) throws DriverException {
        return getService().getTemplateById(templateId);
    }

    /**
     * Looks the service up once and caches it; a service already set through setTemplateService is
     * used as is.
     */
    protected ITemplateService getService() {
        if (templateService == null)
            templateService = (ITemplateService) ServiceRegistry.getDefault().lookup(ITemplateService.class);

        return templateService;
    }

    @Override
    public Response associateKey(HttpServletRequest servletRequest, Request request, int version, String templateName,
            String key) {
        // Request validation runs before the explicit permission check, and each returns its own
        // error response.
        Response r = validateRequest(servletRequest, version, UPDATE_PERMISSION);
        if (r != null) {
            logger.error(INVALID_API_VERSION_HEADER + version);
            return r;
        }

        r = checkPermission(servletRequest, UPDATE_PERMISSION);
        if (r != null) {
            logger.error("User is not authorized, access denied");
            return r;
        }

        // Name and key are checked only after authorization, so an unauthorized caller gets the
        // permission error even when the arguments are empty.
        if (templateName == null || templateName.isEmpty())
            return RestExceptionUtil.createBadRequestResponse("Please provide valid template name");

        if (key == null || key.isEmpty())
            return RestExceptionUtil.createBadRequestResponse("Please provide valid selector key");

        try {
            // The template must exist by name before the key is added; any service error ends in
            // the catch as a 500.
            WorkflowTemplate template = getService().getTemplateByName(templateName);
            if (template == null)
                return RestExceptionUtil.createNotFoundResponse("Template with name " + templateName + " does not exist");

            getService().addSelectorKey(key, templateName);

            // The JSON body is built by string concatenation around the template's full name.
            return ok("{ \"message\": \"Given selector key was successfully added to the template "
                    + template.getFullName() + "\" }");
        } catch (Exception e) {
            logger.error(ERROR_OCCURRED, e);
            return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
        }
    }

    @Override
    public Response disassociateKey(HttpServletRequest servletRequest, Request request, int version, String uuid) {
        Response r = validateRequest(servletRequest, version, UPDATE_PERMISSION);
        if (r != null) {
            logger.error(INVALID_API_VERSION_HEADER + version);
            return r;
        }
        r = checkPermission(servletRequest, UPDATE_PERMISSION);
        if (r != null) {
            logger.error("User is not authorized, access denied");
            return r;
        }

        if (uuid == null || uuid.isEmpty())
            return RestExceptionUtil.createBadRequestResponse("Please provide valid selector key");

        WorkflowTemplate template;
        try {
            // The selector key alone identifies the template, and the key is then removed by that
            // template's name.
            template = getService().getTemplateBySelectorKey(uuid);
            if (template == null)
                return RestExceptionUtil.createNotFoundResponse("Failed to find template for selector key " + uuid);

            getService().removeSelectorKey(uuid, template.getName());

            return ok("{ \"message\": \"Given selector key was successfully removed from the template "
                    + template.getFullName() + " \"}");
        } catch (Exception e) {
            logger.error(ERROR_OCCURRED, e);
            return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
        }
    }

    /**
     * These protected factories and lookups can be overridden in subclasses to supply other
     * services or deserializers.
     */
    protected TemplateDeserializer getDeserializer(HttpServletRequest servletRequest) {
        return new TemplateDeserializer(servletRequest);
    }

    protected WorkflowTemplate getTemplateByName(String templateName) {
        return getService().getTemplateByName(templateName);
    }

    protected WorkflowTemplate rollbackTemplate(String templateName, int version) throws DriverException,
            FinderException {
        return getService().rollback(templateName, version);
    }

    protected IProcessSearchService getSearchService() {
        return (IProcessSearchService) ServiceRegistry.getDefault().lookup(
                IProcessSearchService.class);
    }

    /**
     * Builds criteria for one template id and the five states counted as live, so a count of zero
     * means no such process remains.
     */
    protected SearchCriteria getSearchCriteria(Long templateId) {
        SearchCriteria criteria = new SearchCriteria();
        template(criteria, templateId);
        status(criteria, ProcessStatus.ACTIVE, ProcessStatus.BRANCHED, ProcessStatus.ERROR, ProcessStatus.PAUSED,
                ProcessStatus.QUEUED);
        return criteria;
    }

    /**
     * Each of these helpers adds one parameter to the given criteria and returns that same object.
     */
    protected SearchCriteria template(SearchCriteria criteria, Long templateId) {
        ListParameter param = new ListParameter("templateId", SearchType.NUMERIC);
        param.addValue(templateId);
        criteria.addParameter(param);
        return criteria;
    }

    protected SearchCriteria status(SearchCriteria criteria, ProcessStatus... status) {
        ListParameter param = new ListParameter("status", SearchType.PROCESSSTATUS);
        // Statuses are stored by their toString text.
        for (ProcessStatus s : status)
            param.addValue(s.toString());
        criteria.addParameter(param);
        return criteria;
    }
    
    /**
     * Name-based overload that get uses for non-numeric ids.
     */
    private WorkflowTemplate getTemplate(String templateName) {
        return getService().getTemplateByName(templateName);
    }

    /**
     * @return template service
     */
    public ITemplateService getTemplateService() {
        // Returns only the field, which stays null until getService or setTemplateService fills
        // it.
        return templateService;
    }

    /**
     * @param templateService
     *            the templateService to set
     */
    public void setTemplateService(ITemplateService templateService) {
        this.templateService = templateService;
    }
}
