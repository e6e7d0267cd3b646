/*
 * Serves workflow templates over REST. It can fetch one by numeric id or by name, list the latest
 * templates filtered by a start task variable or a category, roll a template back to an earlier
 * version, and add or remove selector keys. Each handler runs its checks in order (API version,
 * then permission for changes, then parameters) and returns the first error response it gets.
 * After that it calls the template service, writes the result through writeObject or
 * writeCollection, and turns exceptions into a 500. The template service is looked up lazily in
 * getService unless setTemplateService injected one first.
 */
package com.sysavio.workflow.rest.services.internal;

import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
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

public class TemplatesResource extends RestServiceBase implements ITemplatesResource {

	private static final String INVALID_API_VERSION_HEADER = "Invalid API Version header: ";

	private static final String ERROR_OCCURRED = "Error occurred while processing the request.";

	@Context
	UriInfo uri;

	/**
	 * Template Service
	 */
	private ITemplateService templateService;

	/**
	 * The only filter getAll accepts, compared ignoring case; the request's filter string is then
	 * matched against start task variable names.
	 */
	private static final String FILTER_VALUE = "titleId";

	/**
	 * Permission name required by rollbackTemplate, associateKey and disassociateKey.
	 */
	private static final String UPDATE_PERMISSION = "WorkOrderManagement_Modify";

	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(TemplatesResource.class));

	@SuppressWarnings("unchecked")
	@Override
	public Response get(HttpServletRequest servletRequest,
			Request request,
			int apiVersion,
			String id) {

		//Validate request header
		Response response = validateRequestHeader(apiVersion);
		if (response != null) {
			logger.error(INVALID_API_VERSION_HEADER + apiVersion);
			return response;
		}

		try {
			WorkflowTemplate template;
			// An id made only of digits is looked up as a template id and anything else as a
			// template name; digits beyond the range of long fail in Long.parseLong and end as a
			// 500 through the catch below.
			if (StringUtils.isNumeric(id)) {
				template = getTemplate(Long.parseLong(id));
			} else {
				//Assuming id as name
				template = getTemplate(id);
			}
			if (template == null) {
				return RestExceptionUtil.createNotFoundResponse("Not found");
			}
			Writer writer = new StringWriter();
			// A single template is written with summary detail, while getAll uses list detail.
			writeObject(template, writer, RepresentationDetail.SUMMARY);

			return ok(writer.toString());

		} catch (Exception e) {
			logger.error(ERROR_OCCURRED, e);
			return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
		}

	}//get 

	@SuppressWarnings("unchecked")
	@Override
	public Response getAll(HttpServletRequest servletRequest,
			Request request,
			int apiVersion,
			int start,
			int count,
			String detail,
			String category,
			String filter) {

		Response response = validateRequestHeader(apiVersion);
		if (response != null) {
			logger.error(INVALID_API_VERSION_HEADER + apiVersion);
			return response;
		}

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

		//validate possible filter 
		if (filter != null && !FILTER_VALUE.equalsIgnoreCase(filter)) {
			// Any filter other than titleId, ignoring case, is rejected with 400; a null filter
			// means category filtering in getTemplates.
			logger.error("Invalid filter: " + filter);
			return RestExceptionUtil.createBadRequestResponse("Invalid filter: " + filter);
		}

		// Paging and detail go to writeCollection together with the whole filtered, sorted list.
		ListParameters parameters = new ListParameters(start, count, RepresentationDetail.LIST);

		try {
			List<WorkflowTemplate> templates = getTemplates(filter, category);
			Writer writer = new StringWriter();
			writeCollection(templates, "templates", writer, parameters, uri);
			return ok(writer.toString());
		} catch (Exception e) {
			logger.error(ERROR_OCCURRED, e);
			return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
		}
	}//getAll

	@Override
	public Response rollbackTemplate(HttpServletRequest servletRequest, Request request, int apiVersion) {
		// Validate the Request header
		if (apiVersion != 1) {
			// This handler accepts only API version 1 and checks it directly rather than through
			// validateRequestHeader.
			return RestExceptionUtil.createBadRequestResponse("Invalid API Version header = " + apiVersion);
		}

		/** Check Permissions **/
		Response response = checkPermission(servletRequest, UPDATE_PERMISSION);
		if (response != null) {
			logger.error("User is not authorized, access denied");
			return response;
		}

		try {
			// Deserialize JSON
			TemplateDeserializer deserializer = getDeserializer(servletRequest);
			// The request body supplies the template name and the version to roll back to.
			JSONTemplate jsonTemplate = deserializer.deserialize(JSONTemplate.class);
			String name = jsonTemplate.getName();
			int toVersion = jsonTemplate.getVersion();

			if (name == null || name.isEmpty()) {
				return RestExceptionUtil.createBadRequestResponse("Template name is required");
			}
			WorkflowTemplate template = getTemplateByName(name);

			// A missing template gives 404, and a target version equal to the current template's
			// version gives 400.
			if (template == null) {
				return RestExceptionUtil.createNotFoundResponse("Template: " + name + " is not found");
			} else if (template.getVersion() == toVersion) {
				return RestExceptionUtil.createBadRequestResponse("Template: " + name + " with the given version "
						+ toVersion + "is already active");
			}

			// Counts work orders of this template whose status is active, branched, error, paused
			// or queued; any such order blocks the rollback with 400.
			int count = getSearchService().expressCount(getSearchCriteria(template.getId()));
			if (count > 0) {
				return RestExceptionUtil.createBadRequestResponse("Active WorkOrders exist for template: " + name
						+ "WorkOrders should be deleted before rolling back current version");
			}
			template = rollbackTemplate(name, toVersion);

			Writer writer = new StringWriter();
			writeObject(template, writer, RepresentationDetail.LIST);

			return ok(writer.toString());

		} catch (FinderException fe) {
			// A FinderException from the rollback is reported as 404 with the message of its
			// cause.
			return RestExceptionUtil.createNotFoundResponse(fe.getCause().getMessage());
		} catch (Exception e) {
			logger.error(ERROR_OCCURRED, e);
			// Other failures give 500, preferring the cause's message when the exception wraps
			// one.
			return RestExceptionUtil.createInternalServerErrorResponse(
					e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
		}
	}

	/**
	 * Gets the serializer.
	 *
	 * @param object
	 *           the object
	 * @param generator
	 *           the generator
	 * @return the serializer
	 */
	@Override
	protected IJSONSerializer getSerializer(Object object, JsonGenerator generator) {
		return new TemplateSerializer((WorkflowTemplate) object, generator, uri);
	}

	/**
	 * Gets the templates.
	 *
	 * @param filter
	 *           the start task variable name to filter by, or null
	 * @param category
	 *           the category, used when no filter is given
	 * @return the templates
	 */
	private List<WorkflowTemplate> getTemplates(String filter, String category) {

		// The ternary evaluates only the chosen branch, so the selector key property is read only
		// when no filter is given.
		Predicate<WorkflowTemplate> predicate =
				filter != null ? filterPredicate(filter) : categoryPredicate(category, getSelectorKeys());
		Collection<WorkflowTemplate> templates = getService().getLatestTemplates();
		// Collections2.filter is a lazy view over the latest templates; sortedCopy materializes it
		// into a new list in defaultOrdering.
		return defaultOrdering().sortedCopy(Collections2.filter(templates, predicate));

	}//getTemplates

	private Collection<String> getSelectorKeys() {
		IProcessManagerService processManagerService =
				ServiceRegistry.getDefault().lookup(IProcessManagerService.class);
		// The property holds selector keys separated by commas, and the parts are not trimmed, so
		// "a, b" yields "a" and " b" with its leading space.
		String string =
				processManagerService.getProperties().getProperty("com.sysavio.workflow.process.runtime.selectorKeys");
		if (string != null && !string.isEmpty()) {
			return Arrays.asList(string.split(","));
		}

		// A missing or empty property gives no keys, so the ingest category then matches no
		// template.
		return Collections.emptySet();
	}//getSelectorKeys

	private Ordering<WorkflowTemplate> defaultOrdering() {
		return Ordering.from(new Comparator<WorkflowTemplate>() {
			public int compare(WorkflowTemplate t1, WorkflowTemplate t2) {
				// Sorts by id descending using comparisons rather than subtraction, so large ids
				// cannot overflow the result; ids 3, 7 and 5 come out as 7, 5, 3.
				return t2.getId() < t1.getId() ? -1 : (t2.getId() > t1.getId() ? 1 : 0);
			}
		});
	}

	/**
	 * Matches a template when any of its start task variables has the given name, ignoring case.
	 */
	private Predicate<WorkflowTemplate> filterPredicate(final String value) {
		return new Predicate<WorkflowTemplate>() {
			public boolean apply(WorkflowTemplate template) {
				return Iterables.tryFind(template.getStartTaskVariables(), variableNamePredicate(value)).isPresent();
			}
		};
	}

	private Predicate<TaskVariable> variableNamePredicate(final String value) {
		return new Predicate<TaskVariable>() {
			public boolean apply(TaskVariable variable) {
				return value.equalsIgnoreCase(variable.getVariableName());
			}

		};
	}

	/**
	 * Three rules apply in order. The exact, case-sensitive value all matches every template.
	 * Ingest, in any case, matches templates sharing at least one selection key with the
	 * configured keys. Any other category matches when some Category annotation contains it
	 * wrapped in double quotes, so news matches an annotation containing "news" but not one
	 * containing only newsroom.
	 */
	private Predicate<WorkflowTemplate> categoryPredicate(final String category, final Collection<String> keys) {
		return new Predicate<WorkflowTemplate>() {
			public boolean apply(WorkflowTemplate template) {
				if ("all".equals(category)) {
					return true;
				} else if ("ingest".equalsIgnoreCase(category)) {

					Set<String> set = FluentIterable.from(template.getSelectorKeys())
							.transform(new Function<Selector, String>() {
								@Override
								public String apply(Selector selector) {
									return selector.getSelectionKey();
								}
							})
							.toSet();

					// Collections.disjoint is true when there is no common element, so the
					// negation requires at least one shared key: configured keys {a, b} and
					// template keys {b} match.
					return !Collections.disjoint(keys, set);

				}

				for (String annotation : template.getAnnotations("Category")) {
					if (annotation.contains("\"" + category + "\"")) {
						return true;
					}
				}
				return false;
			}

		};
	}//categoryPredicate

	private WorkflowTemplate getTemplate(long id) throws DriverException {
		return getService().getTemplateById(id);
	}

	/**
	 * Gets the service.
	 *
	 * @return the service
	 */
	protected ITemplateService getService() {
		// Looked up once from the service registry and kept for later calls; a service set through
		// setTemplateService is used as is.
		if (templateService == null) {
			templateService = ServiceRegistry.getDefault().lookup(ITemplateService.class);
		}
		return templateService;
	}

	@Override
	public Response associateKey(HttpServletRequest servletRequest,
			Request request,
			int apiVersion,
			String name,
			String keyName) {

		/** Request Header Validation and Version**/
		Response response = validateRequest(servletRequest, apiVersion, UPDATE_PERMISSION);
		if (response != null) {
			logger.error(INVALID_API_VERSION_HEADER + apiVersion);
			return response;
		}

		/** Check Permissions **/
		response = checkPermission(servletRequest, UPDATE_PERMISSION);
		if (response != null) {
			logger.error("User is not authorized, access denied");
			return response;
		}

		/** Validate name param was provided **/
		if (name == null || name.isEmpty()) {
			return RestExceptionUtil.createBadRequestResponse("Please provide valid template name");
		}

		/** Validate keyName param was provided **/
		if (keyName == null || keyName.isEmpty()) {
			return RestExceptionUtil.createBadRequestResponse("Please provide valid selector key");
		}

		/** Add key to template **/
		try {
			// The template must exist by name before the key is added; addSelectorKey receives the
			// key and the template name, and any exception it throws becomes a 500.
			WorkflowTemplate template = getService().getTemplateByName(name);
			//template must already exist to associate to
			if (template == null) {
				return RestExceptionUtil.createNotFoundResponse("Template with name " + name + " does not exist");
			}

			//Add key
			getService().addSelectorKey(keyName, name);

			// The success body is a small JSON object built by string concatenation around the
			// template's full name.
			return ok("{ \"message\": \"Given selector key was successfully added to the template "
					+ template.getFullName() + "\" }");
		} catch (Exception e) {
			logger.error(ERROR_OCCURRED, e);
			return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
		}

	}

	@Override
	public Response disassociateKey(HttpServletRequest servletRequest,
			Request request,
			int apiVersion,
			String keyName) {
		/** Request Header Validation and Version**/
		Response response = validateRequest(servletRequest, apiVersion, UPDATE_PERMISSION);
		if (response != null) {
			logger.error(INVALID_API_VERSION_HEADER + apiVersion);
			return response;
		}

		/** Check Permissions **/
		response = checkPermission(servletRequest, UPDATE_PERMISSION);
		if (response != null) {
			logger.error("User is not authorized, access denied");
			return response;
		}

		/** Validate keyName param was provided **/
		if (keyName == null || keyName.isEmpty()) {
			return RestExceptionUtil.createBadRequestResponse("Please provide valid selector key");
		}

		/** Removes key from template **/
		try {

			//Get existing template for key

			WorkflowTemplate existingTemplate = getService().getTemplateBySelectorKey(keyName);

			// The template is found from the key itself and its name is then passed to
			// removeSelectorKey; an unknown key gives 404.
			if (existingTemplate == null) {
				// template for selector key didn't exist
				return RestExceptionUtil.createNotFoundResponse("Failed to find template for selector key " + keyName);
			}

			getService().removeSelectorKey(keyName, existingTemplate.getName());

			return ok("{ \"message\": \"Given selector key was successfully removed from the template "
					+ existingTemplate.getFullName() + " \"}");

		} catch (Exception e) {
			logger.error(ERROR_OCCURRED, e);
			return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
		}
	}

	/**
	 * Protected so a subclass can supply another deserializer for the request body.
	 */
	protected TemplateDeserializer getDeserializer(HttpServletRequest servletRequest) {
		return new TemplateDeserializer(servletRequest);
	}

	protected WorkflowTemplate getTemplateByName(String name) {
		return getService().getTemplateByName(name);
	}

	protected WorkflowTemplate rollbackTemplate(String name, int version) throws DriverException,
			FinderException {
		return getService().rollback(name, version);
	}

	protected IProcessSearchService getSearchService() {
		return ServiceRegistry.getDefault().lookup(IProcessSearchService.class);
	}

	/**
	 * Gets the search criteria.
	 * 
	 * @return the search criteria
	 */
	protected SearchCriteria getSearchCriteria(Long templateId) {
		// Builds criteria for work orders of one template in any of five statuses: a numeric
		// templateId parameter plus a status parameter, as used by rollbackTemplate's blocking
		// count.
		SearchCriteria criteria = new SearchCriteria();

		template(criteria, templateId);
		status(criteria, ProcessStatus.ACTIVE, ProcessStatus.BRANCHED, ProcessStatus.ERROR,
				ProcessStatus.PAUSED, ProcessStatus.QUEUED);

		return criteria;
	}

	/**
	 * Template.
	 *
	 * @param criteria the criteria
	 * @param templateId the template id
	 */
	protected SearchCriteria template(SearchCriteria criteria, Long templateId) {
		// Adds a one-value list parameter and returns the same criteria object it was given.
		ListParameter parameter = new ListParameter("templateId", SearchType.NUMERIC);
		parameter.addValue(templateId);
		criteria.addParameter(parameter);
		return criteria;
	}

	/**
	 * Status.
	 *
	 * @param criteria the criteria
	 * @param status the status
	 */
	protected SearchCriteria status(SearchCriteria criteria, ProcessStatus... status) {
		// Each status is added as its string form, one value per status, in the order given.
		ListParameter parameter = new ListParameter("status", SearchType.PROCESSSTATUS);
		for (ProcessStatus s : status) {
			parameter.addValue(s.toString());
		}
		criteria.addParameter(parameter);
		return criteria;
	}

	private WorkflowTemplate getTemplate(String templateName) {
		return getService().getTemplateByName(templateName);
	}

	/**
	 * Returns the field as it stands, which is null until getService has looked the service up or
	 * the setter has run.
	 */
	public ITemplateService getTemplateService() {
		return templateService;
	}

	public void setTemplateService(ITemplateService templateService) {
		this.templateService = templateService;
	}

}
