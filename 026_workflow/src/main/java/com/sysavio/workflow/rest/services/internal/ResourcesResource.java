/*
 * Serves the REST endpoints for resource management on top of the ResourceManagement service,
 * which is looked up from the ServiceRegistry. Each public handler first calls validateRequest
 * with one of the permission constants and returns that response if it is non-null. It then reads
 * or changes resources through the service and writes the result as JSON with the inherited
 * writeObject or writeCollection. Create and update share one path: deserialize the body into a
 * JSONResource, require resource groups that all already exist, default the admin state, merge the
 * JSON into an entity, run validateResource, then save. ResourceManagementException usually
 * becomes 404, validation problems 400 and other failures 500.
 */
package com.sysavio.workflow.rest.services.internal;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.sysavio.workflow.auth.IUserProvider;
import com.sysavio.workflow.auth.User;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.ActionException;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.ResourceManagementException;
import com.sysavio.workflow.resourcemanager.ValidationException;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;
import com.sysavio.workflow.rest.services.IResourcesResource;
import com.sysavio.workflow.rest.services.RestServiceBase;
import com.sysavio.workflow.rest.util.IJSONSerializer;
import com.sysavio.workflow.rest.util.JSONResource;
import com.sysavio.workflow.rest.util.ListParameters;
import com.sysavio.workflow.rest.util.RepresentationDetail;
import com.sysavio.workflow.rest.util.ResourceDeserializer;
import com.sysavio.workflow.rest.util.ResourceTransformer;
import com.sysavio.workflow.rest.util.RestExceptionUtil;
import com.sysavio.workflow.userprovider.IUserProviderService;
import com.sysavio.workflow.web.neptune.exception.NeptuneException;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;

public class ResourcesResource extends RestServiceBase implements IResourcesResource {	
	/**
	 * Injected by JAX-RS; it is passed to writeCollection when listing and to every
	 * ResourceTransformer built in getSerializer.
	 */
	@Context
	UriInfo uriInfo;
	
	private static final Logger logger = Logger.getLogger(ResourcesResource.class);
	/**
	 * Permission names given to validateRequest: reads need the view permission, update and the
	 * online/offline switches need the modify permission, and create and delete each have their
	 * own.
	 */
	private static final String VIEW_PERMISSION = "ResourceManagement_View";
	private static final String DELETE_PERMISSION = "ResourceManagement_Delete";
	private static final String CREATE_PERMISSION = "ResourceManagement_Create";
	private static final String UPDATE_PERMISSION = "ResourceManagement_Modify";

    @Override
    public Response getResource(HttpServletRequest servletRequest, Request request,
            int apiVersion, Long resourceId) {
    	
    	// A non-null result is a finished rejection and is returned unchanged; null means the
    	// caller may proceed, and the same pattern starts every handler here.
    	Response response = validateRequest(servletRequest, apiVersion, VIEW_PERMISSION);
    	if (null != response) return response;
		
    	try {
    		 // Resolves to the protected single-argument helper, not this endpoint; both a null
    		 // result and a ResourceManagementException end as 404.
    		 Resource resource = getResource(resourceId);
	         if (resource == null) {
	              return RestExceptionUtil.createNotFoundResponse("Resource with id: " + resourceId + " not found");
	         }
             Writer writer = new StringWriter();
             // Single reads use FULL detail, while create and update reply with SUMMARY.
             writeObject(resource, writer, RepresentationDetail.FULL);
             return ok(writer.toString());
        }
        catch (ResourceManagementException ex) {
            return RestExceptionUtil.createNotFoundResponse(ex.getMessage());
        }
        catch (Exception ex)
        {
            logger.error("Error occurred while processing the request.", ex);
            return RestExceptionUtil.createInternalServerErrorResponse(ex.getMessage());
        }
    }
    
