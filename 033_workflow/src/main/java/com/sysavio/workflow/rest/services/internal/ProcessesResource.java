/*
 * Serves process statistics and a paged process search over the process search service. Both
 * handlers check the API version header first and reject malformed dates with a bad request.
 * statistics passes the start date and provider to StatisticsBuilder. getAll also checks detail,
 * paging and status, resolves template names to ids, runs expressSearch and writes the page under
 * "processes". getSerializer picks ProcessSerializer for search results and StatisticsSerializer
 * otherwise, and any exception after validation becomes an internal server error carrying its
 * message.
 */
package com.sysavio.workflow.rest.services.internal;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.monitor.IProcessMonitor;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.rest.services.IProcessesResource;
import com.sysavio.workflow.rest.services.RestServiceBase;
import com.sysavio.workflow.rest.util.IJSONSerializer;
import com.sysavio.workflow.rest.util.ListParameters;
import com.sysavio.workflow.rest.util.PagingInfo;
import com.sysavio.workflow.rest.util.ProcessSerializer;
import com.sysavio.workflow.rest.util.RepresentationDetail;
import com.sysavio.workflow.rest.util.RestExceptionUtil;
import com.sysavio.workflow.rest.util.StatisticsSerializer;
import com.sysavio.workflow.util.SearchCriteria;

import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonGenerator;

public class ProcessesResource extends RestServiceBase implements IProcessesResource {

	/**
	 * Injected by JAX-RS; passed to writeCollection and to the serializers.
	 */
	@Context UriInfo uri;
	private static final Logger logger = Logger.getLogger(ProcessesResource.class);
	/**
	 * Used only to validate; the date strings themselves reach the criteria builder unchanged.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd";
		
	@Override
	public Response statistics(HttpServletRequest servletRequest, Request request, int apiVersion,
			String startDate, String providerId) {
		
		Response response = validateRequestHeader(apiVersion);
        if (response != null) {
        	logger.error("Invalid API Version header: " + apiVersion);
            return response;
        }
        
        // startDate is optional; a malformed one is rejected before any service is looked up.
        if (startDate != null && !validateDateParam(startDate)) {
            return RestExceptionUtil.createBadRequestResponse("Invalid start date. Correct format is: " + DATE_FORMAT);
        }
        
        try {
        	IProcessMonitor stats = getStats(startDate, providerId);
        	Writer writer = new StringWriter();
        	writeObject(stats, writer, RepresentationDetail.FULL);
        	return ok(writer.toString());
        } catch (Exception e) {
        	logger.error("Error occurred while processing the request.", e);
            return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
        }
	}

	@Override
	public Response getAll(HttpServletRequest servletRequest, Request request, int apiVersion,
			int start, int count, String sortBy, String 
			orderBy, String detail, String titleId, String templateName, String status, 
			String startDate, String endDate, String providerId) {
		
		// Checks run in this order and the first failure is returned: version, detail, paging,
		// start date, end date, status.
		Response response = validateRequestHeader(apiVersion);
        if (response != null) {
        	logger.error("Invalid API Version header: " + apiVersion);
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
        
        if (startDate != null && !validateDateParam(startDate)) {
            return RestExceptionUtil.createBadRequestResponse("Invalid start date. Correct format is: " + DATE_FORMAT);
        }
 
        if (endDate != null && !validateDateParam(endDate)) {
        	return RestExceptionUtil.createBadRequestResponse("Invalid end date. Correct format is: " + DATE_FORMAT);
        }  
        
        if (status != null && !validateStatusParam(status)) {
        	return RestExceptionUtil.createBadRequestResponse("Invalid status");
        }
        
		try {	
			// Template names are resolved to ids before the search; the other filters are passed
			// through as given.
			SearchCriteria criteria = new SearchCriteriaBuilder().templates(this.getTemplateIdsList(templateName))
					.status(status).startDate(startDate).endDate(endDate).titleId(titleId).providerId(providerId)
					.sortOrder(sortBy, orderBy).count(count).start(start).build();
			
			List<WFSearchResult> processSearchResults = getProcessSearchService().expressSearch(criteria);
			// The total comes from the first result's count only; with no results it stays 0, so
			// the paging info reports zero records.
			long totalRecords = 0;
			if (!processSearchResults.isEmpty()) {
				totalRecords = processSearchResults.get(0).getSearchResultCount();
			}
			PagingInfo pagingInfo = new PagingInfo(start, count, totalRecords);
			ListParameters listParam = new ListParameters(pagingInfo, RepresentationDetail.getEnum(detail), true);
			Writer writer = new StringWriter();
			writeCollection(processSearchResults, "processes", writer, listParam, uri);	
			return ok(writer.toString());
		} catch (Exception e) {
			logger.error("Error occurred while processing the request.", e);
			return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
		}
	}
	
	@Override
	protected IJSONSerializer getSerializer(Object object, JsonGenerator jGen) {
		// Anything that is not a WFSearchResult is cast to IProcessMonitor.
		if (object instanceof WFSearchResult) {
			return new ProcessSerializer((WFSearchResult) object, jGen, this.uri);
		}
		else {
			return new StatisticsSerializer((IProcessMonitor) object, jGen, this.uri);
		}
	}
	
	/**
	 * Statistics are filtered by start date and provider only, with no end date, status or
	 * template filter.
	 */
	private IProcessMonitor getStats(String startDate, String providerId) {
		
		SearchCriteria criteria = new SearchCriteriaBuilder().startDate(startDate)
				.providerId(providerId).build();
		
		return new StatisticsBuilder(getProcessSearchService()).getStatistics(criteria);
	}
	
