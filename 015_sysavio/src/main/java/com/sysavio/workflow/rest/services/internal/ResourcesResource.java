/*
 * Serves REST requests that read, list, create, update, switch online or offline and delete
 * resources, each public handler first calling validateRequest with a permission name and
 * returning its response when it is not null. Every service call goes through the
 * ResourceManagement instance fetched from the service registry. Create and update deserialize the
 * body into a JSONResource, reject unknown resource groups, merge the JSON into an entity, then
 * check its type and, for one system id, its user name against users with user-task permissions.
 * Results are written as JSON through the ResourceTransformer from getSerializer; most handlers
 * map ResourceManagementException to not found and other exceptions to internal server error.
 */
package com.sysavio.workflow.rest.services.internal;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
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

import java.io.IOException;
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

public class ResourcesResource
  extends RestServiceBase
  implements IResourcesResource
{
  /**
   * Injected by the JAX-RS runtime; handed to writeCollection and to every ResourceTransformer
   * built by getSerializer.
   */
  @Context UriInfo uriInfo;
  private static final Logger logger = new TitleWoContextLogger(
          Logger.getLogger(ResourcesResource.class));

  /**
   * Permission names passed to validateRequest: view for reads and lists, create, modify for
   * updates and state changes, and delete.
   */
  private static final String VIEW_PERMISSION = "ResourceManagement_View";
  private static final String DELETE_PERMISSION = "ResourceManagement_Delete";
  private static final String CREATE_PERMISSION = "ResourceManagement_Create";
  private static final String UPDATE_PERMISSION = "ResourceManagement_Modify";

  private static final String ERROR_OCCURRED_REQUEST = "Error occurred while processing the request.";
  

  @Override
  public Response getResource(HttpServletRequest servletRequest, Request request,int apiVersion, Long resourceId)
  {
    // A non-null response from the base check, which takes the request, API version and
    // permission, is returned as is and nothing is looked up.
    Response response = validateRequest(servletRequest, apiVersion, VIEW_PERMISSION);
    if (null != response)
    {
      return response;
    }
    try
    {
      final Resource resource = getResource(resourceId);
      // A null lookup and a ResourceManagementException both end as 404, so callers cannot tell
      // them apart.
      if (resource == null)
      {
        return RestExceptionUtil.createNotFoundResponse("Resource with id: " + resourceId + " not found.");
      }

      Writer json = new StringWriter();
      // Single reads use FULL detail, while create and update answer with SUMMARY.
      writeObject(resource, json, RepresentationDetail.FULL);
      return ok(json.toString());
    }
    catch (ResourceManagementException e)
    {
      return RestExceptionUtil.createNotFoundResponse(e.getMessage());
    }
    catch (Exception e)
    {
      logger.error(ERROR_OCCURRED_REQUEST, e);
      return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
    }
  }

  @Override
  public Response getResourceByName(HttpServletRequest servletRequest, Request request, int apiVersion, String resourceName)
  {
    Response response = validateRequest(servletRequest, apiVersion, VIEW_PERMISSION);
    if (null != response)
    {
      return response;
    }
    try
    {
      // Same flow as getResource, but the lookup is by name.
      final Resource resource = getResourceByName(resourceName);
      if (resource == null)
      {
        return RestExceptionUtil.createNotFoundResponse("Resource with name: " + resourceName + " not found");
      }

      Writer json = new StringWriter();
      writeObject(resource, json, RepresentationDetail.FULL);
      return ok(json.toString());
    }
    catch (ResourceManagementException e)
    {
      return RestExceptionUtil.createNotFoundResponse(e.getMessage());
    }
    catch (Exception e)
    {
      logger.error(ERROR_OCCURRED_REQUEST, e);
      return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
    }
  }
  
  @Override
  public Response listResources(HttpServletRequest servletRequest, Request request, int apiVersion,
          int start, int count, String detail, String systemId)
  {
    Response response = validateRequest(servletRequest, apiVersion, VIEW_PERMISSION);
    if (null != response)
    {
      return response;
    }

    // Checks run in a fixed order: permission, then detail, then paging; each failure is logged
    // and returned before any resource is loaded.
    response = validateDetailParameter(detail);
    if (response != null)
    {
      logger.error("Invalid detail parameter: " + detail);
      return response;
    }
    response = validatePagingParameter(start, count);
    if (response != null)
    {
       logger.error("Invalid paging parameters");
       return response;
    }

    List<Resource> resources;

    try
    {
      // getEnum is only reached after validateDetailParameter accepted the detail string.
      ListParameters listParams = new ListParameters(start, count, RepresentationDetail.getEnum(detail));
      // Every matching resource is loaded and sorted newest first; start and count only reach the
      // output through ListParameters.
      resources = getResources(systemId);

      Writer json = new StringWriter();
      writeCollection(resources, "resources", json, listParams, uriInfo);
      return ok(json.toString());
    }
    catch (Exception e)
    {
      logger.error(ERROR_OCCURRED_REQUEST, e);
      return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
    }
  }

  @Override
  public Response setResourceOnline(HttpServletRequest servletRequest, Request request, int apiVersion, Long resourceId)
  {
    // Shares all checks with setResourceOffline; only the flag differs.
    return updateResourceState(servletRequest, apiVersion, resourceId, true);
  }

  @Override
  public Response setResourceOffline(HttpServletRequest servletRequest, Request request, int apiVersion, Long resourceId)
  {
    return updateResourceState(servletRequest, apiVersion, resourceId, false);
  }

  @Override
  public Response createResource(HttpServletRequest servletRequest, Request request, int apiVersion)
  {
    Response response = validateRequest(servletRequest, apiVersion, CREATE_PERMISSION);
    if (null != response)
    {
      return response;
    }
    try
    {
      ResourceDeserializer rd = getDeserializer(servletRequest);
      JSONResource jsonResource = rd.deserialize(JSONResource.class);
      // Resource groups are required: a null or empty set gives 400 before any group lookup.
      if (jsonResource.getresourceGroups() == null || jsonResource.getresourceGroups().isEmpty())
      {
        return RestExceptionUtil.createBadRequestResponse("Resource Groups field is required");
      }
      // Each requested group is matched by its "name" entry against the existing group names, e.g.
      // existing {A, B} and request [{name: A}, {name: C}] yields {C}.
      Set<String> rgNames = getInvalidResourceGroups(jsonResource.getresourceGroups());
      if (!rgNames.isEmpty())
      {
        // Invalid names are joined in quotes, e.g. {X, Y} gives ["X","Y"]; order follows the
        // HashSet and is not fixed.
        return RestExceptionUtil.createBadRequestResponse("Invalid resource groups [\"" + String.join("\",\"",rgNames) + "\"] exist in the request");
      }
      if (jsonResource.getAdminState() == null || jsonResource.getAdminState().isEmpty())
      {
        // On create an absent or empty admin state defaults to "Online"; update defaults it to
        // "Offline" instead.
        jsonResource.setAdminState("Online");
      }
      Resource resource = new Resource();
      // The entity returned by getEntity replaces the reference, so validation and creation see
      // the merged values.
      resource = rd.getEntity(jsonResource, resource);

      response = validateResource(resource);
      if (response != null)
      {
        return response;
      }

      // The resource returned by the service, not the request entity, is what gets serialized.
      resource = getService().createResource(resource);
      Writer json = new StringWriter();
      writeObject(resource, json, RepresentationDetail.SUMMARY);

      return ok(json.toString());
    }
    catch (ValidationException e)
    {
      return RestExceptionUtil.createBadRequestResponse(e.getMessage());
    }
    catch (Exception e)
    {
      return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
    }
  }

  @Override
  public Response updateResource(HttpServletRequest servletRequest, Request request,
                                 int apiVersion, Long resourceId)
  {
    Response response = validateRequest(servletRequest, apiVersion, UPDATE_PERMISSION);
    if (null != response)
    {
      return response;
    }

    try
    {
      ResourceDeserializer rd = getDeserializer(servletRequest);

      JSONResource jsonResource = rd.deserialize(JSONResource.class);
      if (jsonResource.getresourceGroups() == null || jsonResource.getresourceGroups().isEmpty())
      {
        return RestExceptionUtil.createBadRequestResponse("Resource Groups field is required");
      }
      Set<String> rgNames = getInvalidResourceGroups(jsonResource.getresourceGroups());
      if (!rgNames.isEmpty())
      {
        return RestExceptionUtil.createBadRequestResponse("Invalid resource groups [\"" + String.join("\",\"",rgNames) + "\"] exist in the request.");
      }

      // Existence is checked after group validation, so bad groups for a missing id give 400, not
      // 404.
      Resource resource = getService().getResource(resourceId);
      if(resource == null)
      {
        return RestExceptionUtil.createNotFoundResponse("Resource with id: " + resourceId + " not found");
      }
      if (jsonResource.getAdminState() == null || jsonResource.getAdminState().isEmpty())
      {
        jsonResource.setAdminState("Offline");
      }
      // Here the JSON is merged onto the stored entity rather than a new one.
      resource = rd.getEntity(jsonResource, resource);

      response = validateResource(resource);
      if (response != null)
      {
        return response;
      }

      resource = getService().updateResource(resource);
      Writer json = new StringWriter();
      writeObject(resource, json, RepresentationDetail.SUMMARY);

      return ok(json.toString());
    }
    catch (ValidationException | ActionException e)
    {
      return RestExceptionUtil.createBadRequestResponse(e.getMessage());
    }
    catch (ResourceManagementException e)
    {
      return RestExceptionUtil.createNotFoundResponse(e.getMessage());
    }
    catch (Exception e)
    {
      return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
    }
  }

  protected Response updateResourceState(HttpServletRequest servletRequest, int apiVersion,
          Long resourceId, boolean isSetOnline)
  {
    Response response;

    response = validateRequest(servletRequest, apiVersion, UPDATE_PERMISSION);
    if (null != response)
    {
      return response;
    }

    if (resourceId == null)
    {
      // A null id is rejected before any lookup.
      return RestExceptionUtil.createBadRequestResponse("Resource id parameter required");
    }

    try
    {
      // The resource is fetched first so that a missing one answers 404 instead of reaching the
      // state change.
      Resource resource =  getResource(resourceId);
      if (resource == null)
      {
        return RestExceptionUtil.createNotFoundResponse("Resource not found");
      }
      if (isSetOnline)
      {
        resource = getService().setResourceOnline(resource.getId());
      }
      else
      {
        resource = getService().setResourceOffline(resource.getId());
      }

      // The body holds only the status fields of the updated resource, not its full
      // representation.
      return ok(createResourceStatusJsonResponse(resource));
    }
    catch (ResourceManagementException e)
    {
      return RestExceptionUtil.createNotFoundResponse(e.getMessage());
    }
    catch (Exception e)
    {
      logger.error(ERROR_OCCURRED_REQUEST, e);
      return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
    }
  }

  /**
   * Builds {"userCount": n, "adminState": ..., "operationalState": ...} from the resource. flush
   * is needed before reading the writer because the generator buffers its output; the generator
   * and writer are closed only after the return value is taken.
   */
  protected String createResourceStatusJsonResponse(final Resource resource)
          throws IOException
  {
    try (Writer writer = new StringWriter();
    final JsonGenerator gen = new JsonFactory().createGenerator(writer))
    {
      gen.writeStartObject();
      gen.writeNumberField("userCount", resource.getUserCount());
      gen.writeStringField("adminState", resource.getAdministrationState().toString());
      gen.writeStringField("operationalState", resource.getOperationalState().toString());
      gen.writeEndObject();
      gen.flush();
      return writer.toString();
    }
  }

  @Override
  public Response deleteResource(HttpServletRequest servletRequest, Request request, int apiVersion, Long resourceId)
  {
    Response response;

    response = validateRequest(servletRequest, apiVersion, DELETE_PERMISSION);
    if (null != response)
    {
      return response;
    }

    try
    {
      Resource resource = getResource(resourceId);

      if (resource == null)
      {
        return RestExceptionUtil.createNotFoundResponse("Resource not found");
      }

      // Only the operational state is checked: an operationally online resource is refused with
      // 400 whatever its admin state.
      if (resource.getOperationalState() != ResourceState.OFFLINE)
      {
        return RestExceptionUtil.createBadRequestResponse("Resource State is not offline");
      }


      deleteResource(resourceId.longValue());
      return ok("{\"response\": \"Resource was successfully deleted\"}");
    }
    catch (ResourceManagementException e)
    {
      return RestExceptionUtil.createNotFoundResponse(e.getMessage());
    }
    catch (Exception e)
    {
      logger.error(ERROR_OCCURRED_REQUEST, e);
      return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
    }
  }

  private void deleteResource(final long id) throws ResourceManagementException
  {
    getService().deleteResource(id);
  }
  
  @Override
  protected IJSONSerializer getSerializer(Object o,JsonGenerator gen)
  {
    // Every object handed here is cast to Resource, so anything else would fail with
    // ClassCastException.
    return new ResourceTransformer((Resource) o, gen, uriInfo);
  }

  protected Resource getResource(final Long id)
          throws ResourceManagementException
  {
    return getService().getResource(id);
  }

  protected ResourceManagement getService()
  {
    // Looked up on each call and never cached in a field.
    return ServiceRegistry.getDefault().lookup(ResourceManagement.class);
  }

  protected ResourceDeserializer getDeserializer(HttpServletRequest servletRequest)
          throws ResourceManagementException
  {
    // A new deserializer per request, bound to that servlet request and used for both deserialize
    // and getEntity.
    return new ResourceDeserializer(servletRequest);
  }
  
  /**
   * Returns the requested group names that match no existing group; duplicates collapse because
   * both results are sets.
   */
  protected Set<String> getInvalidResourceGroups(final Set<Map<String, String>> resourceGroups)
  {
    List<ResourceGroup> existingRG = getService().getAllResourceGroups();
    Set<String> rgNames = new HashSet<>();
    Set<String> invalidRGNames = new HashSet<>();
    for (ResourceGroup e : existingRG)
    {
      rgNames.add(e.getName());
    }
    for (Map<String,String> name : resourceGroups)
    {
      // An entry without a "name" key yields null, which is reported as invalid unless some
      // existing group name is null.
      if (!rgNames.contains(name.get("name")))
      {
        invalidRGNames.add(name.get("name"));
      }
    }
    return invalidRGNames;
  }

  /**
   * Names of users with user-task permissions. Collections2.transform returns a live view, so each
   * contains call walks the provider's users again. A null user maps to "". Without a user provider
   * the users cannot be fetched, as when the provider fails.
   */
  protected Collection<String> getValidUsers() {
      IUserProvider provider = getUserProviderService().getUserProvider();
      if (provider == null)
      {
          throw new NeptuneException("No User Provider is available");
      }
      return Collections2.transform(provider.getUsersWithUserTaskPermissions(), new Function<User, String>(){
      @Override
      public String apply(User input)
      {
          return input == null ? "" : input.getUserName();
      }
      });
  }

  protected IUserProviderService getUserProviderService()
  {
    return ServiceRegistry.getDefault().lookup(IUserProviderService.class);
  }

  /**
   * Returns null when the resource is acceptable, otherwise the 400 or 500 response to send.
   */
  protected Response validateResource(final Resource resource)
  {
    if (resource.getResourceType() == null)
    {
      return RestExceptionUtil.createBadRequestResponse("Missing or invalid Resource type");
    }
    Response response = isValidHumanResouce(resource);
    if (response != null)
    {
      return response;
    }
    return null;
  }

  protected Response isValidHumanResouce(final Resource resource)
  {
    // Only resource types whose system id is "04" get the user-name checks; every other type
    // passes.
    if ("04".equals(resource.getResourceType().getSystemId()))
    {
      if(resource.getUserName() == null || resource.getUserName().isEmpty())
      {
        return RestExceptionUtil.createBadRequestResponse("Resource name is required");
      }
      try
      {
          // Membership uses String equals on each user name, so the match is exact and
          // case-sensitive; each call fetches the users again.
          if (getValidUsers().contains(resource.getUserName()))
          {
              return null;
          }
          return RestExceptionUtil.createBadRequestResponse("Resource name is not a valid user or doesn't have required permission");
      }
      catch (NeptuneException e)
      {
              logger.warn("fail to get user from neptune, " + e.getLocalizedMessage());
              return RestExceptionUtil.createInternalServerErrorResponse(e.getLocalizedMessage());
      }
    }
    return null;
  }

  private Resource getResourceByName(final String resourceName) throws ResourceManagementException
  {
      return getService().getResourceByName(resourceName);
  }

  /**
   * Compares o2 with o1 to reverse the natural order of create dates, so a resource created later
   * sorts before one created earlier.
   */
  private Comparator<Resource> defaultComparator()
  {
      return new Comparator<Resource>()
      {
          @Override
          public int compare(Resource o1, Resource o2)
          {
              return o2.getCreateDate().compareTo(o1.getCreateDate());
          }
      };
  }
  /**
   * A null filter returns all resources, any other value only those for that system id; the list
   * from the service is sorted in place.
   */
  private List<Resource> getResources(String systemIdFilter)
  {
      List<Resource> list = null;
      if(systemIdFilter != null){
        list = getService().getResourcesBySystemId(systemIdFilter);
      }else{
        list = getService().getAllResources();
      }
      Collections.sort(list, defaultComparator());
      return list;
  }
}