    @Override
    public Response getResourceByName(HttpServletRequest servletRequest, Request request,
            int apiVersion, String resourceName) {
    	
    	Response response = validateRequest(servletRequest, apiVersion, VIEW_PERMISSION);
    	if (null != response) return response;
		
    	try {
    		 Resource resource = getResourceByName(resourceName);
	         if (resource == null) {
	              return RestExceptionUtil.createNotFoundResponse("Resource with name: " + resourceName + " not found");
	         }
             Writer writer = new StringWriter();
             writeObject(resource, writer, RepresentationDetail.FULL);
             return ok(writer.toString());
        }
        catch (ResourceManagementException ex) {
            return RestExceptionUtil.createNotFoundResponse(ex.getMessage());
        }
        catch (Exception ex)
        {
            logger.error("Error occurred while processing the request.", ex);
            return RestExceptionUtil.createInternalServerErrorResponse(ex.getMessage());
        }
    }

    @Override
    public Response listResources(HttpServletRequest servletRequest, Request request, int apiVersion, int start, int count, String detail, String systemId)
    {
    	Response response = validateRequest(servletRequest, apiVersion, VIEW_PERMISSION);
    	if (null != response) return response;
    	
        //Validate detail parameter
    	response = validateDetailParameter(detail);
        if(response != null) {
        	 logger.error("Invalid detail parameter: " + detail);
        	return response;
        }
        
        //Validate paging parameters
        response = validatePagingParameter(start, count);
    	if (response != null) {
    		logger.error("Invalid paging parameters");
    		return response;
    	}
    	
    	try {
    		// getEnum is only reached after validateDetailParameter has accepted the string, so it
    		// maps a known value to the level used for every listed item.
    		ListParameters params = new ListParameters(start, count, RepresentationDetail.getEnum(detail));
    		
             // The service returns the whole matching list, sorted newest first; start and count
             // travel to writeCollection inside params.
             List<Resource> resources = getResources(systemId);
             Writer writer = new StringWriter();
             writeCollection(resources, "resources", writer, params, uriInfo);
             return ok(writer.toString());
		} catch (Exception e) {
			 logger.error("Error occurred while processing the request.", e);
			 return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
		}
    }

    @Override
    public Response setResourceOnline(HttpServletRequest servletRequest, Request request,
            int apiVersion, Long resourceId) {
        // Both state endpoints share updateResourceState; true selects setResourceOnline and false
        // selects setResourceOffline.
        return updateResourceState(servletRequest, apiVersion, resourceId, true);
    }

    @Override
    public Response setResourceOffline(HttpServletRequest servletRequest, Request request,
            int apiVersion, Long resourceId) {
        return updateResourceState(servletRequest, apiVersion, resourceId, false);
    }

    @Override
    public Response createResource(HttpServletRequest servletRequest, Request request, int apiVersion) {
    	Response response = validateRequest(servletRequest, apiVersion, CREATE_PERMISSION);
    	if (null != response) return response;
		
    	try {
			ResourceDeserializer deserializer = getDeserializer(servletRequest);
			JSONResource jsonResource = deserializer.deserialize(JSONResource.class);
			
			//verify required resource group field is present
			if (jsonResource.getresourceGroups() == null || jsonResource.getresourceGroups().isEmpty()) {
				return RestExceptionUtil.createBadRequestResponse("Resource Groups field is required");
			}
			
			//verify that all resource groups in the request already exist
			Set<String> groupNames = getInvalidResourceGroups(jsonResource.getresourceGroups());
			// The set holds only unknown names, so it is empty when all groups exist; for request
			// groups "a","b","c" where only "a" exists, the message reads Invalid resource groups
			// ["b","c"] exist in the request, in HashSet order.
			if (!groupNames.isEmpty()) {
				return RestExceptionUtil.createBadRequestResponse("Invalid resource groups [\""
						+ Joiner.on("\",\"").join(groupNames)
						+ "\"] exist in the request");
			}
			
			//set admin state to Online if it is not provided in the request
			if (jsonResource.getAdminState() == null || jsonResource.getAdminState().isEmpty()) {
				// A missing or empty admin state defaults to Online on create, and to Offline on
				// update; it is set before getEntity merges the JSON into the entity.
				jsonResource.setAdminState("Online");
			}
			
			// Create merges into a fresh Resource; update merges into the stored entity instead.
			Resource resourceToCreate = deserializer.getEntity(jsonResource, new Resource());
			
			//run resource specific validations
			Response validateResponse = validateResource(resourceToCreate);
			// validateResource returns null when the resource passes; otherwise its 400 or 500
			// response is returned and nothing is saved.
			if (validateResponse != null) {
				return validateResponse;
			}
			
			// The object returned by the service, not resourceToCreate, is serialized, so the
			// reply shows what the service produced.
			Resource resource = this.getService().createResource(resourceToCreate);
			Writer writer = new StringWriter();
			writeObject(resource, writer, RepresentationDetail.SUMMARY);
			return ok(writer.toString());
		} catch (ValidationException ex) {
			// Only ValidationException becomes 400; any other failure, including a
			// ResourceManagementException from getDeserializer or the service, becomes 500.
			return RestExceptionUtil.createBadRequestResponse(ex.getMessage());
		} catch (Exception ex) {
			return RestExceptionUtil.createInternalServerErrorResponse(ex
					.getMessage());
		}
    }
    
