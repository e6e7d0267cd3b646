/*
 * Serves workflow templates over REST. It looks a template up by numeric id or by name and lists
 * the latest templates, filtered either by a start-task variable name or by a category, newest id
 * first. It can roll a template back to a requested version, and with force it schedules
 * cancellation of that template's open work orders. It also adds or removes selector keys. Every
 * endpoint checks the API version first, and the modifying ones also check the update permission.
 * Errors become error responses instead of escaping. The template service is resolved lazily and
 * cached, while the search and scheduler services are looked up on each call.
 */
package com.sysavio.workflow.rest.services.internal;

import com.ericsson.cms.neptune.cluster.service.IDistributedSchedulerService;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.Selector;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.DriverException;
import com.sysavio.workflow.driver.internal.IWorkOrderLoader;
import com.sysavio.workflow.driver.internal.callable.CancelToken;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.driver.template.ITemplateService;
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
import com.sysavio.workflow.web.util.ServiceLookup;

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

public class TemplatesResource extends RestServiceBase implements ITemplatesResource {
	private static final String INVALID_API_VERSION_HEADER = "Invalid API Version header: ";
	private static final String ERROR_OCCURRED = "Error occurred while processing the request.";
	/**
	 * Injected by JAX-RS per request; passed to the serializer and to writeCollection for building
	 * links.
	 */
	@Context
	UriInfo uri;
	/**
	 * Null until getService looks it up or setTemplateService injects one; getService caches
	 * whichever it finds first.
	 */
	private ITemplateService templateService;
	/**
	 * The only filter accepted by getAll, compared ignoring case; the caller's own spelling of it
	 * is what the start-variable match uses.
	 */
	private static final String FILTER_VALUE = "titleId";
	private static final String UPDATE_PERMISSION = "WorkOrderManagement_Modify";	

	private static final Logger logger = new TitleWoContextLogger(
			Logger.getLogger(TemplatesResource.class));

	@Override
	public Response get(HttpServletRequest servletRequest, Request request, int apiVersion, String id) {
		// validateRequestHeader returns null when the version is acceptable, otherwise the ready
		// error response.
		Response response = validateRequestHeader(apiVersion);

		if (response != null) {
			logger.error(INVALID_API_VERSION_HEADER + apiVersion);
			return response;
		}

		try {
			final WorkflowTemplate t;
			// Only all-digit ids take the id lookup, so "42" looks up id 42 while "-5" or
			// "ingestFlow" are treated as names; a digit string too long for a long makes
			// parseLong throw, which the catch turns into a 500.
			if (StringUtils.isNumeric(id)) {
				t = getTemplate(Long.parseLong(id));
			} else {
				t = getTemplate(id);
			}
			String entity;
			if (t == null) {
				return RestExceptionUtil.createNotFoundResponse("Not found");
			}

			Writer writer = new StringWriter();
			// A single template is written at SUMMARY detail, whereas lists use LIST detail.
			writeObject(t, writer, RepresentationDetail.SUMMARY);
			entity = writer.toString();

			return ok(entity);
		} catch (Exception e) {
			logger.error(ERROR_OCCURRED, e);
			return RestExceptionUtil.createInternalServerErrorResponse(e
					.getMessage());
		}
	}

	@Override
	public Response getAll(HttpServletRequest servletRequest, Request request,
			int apiVersion, int start, int count, String detail,
			String category, String filter) {
		Response response = validateRequestHeader(apiVersion);

		if (response != null) {
			logger.error(INVALID_API_VERSION_HEADER + apiVersion);
			return response;
		}

		// Checks run in order: version, then detail, then paging, then filter, and the first
		// failure wins.
		response = validateDetailParameter(detail);
		if (response != null) {
			logger.error("Invalid detail parameter: " + detail);
			return response;
		}

		response = validatePagingParameter(start, count);
		if (response != null) {
			logger.error("Invalid paging parameters");
			return response;
		}

		// A null filter means the category path is used instead.
		if (filter != null && !FILTER_VALUE.equalsIgnoreCase(filter)) {
			logger.error("Invalid filter: " + filter);
			return RestExceptionUtil.createBadRequestResponse("Invalid filter: "
					+ filter);
		}

		// Paging is applied while writing, so the whole filtered and sorted list is built first.
		ListParameters parameters = new ListParameters(start, count,
				RepresentationDetail.LIST);

		try {
			String entity;
			List<WorkflowTemplate> templates = getTemplates(filter, category);
			Writer writer = new StringWriter();
			writeCollection(templates, "templates", writer, parameters, uri);
			entity = writer.toString();

			return ok(entity);
		} catch (Exception e) {
			logger.error(ERROR_OCCURRED, e);
			return RestExceptionUtil.createInternalServerErrorResponse(e
					.getMessage());
		}
	}

