/*
 * Serves workflow templates over REST, either a single template by id in summary form or a
 * category-filtered list in list form. Both handlers first validate the API version header and, on
 * failure, return the validation response unchanged. The list handler also validates the detail
 * and paging parameters before it touches the template loader service. getTemplates filters the
 * latest templates through categoryPredicate and sorts them by descending id. The inherited
 * writeObject and writeCollection render each template through the TemplateSerializer returned by
 * getSerializer.
 */
package com.sysavio.workflow.rest.services.internal;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.DriverException;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonGenerator;

public class TemplatesResource extends RestServiceBase implements ITemplatesResource  {
	@Context UriInfo uri;
	private static final Logger logger = Logger.getLogger(TemplatesResource.class);


	@Override
	public Response get(HttpServletRequest servletRequest, Request request,
			int apiVersion, Long id) {
		Response resp = validateRequestHeader(apiVersion);
		  if  (resp != null) { 
			 logger.error("Invalid API Version header: " + apiVersion); 
		    return resp; 
		  }

		try
		{
			WorkflowTemplate template = getTemplate(id);
			// A null from the loader becomes a 404; exceptions thrown by the loader go to the 500
			// branch below.
			if(template == null)	{
				return RestExceptionUtil.createNotFoundResponse("Not found");
			}
			Writer w = new StringWriter();
			writeObject(template, w, RepresentationDetail.SUMMARY);
		    return ok(w.toString());
		}
		catch (Exception e) {
			logger.error("Error occurred while processing the request.", e);
		      return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());		
		}
		
	}

	@Override
	public Response getAll(HttpServletRequest servletRequest, Request request,
			int apiVersion, int start, int count, String detail, String category) {

		Response resp = validateRequestHeader(apiVersion);
		  if  (resp != null) { 
			logger.error("Invalid API Version header: " + apiVersion); 
		    return resp; 
		  }	
		
		 // The checks run in the order version, detail, paging, and the first one that fails is
		 // logged and returned.
		 resp = validateDetailParameter(detail);
		 if (resp != null) {
			logger.error("Invalid detail parameter: "+detail);
		 	return resp;
		 }
		 
		resp = validatePagingParameter(start, count);
		 if (resp != null) {
			logger.error("Invalid paging parameters");
		 	return resp;
		 }
		// The detail parameter is only validated; the collection is written in LIST form whatever
		// value it held, with start and count taken from the request.
		ListParameters listParameters =
				new ListParameters(start, count, RepresentationDetail.LIST);
		
		try {
			List<WorkflowTemplate> templates = getTemplates(category);
			Writer writer = new StringWriter();
			writeCollection(templates, "templates", writer,listParameters, uri);
			return ok(writer.toString());
		}
		catch (Exception e) {
    		logger.error("Error occurred while processing the request.", e);
    		 return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());		
		}
		
	}

	@Override
	protected IJSONSerializer getSerializer(Object t, JsonGenerator generator) {
	    return new TemplateSerializer((WorkflowTemplate)t, generator,  uri);	    
	}
	
	/**
	 * Collections2.filter returns a live filtered view, so the result is copied into an ArrayList
	 * before sorting.
	 */
	private List<WorkflowTemplate> getTemplates(String category) {
		Collection<WorkflowTemplate> filtered = Collections2.filter(
								getService().getLatestTemplates(), categoryPredicate(category));
	    List<WorkflowTemplate> list = new ArrayList<WorkflowTemplate>(filtered);
	    Collections.sort(list, defaultComparator());
		return list;
	}
	
	private Comparator<WorkflowTemplate> defaultComparator() {
    	return new Comparator<WorkflowTemplate>() {
			public int compare(WorkflowTemplate t1, WorkflowTemplate t2) {
				// Compares the ids in reverse without subtracting them, so long values cannot
				// overflow; ids 3, 7 and 5 sort as 7, 5, 3.
				return t2.getId() < t1.getId() ? -1 : (t2.getId() > t1.getId() ? 1 : 0);
			}
		};
	}
	
	private Predicate<WorkflowTemplate> categoryPredicate(final String category) {
		return new Predicate<WorkflowTemplate>() {
			public boolean apply(WorkflowTemplate t) {
				// The literal all matches every template without reading any annotations.
				if ("all".equals(category))
					return true;
				for (String annotation : t.getAnnotations("Category")) {
					// Matches when any Category annotation contains the category wrapped in double
					// quotes; for category sales, an annotation holding "sales" in quotes matches
					// and one holding "wholesales" does not.
					if (annotation.contains("\"" + category + "\""))
						return true;
				}
				return false;
			}
		};
	}
	
	/**
	 * Passes the id straight to the loader; a DriverException reaches the caller's 500 handling.
	 */
	private WorkflowTemplate getTemplate(Serializable id) 
	        throws DriverException {
		return getService().getTemplate(id);
	}
	
	/**
	 * The service is looked up in the registry on every call.
	 */
	private ITemplateLoaderService getService() {
		return (ITemplateLoaderService)ServiceRegistry.getDefault().lookup(ITemplateLoaderService.class);
	}
}