    @Override
	public Response updateResource(HttpServletRequest servletRequest,
			Request request, int apiVersion, Long resourceId) {
    	Response response = validateRequest(servletRequest, apiVersion, UPDATE_PERMISSION);
    	if (null != response) return response;
		
    	try {
			ResourceDeserializer deserializer = getDeserializer(servletRequest);
			JSONResource jsonResource = deserializer.deserialize(JSONResource.class);
			
			//verify required resource group field is present
			if (jsonResource.getresourceGroups() == null || jsonResource.getresourceGroups().isEmpty()) {
				return RestExceptionUtil.createBadRequestResponse("Resource Groups field is required");
			}
			
			//verify that all resource groups in the request already exist
			Set<String> groupNames = getInvalidResourceGroups(jsonResource.getresourceGroups());
			// Groups are checked before the resource is looked up, so a request with unknown
			// groups for a missing id gets 400, not 404.
			if (!groupNames.isEmpty()) {
				return RestExceptionUtil.createBadRequestResponse("Invalid resource groups [\""
						+ Joiner.on("\",\"").join(groupNames)
						+ "\"] exist in the request.");
			}
						
			// Looks up the service directly rather than through getResource; a null result becomes
			// 404.
			Resource existingResource = this.getService().getResource(resourceId);
			
			if (existingResource == null) {
				return RestExceptionUtil.createNotFoundResponse("Resource with id: " + resourceId + " not found");
			}
			
			//set admin state to Offline if it is not provided in the request
			if (jsonResource.getAdminState() == null || jsonResource.getAdminState().isEmpty()) {
				jsonResource.setAdminState("Offline");
			}
			
			// The JSON is merged into the stored entity, which is validated and then handed to
			// updateResource.
			Resource resource = deserializer.getEntity(jsonResource, existingResource);
			
			//run resource specific validations
			Response validateResponse = validateResource(resource);
			if (validateResponse != null) {
				return validateResponse;
			}
			
			Resource updatedResource = this.getService().updateResource(resource);
			Writer writer = new StringWriter();
			writeObject(updatedResource, writer, RepresentationDetail.SUMMARY);
			return ok(writer.toString());
		} catch (ValidationException | ActionException ex) {
			// Bad input and rejected actions become 400, a ResourceManagementException 404, and
			// anything else 500.
			return RestExceptionUtil.createBadRequestResponse(ex.getMessage());
		} catch (ResourceManagementException ex) {
			return RestExceptionUtil.createNotFoundResponse(ex.getMessage());
		} catch (Exception ex) {
			return RestExceptionUtil.createInternalServerErrorResponse(ex
					.getMessage());
		}
	}