	@Override
	public Response rollbackTemplate(HttpServletRequest servletRequest,
			Request request, boolean force, int apiVersion) {
		// Accepts exactly version 1 rather than going through validateRequestHeader.
		if(apiVersion!=1) {
			return RestExceptionUtil.createBadRequestResponse("Invalid " +
					"API Version header = " + apiVersion);
		}
		Response response = checkPermission(servletRequest, UPDATE_PERMISSION);
		if (response != null) {
			logger.error("User is not authorized, access denied");
			return response;
		}
		
		try {
			// The body carries the template name and the version that should become active.
			TemplateDeserializer deserializer = getDeserializer(servletRequest);
			JSONTemplate activeTemplate = deserializer.deserialize(JSONTemplate.class);
			String templateName = activeTemplate.getName();
			int activeVersion = activeTemplate.getVersion();

			if(templateName == null || templateName.isEmpty()) {
				return RestExceptionUtil.createBadRequestResponse("Template " +
						"name is required");
			}
			
			WorkflowTemplate template = getTemplateByName(templateName);
			if(template == null) {
				return RestExceptionUtil.createNotFoundResponse(
						"Template: " + templateName + " is not found");
			} 
			// Asking for the version that is already current is rejected before any search or
			// rollback.
			if(template.getVersion() == activeVersion) {
				return RestExceptionUtil.createBadRequestResponse(
						"Template: " + templateName + " with the given " +
						"version " + activeVersion + "is already active");				
			}
			
			// Finds work orders of the current template id in any of the open statuses built by
			// getSearchCriteria.
			List<WFSearchResult> wfSearchResults = getSearchService().expressSearch(
					getSearchCriteria(template.getId()));
			// Without force, any open work order blocks the rollback.
			if(!wfSearchResults.isEmpty() && !force) {
				return RestExceptionUtil.createBadRequestResponse(
						"Active WorkOrders exist for template: " + 
						templateName + "WorkOrders should be deleted before " +
						"rolling back current version");				
			}
			
			// Rollback runs before cancellation, so if it throws, no cancel is scheduled.
			template = rollbackTemplate(templateName,activeVersion);
			
			if(!wfSearchResults.isEmpty()) {
				// Only reached when force was set, because otherwise a non-empty result already
				// returned 400.
				cancelWorkOrders(wfSearchResults);							
			}
		
			Writer writer = new StringWriter();
			writeObject(template, writer, RepresentationDetail.LIST);
			return ok(writer.toString());
		} catch (FinderException e) {
			return RestExceptionUtil.createNotFoundResponse(e.getCause()
					.getMessage());
		} catch (Exception e) {
			logger.error(ERROR_OCCURRED, e);
			// Prefers the cause's message so the client sees the underlying error rather than a
			// wrapper's.
			return RestExceptionUtil
					.createInternalServerErrorResponse(e.getCause() != null? 
							e.getCause().getMessage() : e.getMessage());
		}
	}

	/**
	 * Cancellation is only scheduled on the distributed scheduler, not awaited. Each result's
	 * process is loaded to get its root token. Two sub-processes of one parent each schedule a
	 * cancel of that same parent token.
	 */
	private void cancelWorkOrders(List<WFSearchResult> wfSearchResults) {
		IDistributedSchedulerService<CustomToken> scheduler = 
				getCustomTokenIDistributedSchedulerService();
		IWorkOrderLoader workorderLoader = 
				ServiceLookup.findWorkOrderLoader();
		for (WFSearchResult wfSearchResult : wfSearchResults) {
			WorkflowProcess processToCancel =
					workorderLoader.get(wfSearchResult
									.getProcessId());
			CustomToken customToken = 
					processToCancel.getRootToken();
			// sub-processes are cancelled through their parent's root token
			if (customToken.isSubProcess()) {
				WorkflowProcess parentProcess = 
						workorderLoader.get(wfSearchResult
										.getParentProcessId());
				customToken = parentProcess.getRootToken();
			}
			scheduler.schedule(new CancelToken(customToken));
		}
	}

