/*
 * Exposes work-order operations over REST: statistics, creation, paged search, single lookups,
 * existence and handling-status checks, state-changing actions and archiving by criteria. Each
 * handler first checks the API version header, and most also call validateRequest with a
 * permission name. It then calls a service looked up from ServiceRegistry and turns the result
 * into JSON through writeObject or writeCollection, which call back into getSerializer. Every
 * state-changing action goes through doProcessAction, which loads the process, applies a
 * title-based user check, and then builds and runs a UI command. Archiving searches with parsed
 * criteria and publishes parent work orders to a message producer in two batches.
 */
package com.sysavio.workflow.rest.services.internal;

import com.sysavio.workflow.web.neptune.NeptuneClient;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.comm.routing.impl.UIRequestRouter;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.util.Configuration;
import com.sysavio.workflow.driver.internal.IWorkOrderLoader;
import com.sysavio.workflow.driver.internal.ProcessPersistenceService;
import com.sysavio.workflow.driver.monitor.IProcessMonitor;
import com.sysavio.workflow.driver.search.SearchParameterBase;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.message.ArchiveMessage;
import com.sysavio.workflow.message.producer.IArchiveMessageProducer;
import com.sysavio.workflow.message.producer.MessagePublishException;
import com.sysavio.workflow.rest.services.IProcessesResource;
import com.sysavio.workflow.rest.services.RestServiceBase;
import com.sysavio.workflow.rest.util.IJSONSerializer;
import com.sysavio.workflow.rest.util.ListParameters;
import com.sysavio.workflow.rest.util.PagingInfo;
import com.sysavio.workflow.rest.util.ProcessSerializer;
import com.sysavio.workflow.rest.util.RESTException;
import com.sysavio.workflow.rest.util.RepresentationDetail;
import com.sysavio.workflow.rest.util.RestExceptionUtil;
import com.sysavio.workflow.rest.util.SearchCriteriaParser;
import com.sysavio.workflow.rest.util.StatisticsSerializer;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.web.util.ServiceLookup;
import com.sysavio.workflow.web.util.UICommandUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMessages;
import org.jbpm.context.exe.ContextInstance;

/**
 * Operations related to work orders, including:
 * Cancel, Pause, Resume, Restart, Retry and Delete
 */