    protected Response updateResourceState(HttpServletRequest servletRequest, int apiVersion,
            Long resourceId, boolean isSetOnline) {
    	Response response = validateRequest(servletRequest, apiVersion, UPDATE_PERMISSION);
    	if (null != response) return response;
		
        // The id is checked only after authorization, so an unauthorized caller gets the
        // validateRequest response even without an id.
        if(resourceId == null) {
            return RestExceptionUtil.createBadRequestResponse("Resource id parameter required");
        }

        try {
            Resource resource = getResource(resourceId);
            if(resource == null) {
                return RestExceptionUtil.createNotFoundResponse("Resource not found");
            }

    		if (isSetOnline) {
    			// The service returns the resource after the change, and its fields, not those of
    			// the earlier lookup, fill the status JSON.
    			resource = this.getService().setResourceOnline(resource.getId());
    		}
    		else {
    			resource = this.getService().setResourceOffline(resource.getId());
    		}
	        
	        return ok(createResourceStatusJsonResponse(resource));
        }
        catch (ResourceManagementException ex) {
            return RestExceptionUtil.createNotFoundResponse(ex.getMessage());
        }
        catch (Exception ex)
        {
            logger.error("Error occurred while processing the request.", ex);
            return RestExceptionUtil.createInternalServerErrorResponse(ex.getMessage());
        }
    }

    /**
     * Builds a three-field object such as {"userCount":3,"adminState":"<admin
     * state>","operationalState":"<operational state>"}, with each state written through its
     * toString.
     */
    protected String createResourceStatusJsonResponse(Resource resource) throws Exception {
        Writer writer = new StringWriter();
        final JsonGenerator generator = new JsonFactory().createGenerator(writer);
        generator.writeStartObject();
        generator.writeNumberField("userCount", resource.getUserCount());
        generator.writeStringField("adminState", resource.getAdministrationState().toString());
        generator.writeStringField("operationalState", resource.getOperationalState().toString());
        generator.writeEndObject();
        // Flushing pushes the generator's buffered output into the StringWriter; it has to happen
        // before writer.toString() is read, or the text could be incomplete.
        generator.flush();
        generator.close();

        return writer.toString();
    }

	@Override
	public Response deleteResource(HttpServletRequest servletRequest,
			Request request, int apiVersion, Long resourceId) {
		
		Response response = validateRequest(servletRequest, apiVersion, DELETE_PERMISSION);
    	if (null != response) return response;
		
		//Only a resource in the offline state can be deleted
		try {
			Resource resource = getResource(resourceId);
            if(resource == null) {
                return RestExceptionUtil.createNotFoundResponse("Resource not found");
            }

		        
            // The operational state alone decides whether deletion is allowed; a resource whose
            // operational state is anything other than OFFLINE gets 400 and is kept.
            if (resource.getOperationalState() != ResourceState.OFFLINE) {
            	return RestExceptionUtil.createBadRequestResponse("Resource State is not offline");
            }
            // Calls the private long overload, which only forwards to the service.
            deleteResource(resourceId.longValue());
            
            return ok("{\"response\": \"Resource was successfully deleted\"}");
        }
        catch (ResourceManagementException ex) {
            return RestExceptionUtil.createNotFoundResponse(ex.getMessage());
        }
        catch (Exception ex)
        {
            logger.error("Error occurred while processing the request.", ex);
            return RestExceptionUtil.createInternalServerErrorResponse(ex.getMessage());
        }
	}
	
	private void deleteResource(long id) throws ResourceManagementException {
		this.getService().deleteResource(id);
	}
    @Override
    protected IJSONSerializer getSerializer(Object object, JsonGenerator generator) {
        // Casts without checking; every object this class passes to writeObject or writeCollection
        // is a Resource.
        return new ResourceTransformer((Resource) object, generator, uriInfo);
    }

    protected Resource getResource(Long id) throws ResourceManagementException {
        return getService().getResource(id);
    }

    protected ResourceManagement getService() {
        // The registry is asked again on every call; nothing is cached in this class.
        return (ResourceManagement) ServiceRegistry.getDefault().lookup(ResourceManagement.class);
    }

    protected ResourceDeserializer getDeserializer(HttpServletRequest servletRequest) throws ResourceManagementException {
        return new ResourceDeserializer(servletRequest);
    }