	private IProcessSearchService getProcessSearchService() {
		return (IProcessSearchService) ServiceRegistry.getDefault().lookup(IProcessSearchService.class);
	}
	
	private ITemplateLoaderService getTemplateLoaderService() {
		return (ITemplateLoaderService) ServiceRegistry.getDefault().lookup(ITemplateLoaderService.class);
	}
	
	private long getTemplateId(String templateName) {
		WorkflowTemplate template = this.getTemplateLoaderService().getTemplateByName(templateName);
		if (template != null) {
			return template.getId();
		}
		// An unknown template name maps to 0 instead of failing the request.
		return 0L;
	}
	
	/**
	 * A new SimpleDateFormat is made per call because instances are not thread-safe. It is lenient
	 * by default, and parse(String) accepts a valid prefix, so out-of-range fields roll over and
	 * trailing text is ignored rather than rejected.
	 */
	private boolean validateDateParam(String date) {
		
		try {
			new SimpleDateFormat(DATE_FORMAT).parse(date);
		} catch (ParseException e) {
			logger.error("Date [" + date + "] could not be parsed.", e);
			return false;
		}
		return true;
	}
	
	private boolean validateStatusParam(String status) {
		try {
			// split drops trailing empty strings, so "RUNNING," passes, but "" yields one empty
			// name, which valueOf rejects.
			String[] statuses = status.split(",");
			for (String s : statuses) {
				// Comma-separated and case-insensitive, but untrimmed: "RUNNING, PAUSED" fails on
				// " PAUSED".
				ProcessStatus.valueOf(s.toUpperCase(Locale.ROOT));
			}
		} catch (IllegalArgumentException e) {
			logger.error("Invalid status: " + status, e);
			return false;
		}
		return true;
	}
	
	private Long[] getTemplateIdsList(String templateNames) {
		Long[] templateIds = null;
		// A null or empty value leaves the array null. Names are not trimmed, and "a,,b" looks up
		// an empty name in the middle, which maps to 0 when no template has that name.
		if (templateNames != null && templateNames.length() > 0) {
			String[] templates = templateNames.split(",");
			templateIds = new Long[templates.length];
			for (int i = 0; i < templates.length; i++) {
				templateIds[i] = this.getTemplateId(templates[i]);
			}
		}
		return templateIds;
	}
}