	private IDistributedSchedulerService<CustomToken> getCustomTokenIDistributedSchedulerService() {

		// Raw lookup by service name, cast to the CustomToken-typed scheduler without a check.
		return (IDistributedSchedulerService) ServiceRegistry.getDefault().lookup(
				"distributed-scheduler");

	}

	@Override
	protected IJSONSerializer getSerializer(Object object, JsonGenerator generator) {
		// Casts to WorkflowTemplate, so writeObject and writeCollection here must only receive
		// templates.
		return new TemplateSerializer((WorkflowTemplate) object, generator, uri);
	}

	private List<WorkflowTemplate> getTemplates(String filter, String category) {
		// A filter takes precedence over the category, and selector keys are only read from
		// configuration when the category path is chosen.
		Predicate<WorkflowTemplate> predicate = filter != null ? filterPredicate(filter) :  categoryPredicate(category, getSelectorKeys());
		// Only the latest version of each template is considered.
		Collection<WorkflowTemplate> templates = getService().getLatestTemplates();
		// Collections2.filter gives a lazy view; sortedCopy materialises it into a new sorted
		// list.
		return defaultOrdering().sortedCopy(Collections2.filter(templates, predicate));
	}

	private Collection<String> getSelectorKeys() {
		IProcessManagerService processManagerService = ServiceRegistry.getDefault().lookup(IProcessManagerService.class);
		// The property is a comma-separated list, split without trimming, so "a, b" yields "a" and
		// " b".
		String selectorsStr = processManagerService.getProperties().getProperty("com.sysavio.workflow.process.runtime.selectorKeys");
		
		if(selectorsStr != null && !selectorsStr.isEmpty()) {
			return Arrays.asList(selectorsStr.split(","));
		}
		
		// With no keys configured, the "ingest" category matches no template, because disjointness
		// with an empty set is always true.
		return Collections.emptySet();
	}

	private Ordering<WorkflowTemplate> defaultOrdering() {
		return Ordering.from(new Comparator<WorkflowTemplate>() {
			@Override
			public int compare(final WorkflowTemplate t1, final WorkflowTemplate t2) {
				// Sorts descending by id using comparisons rather than subtraction, so there is no
				// overflow; ids 3, 7, 5 come out as 7, 5, 3.
				return t2.getId() < t1.getId() ? -1 : (t2.getId() > t1.getId() ? 1 : 0);
			}
		});
	}

	private Predicate<WorkflowTemplate> filterPredicate(final String value) {
		return new Predicate<WorkflowTemplate>() {
			@Override
			public boolean apply(final WorkflowTemplate t) {
				// A template matches when any of its start task variables has that name, ignoring
				// case.
				return Iterables.tryFind(t.getStartTaskVariables(),
						variableNamePredicate(value)).isPresent();
			}
		};
	}

	private Predicate<TaskVariable> variableNamePredicate(final String value) {
		return new Predicate<TaskVariable>() {
			@Override
			public boolean apply(final TaskVariable tv) {
				return value.equalsIgnoreCase(tv.getVariableName());
			}
		};
	}

	private Predicate<WorkflowTemplate> categoryPredicate(final String category, final Collection<String> keys) {
		return new Predicate<WorkflowTemplate>() {

			@Override
			public boolean apply(WorkflowTemplate t) {
				// "all" must match exactly, while "ingest" below ignores case.
				if ("all".equals(category)) {
					return true;
				}
				
				if("ingest".equalsIgnoreCase(category)) {
					Collection<Selector> selectorKeys = t.getSelectorKeys();
					
					Set<String> selectors = FluentIterable.from(selectorKeys).transform(new Function<Selector, String>() {
						@Override
						public String apply(Selector key) {
							return key.getSelectionKey();
						}
					}).toSet();
					 
					// True when at least one configured selector key equals one of the template's
					// selection keys.
					return !Collections.disjoint(keys, selectors);
				}

				// Other categories are searched as quoted text inside "Category" annotations, so
				// "news" matches an annotation containing "news" in quotes but not one containing
				// only "newsroom"; a null category searches for "null" in quotes.
				Collection<String> annotations = t.getAnnotations("Category");
				for (String cat : annotations) {
					if (cat.contains("\"" + category + "\"")) {
						return true;
					}
				}

				return false;
			}

		};
	}

