/*
 * Serves REST endpoints that read resource groups and the resources in a group, and that switch a
 * group's queue allocatability on or off. Each read handler first checks the API version header
 * through inherited validators, and list handlers also check the detail and paging parameters. The
 * handler then fetches data from ResourceManagement, which is looked up in the service registry on
 * every call. Results are rendered into a string by the inherited writeObject and writeCollection,
 * which call back getSerializer to choose a transformer for each object. A FinderException becomes
 * a 404 where it is caught explicitly, and other exceptions are logged and returned as a 500.
 */
package com.sysavio.workflow.rest.services.internal;

import com.fasterxml.jackson.core.JsonGenerator;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.IInternalResourceService;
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

/**
 * This class implements methods declared in IResourceGroupsResource interface.
 * 
 */
public class ResourceGroupsResource extends RestServiceBase implements IResourceGroupsResource
{
	/**
	 * Handed to writeCollection and to every transformer; it is set only when the JAX-RS container
	 * injects it.
	 */
	@Context
	UriInfo uriInfo;
	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(ResourceGroupsResource.class));
	/**
	 * Permission name that validateRequest checks before either allocatability update runs.
	 */
	private static final String UPDATE_PERMISSION = "ResourceManagement_Modify";

	@Override
	public Response getResourceGroup(HttpServletRequest servletRequest, Request request, int apiVersion, Long resourceGroupId)
	{
		// The validators return null when the input is acceptable; a non-null response is the
		// error and is returned unchanged.
		Response response = validateRequestHeader(apiVersion);
		if (null != response) {
			logger.error("Invalid API Version header: " + apiVersion);
			return response;
		}
		
		try {
			ResourceGroup group = getService().getResourceGroup(resourceGroupId);
			Writer writer = new StringWriter();
			writeObject(group, writer, RepresentationDetail.FULL);
			return ok(writer.toString());
		} catch (FinderException e) {
			return RestExceptionUtil.createNotFoundResponse(e.getMessage());
		}  catch(Exception e) {
			logger.error("Error occurred while processing the request.", e);
			return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
		}
	}

	@Override
	public Response getResourceGroupByName(HttpServletRequest servletRequest, Request request, int apiVersion,
			String resourceGroupName) {
		// Lookup by name always answers 400, whatever the arguments.
		return RestExceptionUtil.createBadRequestResponse("Not implemented");
	}

	@Override
	public Response listResourceGroups(HttpServletRequest servletRequest, Request request,int apiVersion, int start, int count, String detail, String display)
	{
		Response response = validateRequestHeader(apiVersion);
		if (null != response) {
			logger.error("Invalid API Version header: " + apiVersion);
			return response;
		}
		response = validateDetailParameter(detail);
		if (null != response) {
			logger.error("Invalid detail parameter: " + detail);
			return response;
		}
		// Paging is validated after detail, so a request with both a bad detail and bad paging
		// reports the detail error.
		response = validatePagingParameter(start, count);
		if (null != response) {
			logger.error("Invalid paging parameters");
			return response;
		}

		try {
			// The complete group list is fetched and sorted here, and start, count and detail
			// travel to writeCollection inside ListParameters.
			ListParameters parameters = new ListParameters(start, count, RepresentationDetail.getEnum(detail));

			List<ResourceGroup> groups = getResourceGroups(display);
			Writer writer = new StringWriter();
			writeCollection(groups, "resourceGroups", writer, parameters, uriInfo);
			return ok(writer.toString());
			
		} catch(Exception e) {
			logger.error("Error occurred while processing the request.", e);
			return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
		}
	}

	@Override
	public Response listResources(HttpServletRequest servletRequest, Request request, int apiVersion,
			Long resourceGroupId, int start, int count, String detail) {
		Response response = validateRequestHeader(apiVersion);
		if (null != response) {
			logger.error("Invalid API Version header: " + apiVersion);
			return response;
		}
		response = validateDetailParameter(detail);
		if (null != response) {
			logger.error("Invalid detail parameter: " + detail);
			return response;
		}
		response = validatePagingParameter(start, count);
		if (null != response) {
			logger.error("Invalid paging parameters");
			return response;
		}
		try {
			ListParameters parameters = new ListParameters(start, count, RepresentationDetail.getEnum(detail));
			
			// fails with FinderException if the group does not exist
			getService().getResourceGroup(resourceGroupId);
			// The preceding group lookup makes an unknown id produce a 404 instead of an empty
			// list.
			final List<Resource> resources = getResources(resourceGroupId);
			final Writer writer = new StringWriter();
			writeCollection(resources, "resources", writer, parameters, uriInfo);
			return ok(writer.toString());
		}  catch (FinderException e) {
			return RestExceptionUtil.createNotFoundResponse(e.getMessage());
		} catch (Exception e) {
			logger.error("Error occurred while processing the request.", e);
			return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
		}
	}

	@Override
	public Response listResourcesByGroupName(HttpServletRequest servletRequest, Request request, int apiVersion,
			String resourceGroupName, int start, int count, String detail) {
		Response response = validateRequestHeader(apiVersion);
		if (null != response) {
			logger.error("Invalid API Version header: " + apiVersion);
			return response;
		}
		response = validateDetailParameter(detail);
		if (null != response) {
			logger.error("Invalid detail parameter: " + detail);
			return response;
		}
		response = validatePagingParameter(start, count);
		if (null != response) {
			logger.error("Invalid paging parameters");
			return response;
		}
		try {
			ListParameters parameters = new ListParameters(start, count, RepresentationDetail.getEnum(detail));
						
			// Unlike listResources, no group lookup comes first and only the generic catch
			// applies, so any failure, a FinderException included, becomes a 500.
			final List<Resource> resources = getResourcesByGroupName(resourceGroupName);
			final Writer writer = new StringWriter();
			writeCollection(resources, "resources", writer, parameters, uriInfo);
			return ok(writer.toString());
		}catch (Exception e) {
			logger.error("Error occurred while processing the request.", e);
			return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
		}
	}

	/**
	 * @see IResourceGroupsResource#enableResourceGroupAllocatableFlag
	 */
	@Override
	public Response enableResourceGroupAllocatableFlag(HttpServletRequest servletRequest, Request request, int apiVersion, 
			Long resourceGroupId) {
		// Thin wrapper; all validation and the update happen in updateResourceGroupAllocatableFlag
		// with allocatable set to true.
		return updateResourceGroupAllocatableFlag(servletRequest, apiVersion, resourceGroupId, true);
		
	}

	/**
	 * @see IResourceGroupsResource#disableResourceGroupAllocatableFlag
	 */
	@Override
	public Response disableResourceGroupAllocatableFlag(HttpServletRequest servletRequest, Request request, int apiVersion,
			Long resourceGroupId) {
		// Same as the enable path, with allocatable set to false.
		return updateResourceGroupAllocatableFlag(servletRequest, apiVersion, resourceGroupId, false);
	}
	
	
	
	public Response updateResourceGroupAllocatableFlag(HttpServletRequest servletRequest, int apiVersion, 
			Long resourceGroupId, boolean allocatable) {
		
		final Response response = validateRequest(servletRequest, apiVersion,UPDATE_PERMISSION);
		if (null != response) {
			return response;
		}

		// Checked after validateRequest, so a caller lacking permission gets that error even when
		// the id is missing.
		if (resourceGroupId == null) 
			return RestExceptionUtil.createBadRequestResponse("Resource group id paramater is required");		
		
		try	{
			final ResourceGroup resourceGroup = getService().getResourceGroup(resourceGroupId);
			
			//If queuing is disabled for associated resource type, return a forbidden response
			if(getInternalResourceService().isResourceQueuingDisabled(resourceGroup.getResourceType().getSystemId()))
				return RestExceptionUtil.createForbiddenResponse("Operation not allowed since queuing is disabled for Resource Type associated with given Resource Group");
			
			// Only the first group in the returned list is rendered; an empty list throws inside
			// the try block and is answered as a 500.
			final List<ResourceGroup> resourceGroupList = getService().setResourceGroupQueueAllocatability(resourceGroupId, allocatable);
			
			final Writer writer = new StringWriter();
				
			writeObject(resourceGroupList.get(0), writer, RepresentationDetail.FULL);
			return ok(writer.toString());
		} catch (FinderException e) {
			return RestExceptionUtil.createNotFoundResponse(e.getMessage());
		} catch (Exception e) {
			logger.error("Error occurred while processing the request.", e);
			return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
		}		
	}

	/**
	 * Any object that is not a ResourceGroup is cast to Resource, so only these two types can pass
	 * through writeObject or writeCollection here.
	 */
	@Override
	protected IJSONSerializer getSerializer(Object object, JsonGenerator generator)
	{
		if(object instanceof ResourceGroup)
		{
			return new ResourceGroupTransformer((ResourceGroup)object, generator, uriInfo);
		} else {
			return new ResourceTransformer((Resource) object, generator, uriInfo);
		}
	}

	private List<Resource> getResources(Long resourceGroupId) {
		return getService().getResourcesByGroup(resourceGroupId);
	}

	/**
	 * Only the exact value "ui" selects visible groups; null or any other value returns all
	 * groups. Both lists are sorted in place.
	 */
	private List<ResourceGroup> getResourceGroups(String display) {
		List<ResourceGroup> list = null;
		
		if ("ui".equals(display)) {
			list = getService().getVisibleResourceGroups();
		} else {
			list = getService().getAllResourceGroups();
		}		
		Collections.sort(list, defaultComparator());

		return list;
	}

	private Comparator<ResourceGroup> defaultComparator() {
		return new Comparator<ResourceGroup>() {
			@Override
			public int compare(ResourceGroup o1, ResourceGroup o2) {
				// Names are compared in lower case using the default locale, so "Alpha" sorts
				// before "beta" even though 'A' and 'b' differ in case. A group with a null name
				// makes the sort throw, which the caller turns into a 500.
				return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
			}
		};
	}

	/**
	 * Resolved from the registry on each call rather than cached; being protected, it lets a
	 * subclass supply a different service.
	 */
	protected ResourceManagement getService() {
		return (ResourceManagement) ServiceRegistry.getDefault().lookup(ResourceManagement.class);
	}
	
	protected IInternalResourceService getInternalResourceService() {
		return (IInternalResourceService) ServiceRegistry.getDefault().lookup(IInternalResourceService.class);
	}

	private List<Resource> getResourcesByGroupName(String resourceGroupName) {
		return getService().getResourcesByGroupName(resourceGroupName);
	}
}