public class ProcessesResource extends RestServiceBase implements IProcessesResource {
	/**
	 * Injected by JAX-RS for each request and passed to the serializers and to writeCollection, so
	 * their output is built against the current request URI.
	 */
	@Context UriInfo uri;
    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(ProcessesResource.class));

	/**
	 * Permission names handed to validateRequest: the read-only lookups use the view permission,
	 * while doProcessAction and archiveByCriteria use the modify permission.
	 */
	private static final String VIEW_PERMISSION = "WorkOrderManagement_View";
	private static final String MODIFY_PERMISSION = "WorkOrderManagement_Modify";
    /**
     * Keys into the map returned by the title-users call in getAssociatedUsers: resourceList holds
     * a map whose user entry is a list of user maps.
     */
    private static final String RESOURCE_LIST = "resourceList";
    /**
     * Name of the process variable that getTitleId reads from the root token's context to find the
     * work order's title.
     */
    private static final String TITLE_ID = "titleId";
    private static final String USER = "user";
	/**
	 * Statuses treated as in progress when archiving; a work order in any of these is published to
	 * the retry path instead of the ready batch.
	 */
	private static final Set<ProcessStatus> IN_PROCESS_STATUS = Sets.newHashSet(ProcessStatus.CREATED, ProcessStatus.RUNNING,
			ProcessStatus.PAUSED, ProcessStatus.QUEUED, ProcessStatus.BUSY, ProcessStatus.BRANCHED);

	/**
	 * Only the header and the optional start date are checked here, with no permission check, and
	 * providerId is passed on unchecked. The statistics come from getStats and are written in FULL
	 * detail; getSerializer routes them to StatisticsSerializer because the object is not a
	 * WFSearchResult.
	 */
	@Override
	public Response statistics(HttpServletRequest servletRequest, Request request, int apiVersion, String startDate, String providerId) {
		//Validate the PROTOCOL_VERSION header.
		Response response = validateRequestHeader(apiVersion);
		if (response != null) {
			logger.error("Invalid API Version header: " + apiVersion);
			return response;
		}

		// A null start date skips this check; a start date that is present must parse as
		// yyyy-MM-dd, or a 400 is returned before any search runs.
		if (startDate != null && !validateDateParam(startDate)) {
            String msg = "Invalid start date. Correct format is: yyyy-MM-dd";
            return RestExceptionUtil.createBadRequestResponse(msg);
		}
		
		try {
			IProcessMonitor stats = getStats(startDate, providerId);
			Writer writer = new StringWriter();
			writeObject(stats, writer, RepresentationDetail.FULL);
			return ok(writer.toString());
		}
		catch (Exception e) {
			logger.error("Error occurred while processing the request.", e);
            return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
		}
	}

    /**
     * Reads the whole body as UTF-8 and maps it onto ProcessParameter. It then hands the template
     * name, priority and parameters to a new UIRequestRouter and returns the create id it gives
     * back inside a one-field JSON object.
     */
    @Override
    public Response createProcess(HttpServletRequest servletRequest, Request request, int apiVersion) {
        Response response = validateRequestHeader(apiVersion);
        if (response != null) {
            logger.error("Invalid API Version header: " + apiVersion);
            return response;
        }

        try {
            final String requestBody = IOUtils.toString(servletRequest.getInputStream(),StandardCharsets.UTF_8);
            final ObjectMapper objectMapper = new ObjectMapper();
            final ProcessParameter parameter = objectMapper.readValue(requestBody, ProcessParameter.class);
            logger.info("received request to create the process, the parameter is "+ parameter);

            // An absent or empty priority defaults to P20. Any other value must be a
            // ProcessPriority constant name; otherwise valueOf throws IllegalArgumentException,
            // which the catch below turns into a 400.
            String priority = StringUtils.defaultIfEmpty(parameter.getPriority(),"P20");
            String createId = new UIRequestRouter().send(parameter.getTemplateName(), ProcessPriority.valueOf(priority),parameter.getParameters());
            return ok("{\"createId\":\""+createId+"\"}");
        }
        catch (JsonProcessingException e) {
            return RestExceptionUtil.createBadRequestResponse("fail to process request json,please check your request body");
        }
        catch (IllegalArgumentException e){
            return RestExceptionUtil.createBadRequestResponse("the priority should be between P1 and P20");
        }
        catch (Exception e) {
            logger.error("Error occurred while processing the request.", e);
            return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
        }
    }

    /**
     * Checks run in a fixed order, and each returns its own error response: header, detail,
     * paging, start date, end date, status, result window, then count cap. Only after all of them
     * pass is the criteria built and the search run.
     */
    @Override
	public Response getAll(HttpServletRequest servletRequest, Request request, int apiVersion,
						   int start, int count, String sortBy, String orderBy, String detail,
						   String titleId, String templateName, String status,
						   String startDate, String endDate, String providerId,
						   boolean includeDeleted, boolean searchByEndDate) {
		//Validate the PROTOCOL_VERSION header.
		Response response = validateRequestHeader(apiVersion);
		if (response != null) {
			logger.error("Invalid API Version header: " + apiVersion);
			return response;
		}

		response = validateDetailParameter(detail);
		if(response != null){
			logger.error("Invalid detail parameter: " + detail);
			return response;
		}

		response = validatePagingParameter(start, count);
		if(response != null) {
			logger.error("Invalid paging parameters");
			return response;
		}

		if (startDate != null && !validateDateParam(startDate)) {
			String msg = "Invalid start date. Correct format is: yyyy-MM-dd";
			return RestExceptionUtil.createBadRequestResponse(msg);
		}

		if (endDate != null && !validateDateParam(endDate)) {
			String msg = "Invalid end date. Correct format is: yyyy-MM-dd";
			return RestExceptionUtil.createBadRequestResponse(msg);
		}

		if(status != null && !validateStatusParam(status)){
			return RestExceptionUtil.createBadRequestResponse("Invalid status");
		}
		
		// start and count together must fit inside the search service's result window. For
		// example, with a window of 10000, start=9990 and count=20 give 10010 and are rejected,
		// while start=9980 and count=20 give exactly 10000 and pass.
		int maxResultWindow = getProcessSearchService().getMaxResultWindow();
		if (start + count > maxResultWindow) {
            return RestExceptionUtil.createBadRequestResponse(
            		String.format("The queried records exceeds the maximum limit %d.", maxResultWindow));
		}
		
		// count alone is also capped at 10000, so this limit applies even when the service reports
		// a larger window.
		if (count > 10000) {
            return RestExceptionUtil.createBadRequestResponse(
            		"The queried records exceeds the maximum limit 10000");
		}
		
		try {
			// templateName may list several names separated by commas; getTemplateIdsList turns
			// them into ids, with 0 for a name that has no template. searchByEndDate is handed to
			// the builder's constructor.
			SearchCriteria criteria = new SearchCriteriaBuilder(searchByEndDate).templates(getTemplateIdsList(templateName))
					.status(status).startDate(startDate).endDate(endDate).titleId(titleId).providerId(providerId)
					.sortOrder(sortBy, orderBy)
					.count(count).start(start).includeDeleted(includeDeleted).build();
			List<WFSearchResult> results = getProcessSearchService().expressSearch(criteria);
			// Each result carries the total match count, so the first result supplies it; an empty
			// page reports 0 total records.
			long totalRecords = 0;
			if (!results.isEmpty()) {
				totalRecords = results.get(0).getSearchResultCount();
			}
			// PagingInfo gets the requested start and count, not the size of the returned list,
			// together with the total match count.
			PagingInfo info = new PagingInfo(start, count, totalRecords);
			ListParameters parameters = new ListParameters(info, RepresentationDetail.getEnum(detail), true);
			Writer writer = new StringWriter();
			writeCollection(results, "processes", writer, parameters, uri);
			return ok(writer.toString());
		}
		catch (Exception e) {
			logger.error("Error occurred while processing the request.", e);
            return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
		}
	}

	/**
	 * processId is either a numeric internal id or a create id. The first match is written in
	 * SUMMARY detail, and no match gives a 404.
	 */
	@Override
	public Response getDetails(HttpServletRequest servletRequest, Request request, int apiVersion, String processId) {
		final Response response = validateRequest(servletRequest, apiVersion, VIEW_PERMISSION);
		if (null != response) {
			return response;
		}

		try {
			SearchCriteria criteria = null;
			
			// For example, "42" is searched as id 42, while "abc-42" contains non-digits and is
			// searched as a create id.
			if (StringUtils.isNumeric(processId)) {
				criteria = new SearchCriteriaBuilder()
						.id(Long.parseLong(processId))
						.build();
			} else {
				criteria = new SearchCriteriaBuilder()
						.createId(processId)
						.build();
			}
			
			List<WFSearchResult> results = getProcessSearchService().expressSearch(criteria);
			if (results.isEmpty()) {
				logger.error("Could not find a process with ID/CreateID: " + processId);
	            return RestExceptionUtil.createNotFoundResponse("Could not find a process with ID/CreateID: " + processId);
			}
			WFSearchResult result = results.get(0);
			Writer writer = new StringWriter();
			writeObject(result, writer, RepresentationDetail.SUMMARY);
			return ok(writer.toString());
		}
		catch (Exception e) {
			logger.error("Error occurred while processing the request.", e);
            return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
		}
	}

	/**
	 * Called back by writeObject, writeCollection and serializeWOStatusSearchResult. A
	 * WFSearchResult gets a ProcessSerializer; any other object is cast to IProcessMonitor, so
	 * callers must pass one of those two types or a ClassCastException follows.
	 */
	@Override
	protected IJSONSerializer getSerializer(Object object, JsonGenerator generator) {
		if (object instanceof WFSearchResult) {
			return new ProcessSerializer((WFSearchResult)object, generator, uri);
		}
		return new StatisticsSerializer((IProcessMonitor)object, generator, uri);
	}

	/**
	 * Builds criteria from only the start date and provider id, either of which may be null.
	 * StatisticsBuilder then runs its searches through the process search service.
	 */
	private IProcessMonitor getStats(String startDate, String providerId) {
		SearchCriteria criteria = new SearchCriteriaBuilder()
			.startDate(startDate)
			.providerId(providerId)
			.build();

		return new StatisticsBuilder(getProcessSearchService())
				.getStatistics(criteria);
	}

	/**
	 * Looked up from the default registry on every call rather than held in a field; it is
	 * protected, so a subclass may override it.
	 */
	protected IProcessSearchService getProcessSearchService() {
		return ServiceRegistry.getDefault().lookup(IProcessSearchService.class);
	}
	private ITemplateService getTemplateService(){
		return ServiceRegistry.getDefault().lookup(ITemplateService.class);
	}

	/**
	 * Returns 0 when no template has the given name, so an unknown name still yields an id entry
	 * instead of an error.
	 */
	private long getTemplateId(String templateName){
		WorkflowTemplate template = getTemplateService().getTemplateByName(templateName);
		if (template != null){
			return template.getId();
		}
		return 0L;
	}

    /**
     * Parses with a new SimpleDateFormat on each call, so no formatter instance is shared between
     * requests. Only a ParseException marks the value invalid, and that exception is logged.
     */
    private boolean validateDateParam(String date) {
		try {
	        SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd" );
	        formatter.parse(date);
		} catch (ParseException e) {
			logger.error("Date ["+date+"] could not be parsed.", e);
			return false;
		}

		return true;
	}

	/**
	 * Accepts a comma-separated list in which each part is upper-cased with Locale.ROOT and must
	 * name a ProcessStatus constant. For example, "running,paused" passes, while "running,foo"
	 * fails on FOO. Parts are not trimmed, so "running, paused" fails on the leading space.
	 */
	private boolean validateStatusParam(String status){
		try{
			String [] processStatuses = status.split(",");
			for(String processStatus : processStatuses) {
				ProcessStatus.valueOf(processStatus.toUpperCase(Locale.ROOT));
			}
		}catch (IllegalArgumentException e) {
			logger.error("Invalid status: " + status, e);
			return false;
		}
		return true;
	}

    /**
     * Returns null for a null or empty string; otherwise it returns one id per comma-separated
     * name, in the same order and with names untrimmed. For example, "a,b" gives two entries, the
     * second being 0L if b names no template.
     */
    private Long[] getTemplateIdsList(String templateName){
        Long [] templates = null;
        if(templateName != null && templateName.length()>0){
            String [] templateNames = templateName.split(",");
            templates = new Long[templateNames.length];
            for(int i = 0; i < templateNames.length; i++) {
                templates[i] = getTemplateId(templateNames[i]);
            }
        }
        return templates;
    }

	/**
	 * The existence check runs before the try block, so only a failure while writing JSON becomes
	 * a 500 here. The body is a single boolean field named isWorkorderExists.
	 */
	@Override
	public Response isWorkorderExists(HttpServletRequest servletRequest, Request request, int apiVersion, Long processId) {
		final Response response = validateRequest(servletRequest, apiVersion, VIEW_PERMISSION);
		if (null != response) {
			return response;
		}
		boolean isWorkorderExists = getProcessPersistenceService().idExists(processId);
		try {
			StringWriter writer = writeBooleanFieldToJson(isWorkorderExists);
			return ok(writer.toString());
		}
		catch (Exception e) {
			logger.error("Error occurred while processing the request.", e);
			return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
		}
	}
	private ProcessPersistenceService getProcessPersistenceService(){
		return ServiceRegistry.getDefault().lookup(ProcessPersistenceService.class);
		
	}
	/**
	 * Writes a one-field JSON object into a new StringWriter. flush pushes buffered output into
	 * the writer, and the close in finally releases the generator even if writing fails.
	 */
	private StringWriter writeBooleanFieldToJson(boolean isWorkorderExists) throws IOException {
		StringWriter writer = new StringWriter();
		JsonGenerator generator = new JsonFactory().createGenerator(writer);
		try {
			generator.writeStartObject();
			generator.writeBooleanField("isWorkorderExists", isWorkorderExists);
			generator.writeEndObject();
			generator.flush();
		}
		finally {
			generator.close();
		}
		return writer;
	}

	/**
	 * Looks up a work order by create id and writes only its handled status. A missing work order
	 * does not give a 404: a placeholder result holding just the create id is serialized instead.
	 */
	@Override
	public Response getWOHandlingStatus(HttpServletRequest servletRequest, Request request, int apiVersion, String createId) {
		Response response = valiateRequestParameters(servletRequest, apiVersion, createId);
		if (null != response) {
			return response;
		}
		SearchCriteria criteria = new SearchCriteriaBuilder().createId(createId).build();
		WFSearchResult wfSearchResult =  getWFSearchResult(createId, getProcessSearchService().expressSearch(criteria));
		StringWriter writer = new StringWriter();
		try {
			serializeWOStatusSearchResult(wfSearchResult, writer);
		} catch (IOException e) {
			logger.error("Error occurred while processing the request.", e);
			return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());

		}				
		return ok(writer.toString());
	}
	
	/**
	 * Returns the validateRequest error if there is one. Otherwise a missing or empty createId
	 * yields a 400, and null means the request may go ahead.
	 */
	private Response valiateRequestParameters(HttpServletRequest servletRequest, int apiVersion, String createId) {
		Response response = validateRequest(servletRequest, apiVersion, VIEW_PERMISSION);
		if (null == response && Strings.isNullOrEmpty(createId)) {
			response = RestExceptionUtil.createBadRequestResponse("Please provide valid parameter/value for 'createId'");
		}			
		return response;		
	}
	
	/**
	 * Calls getSerializer directly with HANDLED_STATUS_ONLY detail, so a WFSearchResult passes
	 * through ProcessSerializer. The generator is closed in finally even if serializing fails.
	 */
	private void serializeWOStatusSearchResult(WFSearchResult result, StringWriter writer) throws IOException {
		JsonGenerator generator = new JsonFactory().createGenerator(writer);
		try {
			IJSONSerializer serializer = getSerializer(result,generator);	
			serializer.serialize(RepresentationDetail.HANDLED_STATUS_ONLY);
			generator.flush();
		}
		finally {
			generator.close();
		}
	}

	/**
	 * Returns the first search result, or an empty WFSearchResult carrying only the create id when
	 * nothing matched.
	 */
	private WFSearchResult getWFSearchResult(String createId, List<WFSearchResult> list) {
		return list.isEmpty()? this.buildEmptySearchResult(createId):list.get(0);
	}
	
	private  WFSearchResult buildEmptySearchResult(String createId) {
		WFSearchResult emptyResult = new WFSearchResult();
		emptyResult.setCreateId(createId);
		return emptyResult;
	}
	
	/**
	 * The pause, resume, restart, retry, cancel and delete handlers differ only in the action name
	 * passed to doProcessAction, which hands that name to UICommandUtil to build the command.
	 */
	@Override
	public Response pauseWorkorder(HttpServletRequest servletRequest, Request request, int apiVersion, String processId) {
		return doProcessAction(servletRequest, apiVersion, processId, "pause");
	}

	@Override
	public Response resumeWorkorder(HttpServletRequest servletRequest, Request request, int apiVersion, String processId) {
		return doProcessAction(servletRequest, apiVersion, processId, "resume");
	}

	@Override
	public Response restartWorkorder(HttpServletRequest servletRequest, Request request, int apiVersion, String processId) {
		return doProcessAction(servletRequest, apiVersion, processId, "restart");
	}

	/**
	 * Retry the requested workorder.
	 */
	@Override
	public Response retryWorkorder(HttpServletRequest servletRequest, Request request, int apiVersion, String processId) {
		return doProcessAction(servletRequest, apiVersion, processId, "retry");
	}

	/**
	 * cancel the request workorder
	 */
	@Override
	public Response cancelWorkorder(HttpServletRequest servletRequest, Request request, int apiVersion, String processId) {
		return doProcessAction(servletRequest, apiVersion, processId, "cancel");
	}

	/**
	 * The body is a JSON search condition, parsed into groups joined by OR. Matches are fetched
	 * from offset 0 up to the service's result window, only parents are kept, and their archive
	 * messages are published. The response is a 202 whose message says whether any work order was
	 * scheduled.
	 */
	@Override
	public Response archiveByCriteria(HttpServletRequest servletRequest, Request request, int apiVersion) {
		final Map<String, Object> headers = Maps.newHashMap();
		// A random trace id is created for each call and sent as a message header; it also ties
		// the start and end debug lines together.
		headers.put("traceId", UUID.randomUUID().toString());
		if (logger.isDebugEnabled()) {
			logger.debug("Archive-API-Start traceId: " + headers.get("traceId") + ", ts: " + System.currentTimeMillis());
		}
		Response result = validateRequest(servletRequest, apiVersion, MODIFY_PERMISSION);
		if (result != null) {
			logger.info("API request cannot be completed. " + "Response: status = " + result.getStatus()
					+ " message = " + result.getEntity());
			return result;
		}
		int candidateCount = 0;
		String parameterInBody = null;
		// get process search service and search the work orders as per given criteria
		IProcessSearchService searchService = ServiceLookup.findProcessSearchService();

		// try-with-resources closes the request stream after reading. An empty parsed condition
		// skips the search and leaves candidateCount at 0.
		try (InputStream is = servletRequest.getInputStream()) {
			parameterInBody = IOUtils.toString(is, StandardCharsets.UTF_8);
			final List<List<SearchParameterBase>> connectedWithOr = SearchCriteriaParser.parseSearchCondition(parameterInBody);
			if (!connectedWithOr.isEmpty()) {
				// get matching work orders and archive them only if it is parent only
				final List<WFSearchResult> wfSearchResults = searchService.expressSearch(0,
						searchService.getMaxResultWindow(), connectedWithOr);
				// find the ones that are parents and prepare archive messages
				final List<WFSearchResult> parentWfSearchResults = wfSearchResults.stream()
						.filter(wfSearchResult -> wfSearchResult.getParentProcessId() == 0)
						.collect(Collectors.toList());
				// send these parent work orders to archive via mq
				groupingAndSendToMq(parentWfSearchResults, headers);
				// Only parents are counted; child work orders matched by the criteria are neither
				// sent nor counted here.
				candidateCount = parentWfSearchResults.size();
			}
			String message = candidateCount > 0 ? "Work orders are scheduled to archive." : "No work order is scheduled to archive.";
			if (logger.isDebugEnabled()) {
				logger.debug(message + " The search criteria is: " + parameterInBody);
			}
			result = Response.status(Response.Status.ACCEPTED).entity(String.format("{ \"message\": \"%s\" }", message)).build();
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			result = RestExceptionUtil.createInternalServerErrorResponse("Error occurs while reading parameter, reason: " + e.getMessage());
		} catch (MessagePublishException e) {
			logger.error(e.getMessage(), e);
			result = RestExceptionUtil.createInternalServerErrorResponse("Sent message to MQ fail, reason: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			logger.error(e.getMessage(), e);
			result = RestExceptionUtil.createBadRequestResponse("Parameter json format is invalid, reason:" + e.getMessage());
		} catch (RuntimeException e) {
			logger.error(e.getMessage(), e);
			result = RestExceptionUtil.createInternalServerErrorResponse("An internal error occurs, " + e.getMessage());
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Archive-API-End traceId: " + headers.get("traceId") + ", ts: " + System.currentTimeMillis()
					+ ", wo_count: " + candidateCount + ", requestBody: " + parameterInBody);
		}
		return result;
	}

	/**
	 * Group the work orders into two groups and publish them
	 * 1. Work Orders that are not in progress,
	 * 2. Work Orders that are in progress (published to retry)
	 * @param wfSearchResults list of WFSearchResult
	 * @param headers headers added to the messages
	 * @throws MessagePublishException when sending fails
	 */
	private void groupingAndSendToMq(List<WFSearchResult> wfSearchResults, Map<String, Object> headers)
			throws MessagePublishException {
		// An empty list returns before the producer is looked up, so nothing is published.
		if (wfSearchResults.isEmpty()) {
			return;
		}
		IArchiveMessageProducer producer = ServiceRegistry.getDefault().lookup(IArchiveMessageProducer.class);
		List<ArchiveMessage> readyBatch = Lists.newArrayList();
		List<ArchiveMessage> notReadyBatch = Lists.newArrayList();
		// Each parent gets a message with retry count 0 and an in-progress flag taken from its
		// token's status.
		for (WFSearchResult wfSearchResult : wfSearchResults) {
			ArchiveMessage message = new ArchiveMessage();
			message.setProcessId(wfSearchResult.getProcessId());
			message.setRetryCount(0);
			boolean inProgress = IN_PROCESS_STATUS.contains(wfSearchResult.getToken().getStatus());
			message.setInProgress(inProgress);
			if (inProgress) {
				notReadyBatch.add(message);
			} else {
				readyBatch.add(message);
			}
		}
		// Both batches are published each time, the ready batch first, even when one of them is
		// empty; if that first publish throws, the retry batch is not sent. For example, one
		// parent in RUNNING and one in a status outside IN_PROCESS_STATUS give one message in each
		// batch.
		producer.batchPublish(readyBatch, headers);
		producer.batchPublishToRetry(notReadyBatch, headers);
	}

	/**
	 * Delete the request workorder.
	 */
	@Override
	public Response deleteWorkorder(HttpServletRequest servletRequest, Request request, int apiVersion, String processId) {
		return doProcessAction(servletRequest, apiVersion, processId, "delete");
	}

	/**
	 * Shared path for every state-changing action. In order, it returns the validateRequest error,
	 * a 404 when the process is missing, a 403 when the title check fails, a 500 when no command
	 * exists for the action, and a 409 when the command cannot run from the current status.
	 * Otherwise it executes the command and returns 202.
	 */
	protected Response doProcessAction(HttpServletRequest servletRequest, int apiVersion, String processId, final String action) {
		Response response = validateRequest(servletRequest, apiVersion, MODIFY_PERMISSION);
		if (response != null) {
			logger.info("API request cannot be completed for Process id: " + processId +". " + "Response: status = " + response.getStatus()
					+ " message = " + response.getEntity());
			return response;
		}

		try {
			WorkflowProcess process = find(processId);
			if (process == null) {
				return RestExceptionUtil.createNotFoundResponse("Process with given id " + processId + " not found");
			}
			CustomToken token = process.getRootToken();
			
			// The user name from nsp is checked against the users tied to the work order's title.
			// An exception from that lookup is caught below and becomes a 500.
			if (!validateDataSegmentation(token, nsp.getUserName())) {
				return RestExceptionUtil.createForbiddenResponse("User not authorized to perform action on given workorder");
			}
			
			ActionMessages messages = new ActionMessages();
			UICommandUtil uiCommandUtil = UICommandUtil.getInstance();
			com.sysavio.workflow.web.util.UICommandUtil.UICommand command = uiCommandUtil.create(nsp.getUserName(), processId, messages, action);
			
			if (command == null) { /* No command is available for this action. */
				String errMsg = "Try to execute null command with action: " + action;
				logger.error(errMsg);
				return RestExceptionUtil.createInternalServerErrorResponse(errMsg);
			}
			
			/* Check whether the command is allowed on the current process status. */
			if (!command.canExecute()) {
				String msg = StringUtils.capitalize(action) + " from status " + process.getStatus() + " is not allowed";
				// For delete, a refusal may also come from an active parent process, so the
				// conflict message mentions that case.
				if (action.equals("delete")) msg += ", or the work order has an active parent process";
				return RestExceptionUtil.createConflict(msg);
			}
			
			/* Execute the command. */
			command.execute();
			
			// Logged only after execute returns; an exception from execute skips the log line and
			// yields a 500.
			logAction(token, nsp.getUserName(), action);
			return Response.status(Response.Status.ACCEPTED).entity("{ \"message\": \"Work Order is scheduled to be " + action + ".\" }").build();
		}
		catch (Exception e) {
			logger.error("Action failed." + processId + " could not be " + action, e);
			return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
		}
	}
	
	/**
	 * Converts the id with -1L as the fallback, and any value below 0 is rejected. Every failure,
	 * including that rejection, passes through the catch and leaves as a RESTException: an
	 * exception whose class name contains ObjectNotFoundException gets a not-found message, and
	 * any other keeps its own message.
	 */
	protected WorkflowProcess find(String id) throws RESTException {
		try {
			Long idLong = Configuration.toLong(id, -1L);
			if (idLong < 0) 
				throw new RESTException("Process with given id " + id + " not found, numeric value is expected for id");	
			IWorkOrderLoader service = ServiceRegistry.getDefault().lookup(IWorkOrderLoader.class);
			return service.get(idLong);
	 	} 
		catch (Exception e) {
			if (e.getClass().getName().contains("ObjectNotFoundException")) 
				throw new RESTException("Process with given id " + id + " not found");	
			
			throw new RESTException(e.getMessage());
		}
	}

	protected void logAction(CustomToken token, String userName, String action) {
		String node = token.getCurrentNode().getName();
		String template = token.getTemplateName();
		logger.info("[User] " + userName + " " + action + " " + token + " (" + node + "), template "	+ template);
	}
	
	protected IProcessManagerService getProcessManagerService() {
		return ServiceRegistry.getDefault().lookup(IProcessManagerService.class);
	}

	/**
	 * Data Segmentation check
	 * 
	 * @param token
	 *            - the token of the process
	 * @param userName
	 *            - The name of the current user
	 */
	protected boolean validateDataSegmentation(CustomToken token, String userName)  {
        /*
         * A user cannot modify a work order if the title of the work order has associated users
		 * and the user is not one of them. Work orders without a title, or whose title has no
		 * associated users, may be modified.
		 * Titles --> Users logic is used to check access for users.
         */
		Long titleId = getTitleId(token);
		logger.debug("rest api workorder title id = " + titleId);

		// A title id below 0 means no usable title variable was found, so any user may act.
		if (titleId < 0) {
			return true;
		}

		List<String> users = getAssociatedUsers(titleId);

		logger.debug("rest api current user = " + userName + " list of users = " + Arrays.toString(users.toArray()));

		// Access is also open when the title has no associated users; otherwise the exact user
		// name must be in the list. For example, users [a, b] allow a but not c.
		if (users.isEmpty() || users.contains(userName)) {
			return true;
		}

		return false;
	}

	/**
	 * Reads the titleId variable for the given token and converts its string form. A missing
	 * variable is passed on as null, with -1L as the fallback for Configuration.toLong.
	 */
	private static Long getTitleId(CustomToken token)
	{
		ContextInstance contextInstance = token.getProcessInstance().getContextInstance();
		Object value = contextInstance.getVariable(TITLE_ID, token);
		String stringValue = (value != null) ? value.toString() : null;

		return Configuration.toLong(stringValue, -1L);
	}

    /**
     * Calls the TITLE_USERS route with the path titleId followed by "/users", then reads
     * resourceList.user, a list of maps that each hold a userName. Any failure, including a
     * missing key, is logged and rethrown as IllegalStateException, so a failed lookup ends the
     * action with a 500 instead of allowing it.
     */
    private static List<String> getAssociatedUsers(Long titleId) {
		List<String> users = new ArrayList<String>();
		try {
			NeptuneClient<Map> request = new NeptuneClient<>(NeptuneClient.Route.TITLE_USERS, new String[] { titleId + "/users" });

			Map response = request.invoke(Map.class, null);
			Map resourceMap = (Map) response.get(RESOURCE_LIST);
			users.addAll(getItems((List<Map<String, Object>>)resourceMap.get(USER)));
		}
		catch (Exception e) {
			logger.warn("Failed to get users for the given titleId: " + titleId, e);
			throw new IllegalStateException("Failed to get users for the given titleId: " + titleId, e);
		}
		
		return users;
	}
	
	/**
	 * Lists.transform gives a lazy view over the response list; getAssociatedUsers copies that
	 * view into its own list with addAll.
	 */
	private static List<String> getItems(List<Map<String, Object>> response) {
	    return Lists.transform(response, getUsers());
    }

	/**
	 * Maps each user entry to its userName value, cast to String.
	 */
	private static Function<Map<String, Object>, String> getUsers() {
		return map -> (String)map.get("userName");
	}
}