	protected Set<String> getInvalidResourceGroups(Set<Map<String, String>> groupNames) {
		// All groups are loaded once per check and their names collected, so each lookup below is
		// a HashSet test with exact, case-sensitive matching.
		final List<ResourceGroup> allGroups = getService().getAllResourceGroups();
		final Set<String> existingGroupNames = new HashSet<String>();
		final Set<String> invalidGroupNames = new HashSet<String>();
		
		for (ResourceGroup group : allGroups) {
			existingGroupNames.add(group.getName());
		}
		
		for (Map<String, String> name : groupNames) {
			// Each request group is a map read only through its "name" key; a duplicate unknown
			// name appears once in the result.
			if (!existingGroupNames.contains(name.get("name"))) {
				invalidGroupNames.add(name.get("name"));
			}
		}
		
		return invalidGroupNames;
	}
	
	/**
	 * Collections2.transform returns a lazy view, so contains() calls the mapping for each user on
	 * every lookup. A null user maps to "", which never matches because empty user names are
	 * rejected before this is called. Without a user provider the users cannot be fetched, as when
	 * the provider fails.
	 */
	protected Collection<String> getValidUsers() {
		IUserProvider provider = getUserProviderService().getUserProvider();
		if (provider == null) {
			// isValidHumanResouce catches this and answers 500.
			throw new NeptuneException("No User Provider is available");
		}
		return Collections2.transform(provider
				.getUsersWithUserTaskPermissions(), new Function<User, String>() {
			@Override
			public String apply(User input) {
				return input == null ? "" : input.getUserName();
			}
		});
	}
	
	protected IUserProviderService getUserProviderService() {
		return (IUserProviderService) ServiceRegistry.getDefault().lookup(IUserProviderService.class);
	}
	
	protected Response validateResource(Resource resource) {
		// Checked first because isValidHumanResouce reads the resource type's system id without a
		// null check.
		if (resource.getResourceType() == null) {
			return RestExceptionUtil.createBadRequestResponse("Missing or invalid Resource type");
		}
		
		Response isValidHumanResource = isValidHumanResouce(resource);
		if (isValidHumanResource != null) {
			return isValidHumanResource;
		}
		
		return null;
	}
	
	protected Response isValidHumanResouce(Resource resource) {
		// Human resource type, which must be backed by a valid user
		if ("04".equals(resource.getResourceType().getSystemId())) {
			// For this type the user name is required and must belong to a user with user task
			// permissions.
			if (resource.getUserName() == null || resource.getUserName().isEmpty()) {
				return RestExceptionUtil.createBadRequestResponse("Resource name is required");
			}
			
			try {
				// Each contains call maps users one by one through the lazy view; for users u1 and
				// null the view reads u1 and "", so "u2" is rejected with 400.
				if (!getValidUsers().contains(resource.getUserName())) {
					return RestExceptionUtil.createBadRequestResponse("Resource name is not a valid user or doesn't have required permission");
				}
			} catch (NeptuneException e) {
				// Only NeptuneException is caught here; it is logged as a warning and answered
				// with 500 instead of reaching the caller's generic handler.
				logger.warn("fail to get user from neptune, " + e.getLocalizedMessage());
				return RestExceptionUtil.createInternalServerErrorResponse(e.getLocalizedMessage());
			}
		}
		
		return null;
	}
	
	private Resource getResourceByName(String name) throws ResourceManagementException{
		return getService().getResourceByName(name);
	}
	
	private Comparator<Resource> defaultComparator(){
		return new Comparator<Resource>() {
			@Override
			public int compare(Resource o1, Resource o2) {
				// descending order
		        return  o2.getCreateDate().compareTo(o1.getCreateDate());
			}
		};
	}
	
	private List<Resource> getResources(String systemId){
		List<Resource> list = null;
		// Only null selects all resources; an empty string is still passed to
		// getResourcesBySystemId.
		if(systemId !=null){
			list = getService().getResourcesBySystemId(systemId);
			}
		else {
			list = getService().getAllResources();
		}
		// Sorts the list object returned by the service in place.
		Collections.sort(list, defaultComparator());
		return list;
		
	}
}