	private WorkflowTemplate getTemplate(long id) {
		return getService().getTemplateById(id);
	}

	protected ITemplateService getService() {
		// The lookup result is cached in the field; an injected service skips the lookup entirely.
		if (this.templateService == null) {
			this.templateService = ServiceRegistry.getDefault().lookup(
					ITemplateService.class);
		}

		return templateService;
	}
	
	@Override
	public Response associateKey(HttpServletRequest servletRequest,
			Request request, int apiVersion, String name, String key) {
		// validateRequest already receives the update permission; checkPermission then checks it a
		// second time.
		Response response = validateRequest(servletRequest, apiVersion,UPDATE_PERMISSION);
		if (response != null) {
			logger.error(INVALID_API_VERSION_HEADER + apiVersion);
			return response;
		}
		response = checkPermission(servletRequest, UPDATE_PERMISSION);
		if (response != null) {
			logger.error("User is not authorized, access denied");
			return response;
		}
		// Name and key must both be non-empty, otherwise the response is 400 with a message naming
		// the missing one.
		if(name!=null && !name.isEmpty()){
			if(key!=null && !key.isEmpty()){
				try {
					// Existence is checked first so an unknown name gives 404 rather than whatever
					// addSelectorKey would do.
					WorkflowTemplate template = getService().getTemplateByName(name);
					if(template ==null){
						return RestExceptionUtil.createNotFoundResponse("Template with name " + name + " does not exist");
					}
					getService().addSelectorKey(key,name);					
					// The response body is a JSON string built by hand around the template's full
					// name.
					return ok("{ \"message\": \"Given selector key was successfully added to the template " + template.getFullName() + 
							"\" }");
				} catch (Exception e) {
					logger.error(ERROR_OCCURRED, e);
					return RestExceptionUtil
							.createInternalServerErrorResponse(e.getMessage());
				}
			}else{
				return RestExceptionUtil.createBadRequestResponse("Please provide valid selector key");
			}
		}else{
			return RestExceptionUtil.createBadRequestResponse("Please provide valid template name");
		}		
	}

	@Override
	public Response disassociateKey(HttpServletRequest servletRequest,
			Request request, int apiVersion, String key) {
		Response response = validateRequest(servletRequest, apiVersion,UPDATE_PERMISSION);
		if (response != null) {
			logger.error(INVALID_API_VERSION_HEADER + apiVersion);
			return response;
		}
		response = checkPermission(servletRequest, UPDATE_PERMISSION);
		if (response != null) {
			logger.error("User is not authorized, access denied");
			return response;
		}
		if(key!=null && !key.isEmpty()){
			try {
				// The key is resolved to its owning template, and that template's name is then
				// passed to removeSelectorKey.
				WorkflowTemplate existingTemplate = 
						getService().getTemplateBySelectorKey(key);				
				if (existingTemplate == null) {
					return RestExceptionUtil.createNotFoundResponse(
							"Failed to find template for selector key " + key);
				}
				getService().removeSelectorKey(key, existingTemplate.getName());
				return ok("{ \"message\": \"Given selector key was successfully removed from the template "
						+ existingTemplate.getFullName() + " \"}");
			} catch (Exception e) {
				logger.error(ERROR_OCCURRED, e);
				return RestExceptionUtil
						.createInternalServerErrorResponse(e.getMessage());
			}
		}else{
			return RestExceptionUtil.createBadRequestResponse("Please provide valid selector key");
		}				
	}
	
	/**
	 * This method creates new instance of TemplateDeserializer with given
	 * HttpServletRequest and returns the same.
	 * 
	 * @param servletRequest (HttpServlet) servlet request.
	 * @return (TemplateDeserializer) deserializer for the servlet
	 * request.
	 */	
	protected TemplateDeserializer getDeserializer(HttpServletRequest servletRequest) {
		// Being protected, this factory and the helpers below can be overridden by subclasses to
		// supply other instances.
		return new TemplateDeserializer(servletRequest);
	}

