/*
 * Serves workflow templates over REST: one template by id, or a filtered, sorted page of the
 * latest templates, each returned as a JSON string body. Both handlers first check the API version
 * header and turn any exception into a 500 response that carries its message. For a listing,
 * either the titleId filter or the category selects templates. The matches are sorted by id,
 * highest first, and passed to writeCollection with the paging parameters and the injected
 * UriInfo, which getSerializer also hands to each TemplateSerializer. Templates come from the
 * ITemplateLoaderService in the default ServiceRegistry, which is looked up again on every call.
 */
package com.sysavio.workflow.rest.services.internal;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.sysavio.workflow.core.Selector;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.DriverException;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.rest.services.ITemplatesResource;
import com.sysavio.workflow.rest.services.RestServiceBase;
import com.sysavio.workflow.rest.util.IJSONSerializer;
import com.sysavio.workflow.rest.util.ListParameters;
import com.sysavio.workflow.rest.util.RepresentationDetail;
import com.sysavio.workflow.rest.util.RestExceptionUtil;
import com.sysavio.workflow.rest.util.TemplateSerializer;

import java.io.Serializable;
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

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonGenerator;

public class TemplatesResource extends RestServiceBase implements ITemplatesResource{
	
	/**
	 * JAX-RS injects this for each request; it is passed to writeCollection and to every
	 * TemplateSerializer, which use it to build links.
	 */
	@Context 
	UriInfo uri;
	
	/**
	 * The only filter value getAll accepts, compared ignoring case. The raw request value is also
	 * the start-variable name that filterPredicate matches ignoring case, so filter=TITLEID still
	 * selects templates with a variable named titleId.
	 */
	private static final String FILTER_VALUE = "titleId";

	private static final Logger logger = Logger.getLogger(TemplatesResource.class);
	
	@Override
	public Response get(HttpServletRequest servletRequest, Request request, int apiVersion, Long id) {
		// A non-null response means the version header was rejected, and it is returned unchanged.
		Response response = validateRequestHeader(apiVersion);
		if(response !=null) {
			logger.error("Invalid API Version header: "+apiVersion);
			return response;
		}

		try {
			WorkflowTemplate template = getTemplate(id);
			// An unknown id gives 404, while a DriverException from the lookup falls through to
			// the 500 branch below.
			if (template == null) {
				return  RestExceptionUtil.createNotFoundResponse("Not found");
			} 
			Writer writer = new StringWriter();
			// A single template is written at SUMMARY detail, whereas lists are written at LIST
			// detail.
			writeObject(template, writer, RepresentationDetail.SUMMARY);
			return ok(writer.toString());
		} catch(Exception e) {
			logger.error("Error occurred while processing the request.",e);
			return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
		}
	} 
	
	@Override
	public Response getAll(HttpServletRequest servletRequest, Request request, int apiVersion, int start, int count, String detail, String category, String filter) {

		Response response = validateRequestHeader(apiVersion);
		
		if(response !=null) {
			logger.error("Invalid API Version header: "+apiVersion);
			return response;
		}

		// The checks run in the order version, detail, paging, filter, and only the first failure
		// is returned. For example, a request with a bad version and a bad filter reports only the
		// version.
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
		
		// A null filter means no filter, and selection falls back to the category. Any value other
		// than titleId, in any letter case, gives 400.
		if (filter != null && !FILTER_VALUE.equalsIgnoreCase(filter)) {
			logger.error("Invalid filter: " + filter);
			return RestExceptionUtil.createBadRequestResponse("Invalid filter: " + filter);
		}
		
		//FIXME detail parameter is ignored for now
		ListParameters parameters = new ListParameters(start, count, RepresentationDetail.LIST);
		try {
			// Any exception here, including one from the service lookup, becomes a 500 with the
			// exception message.
			List<WorkflowTemplate> templates = getTemplates(filter, category);
			Writer writer = new StringWriter();
			writeCollection(templates, "templates", writer, parameters, uri);
			return ok(writer.toString());			
		} catch(Exception e) {
			logger.error("Error occurred while processing the request.",e);
			return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
		}
	}

	@Override
	protected IJSONSerializer getSerializer(Object object,
			JsonGenerator generator) {
		// The base class calls this back for each object it writes. The cast holds because both
		// handlers here pass only WorkflowTemplate instances.
		return new TemplateSerializer((WorkflowTemplate)object, generator, uri);
	}
	
	private List<WorkflowTemplate> getTemplates(String filter, String category) {
		// A filter takes precedence, so when both filter and category are given the category is
		// ignored. Selector keys are read only on the category path.
		Predicate<WorkflowTemplate> predicate = filter != null ? filterPredicate(filter) : categoryPredicate(category, getSelectorKeys());
		Collection<WorkflowTemplate> templates = getService().getLatestTemplates();
		// Collections2.filter returns a live filtered view; sortedCopy turns it into a new list,
		// so later paging works on a stable list.
		return defaultOrdering().sortedCopy(Collections2.filter(templates, predicate));
	}
	
	@SuppressWarnings("unchecked")
	private Collection<String> getSelectorKeys() {
		IProcessManagerService service = (IProcessManagerService) ServiceRegistry.getDefault().lookup(IProcessManagerService.class);
		String keys = service.getProperties().getProperty("com.sysavio.workflow.process.runtime.selectorKeys");
		return (keys != null && !keys.isEmpty()) ? Arrays.asList(keys.split(",")) : Collections.EMPTY_SET;
	}
	
	private Ordering<WorkflowTemplate> defaultOrdering() {
		return Ordering.from(
				new Comparator<WorkflowTemplate>() {
					@Override
					public int compare(WorkflowTemplate t1, WorkflowTemplate t2) {
						return t2.getId() < t1.getId() ? -1 : (t2.getId() > t1.getId() ? 1 : 0);
					}
				}
			);
	}
	
	/**
	 * Matches templates whose start task variables include one whose name equals the given value,
	 * ignoring case.
	 */
	private Predicate<WorkflowTemplate> filterPredicate(final String value) {
		return new Predicate<WorkflowTemplate>() {
			@Override
			public boolean apply(WorkflowTemplate template) {
				Optional<TaskVariable> variable = Iterables.tryFind(template.getStartTaskVariables(), variableNamePredicate(value));
				return variable.isPresent();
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
				// "all" is matched case-sensitively, while "ingest" below ignores case.
				if ("all".equals(category)) {
					return true;
				}
				if ("ingest".equalsIgnoreCase(category)) {
					// Collects each selector's selection key into a set. The template matches when
					// it shares at least one key with the configured selector keys.
					Set<String> set = FluentIterable.from(template.getSelectorKeys()).transform(new Function<Selector, String>(){
						@Override
						public String apply(Selector selector) {
							return selector.getSelectionKey();
						}					
					}).toSet();
					return !Collections.disjoint(keys, set);
				}
				// Otherwise the category must appear in double quotes inside a Category
				// annotation, as a case-sensitive substring test. For example, category
				// Distribution matches @Category("Distribution").
				for (String annotation: template.getAnnotations("Category")) {
					if (annotation.contains("\"" + category + "\"")) {
						return true;
					}
				}
				return false;
			}		
		};
	}
	
	private WorkflowTemplate getTemplate(Serializable id) throws DriverException {
		return getService().getTemplate(id);
	}
	
	/**
	 * The service is looked up anew on each call rather than cached.
	 */
	private ITemplateLoaderService getService() {
		return (ITemplateLoaderService) ServiceRegistry.getDefault().lookup(ITemplateLoaderService.class);
	}
}
