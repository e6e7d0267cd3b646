/*
 * Serves REST reads of single resources, by id or by name, and of resource lists optionally
 * filtered by a system id, rendering each as a JSON string. Each handler validates the API version
 * header first, and the list handler also validates detail and paging before querying. Data comes
 * from the ResourceManagement service, looked up in the default ServiceRegistry on every call. It
 * is written through writeObject or writeCollection, which use getSerializer to wrap each Resource
 * in a ResourceTransformer. ResourceManagementException is answered with 404, while other
 * exceptions are logged and answered with 500.
 */
package com.sysavio.workflow.rest.services.internal;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.ResourceManagementException;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.rest.services.IResourcesResource;
import com.sysavio.workflow.rest.services.RestServiceBase;
import com.sysavio.workflow.rest.util.IJSONSerializer;
import com.sysavio.workflow.rest.util.ListParameters;
import com.sysavio.workflow.rest.util.RepresentationDetail;
import com.sysavio.workflow.rest.util.ResourceTransformer;
import com.sysavio.workflow.rest.util.RestExceptionUtil;

import java.io.StringWriter;
import java.io.Writer;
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

public class ResourcesResource extends RestServiceBase implements
		IResourcesResource
{
	@Context
	UriInfo uriInfo;
	
	private static final Logger logger = Logger.getLogger(ResourcesResource.class);
	
	public ResourcesResource() {
		super();
	}
	
	@Override
	public Response getResource(HttpServletRequest request,
			Request restRequest, int version, Long id)
	{
		Response response = validateRequestHeader(version);
    	if (response != null) {
    		logger.error("Invalid API Version header: " + version);
    		return response;
    	}
		
		try {
			// The single Long argument selects the private helper, not the four-argument endpoint
			// of the same name.
			Resource resource = this.getResource(id);
			Writer writer = new StringWriter();
			writeObject(resource, writer, RepresentationDetail.FULL);
			return ok(writer.toString());
		}
    	catch (ResourceManagementException e) {
    		return RestExceptionUtil.createNotFoundResponse(e.getMessage());
    	}
		catch (Exception e) {
			logger.error("Error occurred while processing the request.", e);
			return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
		}
	}

	@Override
	public Response getResourceByName(HttpServletRequest request,
			Request restRequest, int version, String name)
	{
		Response response = validateRequestHeader(version);
    	if (response != null) {
    		logger.error("Invalid API Version header: " + version);
    		return response;
    	}
		
		try {
			Resource resource = this.getResourceByName(name);
			// A name lookup can also come back null instead of throwing; both cases give 404, this
			// one with the fixed message "Not found".
			if (resource == null)
				return RestExceptionUtil.createNotFoundResponse("Not found");
			Writer writer = new StringWriter();
			writeObject(resource, writer, RepresentationDetail.FULL);
			return ok(writer.toString());
		}
    	catch (ResourceManagementException e) {
    		return RestExceptionUtil.createNotFoundResponse(e.getMessage());
    	}
		catch (Exception e) {
			logger.error("Error occurred while processing the request.", e);
			return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
		}
	}

	@Override
	public Response listResources(HttpServletRequest request,
			Request restRequest, int version, int start, int count,
			String detail, String systemId)
	{
		Response response = validateRequestHeader(version);
    	if (response != null) {
    		logger.error("Invalid API Version header: " + version);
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
    	
		try {
			ListParameters parameters = new ListParameters(start, count, RepresentationDetail.getEnum(detail));
			// systemId is not validated: null means all resources, and any other value, empty
			// included, is passed to the service as the filter.
			List<Resource> resources = getResources(systemId);
			Writer writer = new StringWriter();
			writeCollection(resources, "resources", writer, parameters, uriInfo);
			return ok(writer.toString());
		}
		catch (Exception e) {
			logger.error("Error occurred while processing the request.", e);
			return RestExceptionUtil.createInternalServerErrorResponse(e
					.getMessage());
		}
	}

	@Override
	protected IJSONSerializer getSerializer(Object object,
			JsonGenerator generator)
	{
		// Every object written by this class is cast to Resource, so only Resource instances may
		// reach writeObject or writeCollection here.
		return new ResourceTransformer((Resource) object, generator, uriInfo);
	}

	private List<Resource> getResources(String systemId) {
		List<Resource> list = null;
		if (systemId != null)
			list = getService().getResourcesBySystemId(systemId);
		else
			list = getService().getAllResources();
		// Sorted in place before writing, so the collection is written newest first.
		Collections.sort(list, defaultComparator());
		return list;
	}

	private Comparator<Resource> defaultComparator() {
		return new Comparator<Resource>()
		{
			public int compare(Resource o1, Resource o2)
			{
				// The arguments are swapped, o2 against o1, to reverse natural date order: a
				// resource created later compares as smaller and comes first.
				return o2.getCreateDate().compareTo(o1.getCreateDate());
			}
		};
	}
	
	private Resource getResource(Long id) throws ResourceManagementException {
		return getService().getResource(id);
	}
	
	private ResourceManagement getService() {
		return ServiceRegistry.getDefault().lookup(ResourceManagement.class);
	}
	
	private Resource getResourceByName(String name) throws ResourceManagementException {
		return getService().getResourceByName(name);
	}

}