	/**This method returns the WorkflowTemplate instance with given name
	 * 
	 * @param workflowTemplate (String) name of the WorkflowTemplate.
	 * @return WorkflowTemplate instance with given name.
	 */
	protected WorkflowTemplate getTemplateByName(String workflowTemplate) { 
    	// Same lookup as the private getTemplate(String), but open to overriding.
    	return  getService().getTemplateByName(workflowTemplate);		
	}
	
	/**
	 * This method rolls back the template to the provided version
	 * 
	 * @param workflowTemplate (String) name of the WorkflowTemplate
	 * @param version (int) version of the WorkflowTemplate to roll back.
	 * @return WorkflowTemplate instance
	 * @throws DriverException if the rollback fails.
	 */
	protected WorkflowTemplate rollbackTemplate(String workflowTemplate, int version) throws DriverException {
		// Delegates to the template service, which returns the resulting template that
		// rollbackTemplate then serialises.
		return getService().rollback(workflowTemplate, version); 
	}
	
	/**
	 * This method returns the active ProcessSearchService instance.
	 * 
	 * @return (IProcessSearchService) instance.
	 */
	protected IProcessSearchService getSearchService() {
		// Looked up on every call, unlike the cached template service.
		return ServiceRegistry.getDefault().lookup(IProcessSearchService.class);			
	}
	
	/**
	 * This method creates a SearchCriteria object populated with the given
	 * templateId and status parameters and returns it.
	 * 
	 * @param templateId (Long) templateId of the WorkOrders that should 
	 * be searched.
	 * @return SearchCriteria match search criteria with given templateId 
	 * and status values.
	 */
	protected SearchCriteria getSearchCriteria(Long templateId){
		SearchCriteria searchCriteria = new SearchCriteria();
		// Adds two parameters: one template id and a list of open statuses.
		template(searchCriteria, templateId);
		// These five statuses are what rollbackTemplate treats as open work orders.
		status(searchCriteria, ProcessStatus.ACTIVE, ProcessStatus.BRANCHED,
				ProcessStatus.ERROR, ProcessStatus.PAUSED, ProcessStatus.QUEUED);
		return searchCriteria;
	}
	
	/**
	 * This method adds template parameter to the given SearchCriteria object.
	 * 
	 * @param searchCriteria (SearchCriteria) object that should be 
     * populated with template parameter and value.
	 * @param templateId (Long) templateId of the WorkOrders that should 
	 * be fetched.
	 * @return SearchCriteria with the template parameters populated.
	 */
	protected SearchCriteria template(SearchCriteria searchCriteria, Long templateId) {
		ListParameter templateParam = 
				new ListParameter("templateId", SearchType.NUMERIC);
		// Only one value is ever added, so the search targets a single template id.
		templateParam.addValue(templateId);
		searchCriteria.addParameter(templateParam);
		return searchCriteria;
	}

	/**
	 * This method adds status parameter to the given SearchCriteria object.
	 * 
	 * @param searchCriteria (SearchCriteria) object that should be 
     * populated with status parameter and value.
	 * @param status ProcessStatus[] status of the WorkOrders that should 
	 * be fetched.
	 * @return SearchCriteria with the status parameters populated.
	 */
	protected SearchCriteria status(SearchCriteria searchCriteria, ProcessStatus... status) {
		ListParameter statusParam = new ListParameter("status",
				SearchType.PROCESSSTATUS);
		// Statuses are stored by their toString form; an empty varargs call adds a status
		// parameter with no values.
		for (ProcessStatus processStatus : status) {
			statusParam.addValue(processStatus.toString());
		}
		searchCriteria.addParameter(statusParam);
		return searchCriteria;
	}
	
	private WorkflowTemplate getTemplate(String templateName) {
		// Used by get for non-numeric ids; same lookup as getTemplateByName.
		return getService().getTemplateByName(templateName);
	}

	public ITemplateService getTemplateService() {
		// Returns the field directly, so it is null until getService or the setter has filled it.
		return templateService;
	}

	public void setTemplateService(ITemplateService templateService) {
		// Replaces the cached service, and getService then uses it without any registry lookup.
		this.templateService = templateService;
	}

	

}
