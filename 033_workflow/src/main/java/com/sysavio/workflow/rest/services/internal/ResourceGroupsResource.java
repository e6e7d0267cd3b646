/*
 * Serves REST reads of resource groups and of the resources inside a group, rendering each result
 * as a JSON string. Every public handler that does work checks the API version header first, and
 * the list handlers then check the detail and paging parameters, returning the first failing
 * validation response unchanged. Data comes from the ResourceManagement service, which getService
 * looks up in the default ServiceRegistry on every call. It is written through writeObject or
 * writeCollection, which get a serializer per object from getSerializer. FinderException becomes a
 * 404 response, while any other exception is logged and becomes a 500 response.
 */
package com.sysavio.workflow.rest.services.internal;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.rest.services.IResourceGroupsResource;
import com.sysavio.workflow.rest.services.RestServiceBase;
import com.sysavio.workflow.rest.util.IJSONSerializer;
import com.sysavio.workflow.rest.util.ListParameters;
import com.sysavio.workflow.rest.util.RepresentationDetail;
import com.sysavio.workflow.rest.util.ResourceGroupTransformer;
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

public class ResourceGroupsResource extends RestServiceBase implements
		IResourceGroupsResource
{
	/**
	 * Injected by the JAX-RS runtime and handed both to writeCollection and to the transformers
	 * built in getSerializer.
	 */
	@Context
	UriInfo uriInfo;
	
	private static final Logger logger = Logger.getLogger(ResourceGroupsResource.class);
	
	public ResourceGroupsResource() {
		super();
	}
	
	@Override
	public Response getResourceGroup(HttpServletRequest request,
			Request restRequest, int version, Long id)
	{
		// A non-null response means the version was rejected; it is returned as is, so the caller
		// receives the validator's own error status.
		Response response = validateRequestHeader(version);
    	if (response != null) {
    		logger.error("Invalid API Version header: " + version);
    		return response;
    	}
		
		try {
			ResourceGroup group = getService().getResourceGroup(id);
			Writer writer = new StringWriter();
			// A single group is always written with FULL detail, since this endpoint takes no
			// detail parameter.
			writeObject(group, writer, RepresentationDetail.FULL);
			return ok(writer.toString());
		}
		catch (FinderException e) {
			return RestExceptionUtil.createNotFoundResponse(e.getMessage());
		}
		catch (Exception e) {
			logger.error("Error occurred while processing the request.", e);
			return RestExceptionUtil.createInternalServerErrorResponse(e
					.getMessage());
		}
	}

	@Override
	public Response getResourceGroupByName(HttpServletRequest request,
			Request restRequest, int version, String name)
	{
		return RestExceptionUtil.createBadRequestResponse("Not implemented");
	}

	@Override
	public Response listResourceGroups(HttpServletRequest request,
			Request restRequest, int version, int start, int count,
			String detail, String display)
	{
		Response response = validateRequestHeader(version);
    	if (response != null) {
    		logger.error("Invalid API Version header: " + version);
    		return response;
    	}

    	// Checks run in the order version, detail, paging, and the first failure ends the request,
    	// so a bad version hides a bad detail value.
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
			// Start, count and detail are only turned into ListParameters after all three
			// validations have passed.
			ListParameters parameters = new ListParameters(start, count, RepresentationDetail.getEnum(detail));
			// The full sorted list is fetched here; start and count are not applied to it in this
			// method but passed to writeCollection with the "resourceGroups" key.
			List<ResourceGroup> rgroups = getResourceGroups(display);
			Writer writer = new StringWriter();
			writeCollection(rgroups, "resourceGroups", writer, parameters, uriInfo);
			return ok(writer.toString());
		}
		catch (Exception e) {
			logger.error("Error occurred while processing the request.", e);
			return RestExceptionUtil.createInternalServerErrorResponse(e
					.getMessage());
		}
	}

	@Override
	public Response listResources(HttpServletRequest request,
			Request restRequest, int version, Long id, int start, int count,
			String detail)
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
			// Looking the group up first makes an unknown id raise FinderException and answer 404
			// before resources are queried; the returned group itself is not used.
			getService().getResourceGroup(id);	//verify that resource group exists
			List<Resource> resources = getResources(id);
			Writer writer = new StringWriter();
			writeCollection(resources, "resources", writer, parameters, uriInfo);
			return ok(writer.toString());
		}
		catch (FinderException e) {
			return RestExceptionUtil.createNotFoundResponse(e.getMessage());
		}
		catch (Exception e) {
			logger.error("Error occurred while processing the request.", e);
			return RestExceptionUtil.createInternalServerErrorResponse(e
					.getMessage());
		}
	}
	@Override
	public Response listResourcesByGroupName(HttpServletRequest request,
									  Request restRequest, int version,String groupName, int start, int count,
									  String detail)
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
			// No group existence check precedes this query and there is no FinderException branch,
			// so every exception raised here is logged and answered with 500.
			List<Resource> resources = getResourcesByGroupName(groupName);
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
		// Called for each object being written: groups get a ResourceGroupTransformer and every
		// other object is cast to Resource, so only ResourceGroup and Resource instances may be
		// written by this class.
		if (object instanceof ResourceGroup)
			return new ResourceGroupTransformer((ResourceGroup) object,
					generator, uriInfo);
		return new ResourceTransformer((Resource) object, generator, uriInfo);
	}

	private List<Resource> getResources(Long id) {
		return getService().getResourcesByGroup(id);
	}

	private List<ResourceGroup> getResourceGroups(String display) {
		List<ResourceGroup> list = null;
		// Only the exact string "ui" selects visible groups; null, empty or any other value
		// returns all groups, and calling equals on the literal keeps a null display from
		// throwing.
		if ("ui".equals(display)) {
			list = getService().getVisibleResourceGroups();
		}
		else {
			list = getService().getAllResourceGroups();
		}
		// Collections.sort reorders the service's list in place and is stable, so groups whose
		// names differ only in case keep the service's order.
		Collections.sort(list, defaultComparator());
		return list;
	}

	private Comparator<ResourceGroup> defaultComparator() {
		return new Comparator<ResourceGroup>()
		{
			public int compare(ResourceGroup o1, ResourceGroup o2)
			{
				// Compares lower-cased names, so "beta" sorts between "Alpha" and "Gamma" whatever
				// their capitalisation.
				return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
			}
		};
	}
	
	/**
	 * Nothing is cached, so listResources performs two registry lookups, one per getService call.
	 */
	private ResourceManagement getService() {
		return ServiceRegistry.getDefault().lookup(ResourceManagement.class);
	}

	private List<Resource> getResourcesByGroupName(String resourceGroupName) {
		return getService().getResourcesByGroupName(resourceGroupName);
	}

}
