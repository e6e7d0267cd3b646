/*
 * REST handlers for resource groups: fetching one group, listing groups or the resources of a
 * group, and switching a group's queue allocatability on or off. Most handlers validate the
 * request first and return any non-null validation Response unchanged. They then call the service
 * from the parent class, write the result into a StringWriter and wrap it with ok. A
 * FinderException, where caught, becomes a 404, and any other exception is logged and becomes a
 * 500. The allocatability handlers also go through a permission check and a queuing-disabled check
 * before updating.
 */
package com.sysavio.workflow.rest.services.internal;

import com.google.common.annotations.VisibleForTesting;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.rest.services.IResourceGroupsResource;
import com.sysavio.workflow.rest.util.ListParameters;
import com.sysavio.workflow.rest.util.RepresentationDetail;
import com.sysavio.workflow.rest.util.RestExceptionUtil;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

public class ResourceGroupsResource extends AbstractResourceGroupResource implements IResourceGroupsResource {

    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(ResourceGroupsResource.class));
    /**
     * Permission name passed to validateRequest by the allocatability update; the read-only
     * handlers never check it.
     */
    private static final String UPDATE_PERMISSION = "ResourceManagement_Modify";

    /**
     * These messages are used only as log text in this class; they are not written into the
     * responses.
     */
    public static final String INVALID_API_VERSION_HEADER = "Invalid API Version header: ";
    public static final String ERROR_OCCURRED_WHILE_PROCESSING_THE_REQUEST = "Error occurred while processing the request.";
    public static final String INVALID_DETAIL_PARAMETER = "Invalid detail parameter: ";
    public static final String INVALID_PAGING_PARAMETERS = "Invalid paging parameters";

    @Override
    public Response getResourceGroup(HttpServletRequest servletRequest, Request request, int apiVersion,
            Long systemId) {
        // A null result means the header was accepted; anything else is already the error response
        // to send back.
        Response response = validateAPIVersionHeader(apiVersion);
        if (response != null) {
            return response;
        }
        try {
            // A missing id surfaces as a FinderException, which the first catch turns into a 404
            // with the service's message.
            ResourceGroup ret = getService().getResourceGroup(systemId);
            Writer writer = new StringWriter();
            // for GET we write out the full item
            writeObject(ret, writer, RepresentationDetail.FULL);
            return ok(writer.toString());
        } catch (FinderException fe) {
            return RestExceptionUtil.createNotFoundResponse(fe.getMessage());
        } catch (Exception e) {
            logger.error(ERROR_OCCURRED_WHILE_PROCESSING_THE_REQUEST, e);
            return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
        }
    }

    /**
     * Wraps validateRequestHeader and only adds an error log line with the rejected version;
     * returns null when the version is accepted.
     */
    @VisibleForTesting
    Response validateAPIVersionHeader(int apiVersion) {
        Response response = validateRequestHeader(apiVersion);
        if (response != null) {
            logger.error(INVALID_API_VERSION_HEADER + apiVersion);
            return response;
        }
        return null;
    }

    @Override
    public Response getResourceGroupByName(HttpServletRequest servletRequest, Request request, int apiVersion,
            String resourceGroupName) {
        // Always answers 400, without even validating the API version header.
        return RestExceptionUtil.createBadRequestResponse("Not implemented");
    }

    @Override
    public Response listResourceGroups(HttpServletRequest servletRequest, Request request, int apiVersion, int start,
            int count, String detail, String display) {
        Response response = validateCommonListParams(apiVersion, start, count, detail);
        if (response != null) {
            return response;
        }

        try {
            // detail has already passed validateDetailParameter, so getEnum receives a value that
            // the validation accepted.
            ListParameters listParams = new ListParameters(start, count,
                    RepresentationDetail.getEnum(detail));
            // The full sorted list is fetched here; start and count travel to writeCollection only
            // through listParams.
            List<ResourceGroup> rt = getResourceGroups(display);

            Writer writer = new StringWriter();
            writeCollection(rt, "resourceGroups", writer, listParams, uriInfo);
            return ok(writer.toString());
        } catch (Exception e) {
            logger.error(ERROR_OCCURRED_WHILE_PROCESSING_THE_REQUEST, e);
            return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
        }
    }

    /**
     * Checks run in a fixed order: API version, then detail, then paging. The first failure is
     * returned and the later checks are skipped; null means all three passed.
     */
    @VisibleForTesting
    Response validateCommonListParams(int apiVersion, int start, int count, String detail) {
        Response response = validateAPIVersionHeader(apiVersion);
        if (response != null) {
            return response;
        }
        response = validateDetailParameter(detail);
        if (response != null) {
            logger.error(INVALID_DETAIL_PARAMETER + detail);
            return response;
        }
        response = validatePagingParameter(start, count);
        if (response != null) {
            logger.error(INVALID_PAGING_PARAMETERS);
            return response;
        }
        return null;
    }

    @Override
    public Response listResources(HttpServletRequest servletRequest, Request request, int apiVersion,
            Long resourceGroupId, int start, int count, String detail) {
        Response response = validateCommonListParams(apiVersion, start, count, detail);
        if (response != null) {
            return response;
        }

        try {
            ListParameters listParams = new ListParameters(start, count,
                    RepresentationDetail.getEnum(detail));
            // Check that the resource group exists or a FinderException maps to
            // a 404 response
            getService().getResourceGroup(resourceGroupId);
            // Reached only after the existence check above, so an unknown group gives a 404 rather
            // than an empty collection.
            List<Resource> resources = getResources(resourceGroupId);

            Writer writer = new StringWriter();
            writeCollection(resources, "resources", writer, listParams, uriInfo);
            return ok(writer.toString());
        } catch (FinderException fe) {
            return RestExceptionUtil.createNotFoundResponse(fe.getMessage());
        } catch (Exception e) {
            logger.error(ERROR_OCCURRED_WHILE_PROCESSING_THE_REQUEST, e);
            return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
        }
    }

    @Override
    public Response listResourcesByGroupName(HttpServletRequest servletRequest, Request request, int apiVersion,
            String resourceGroupName, int start, int count, String detail) {
        Response response = validateCommonListParams(apiVersion, start, count, detail);
        if (response != null) {
            return response;
        }
        try {
            ListParameters listParams = new ListParameters(start, count,
                    RepresentationDetail.getEnum(detail));
            // No existence check and no FinderException catch here, so any failure from the name
            // lookup ends as a 500 instead of a 404.
            List<Resource> resources = getResourcesByGroupName(resourceGroupName);

            Writer writer = new StringWriter();
            writeCollection(resources, "resources", writer, listParams, uriInfo);
            return ok(writer.toString());
        } catch (Exception e) {
            logger.error(ERROR_OCCURRED_WHILE_PROCESSING_THE_REQUEST, e);
            return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
        }
    }

    @Override
    public Response enableResourceGroupAllocatableFlag(HttpServletRequest servletRequest, Request request, int apiVersion, Long resourceGroupId) {
        // Shares updateResourceGroupAllocatableFlag with the disable endpoint; only the boolean
        // differs.
        return updateResourceGroupAllocatableFlag(servletRequest, apiVersion, resourceGroupId, true);
    }

    @Override
    public Response disableResourceGroupAllocatableFlag(HttpServletRequest servletRequest, Request request, int apiVersion, Long resourceGroupId) {
        return updateResourceGroupAllocatableFlag(servletRequest, apiVersion, resourceGroupId, false);
    }

    /**
     * Steps run in order: permission and request validation, missing id (400), group lookup (404),
     * queuing-disabled check (403), then the update. The first failing step decides the response.
     */
    public Response updateResourceGroupAllocatableFlag(HttpServletRequest servletRequest, int apiVersion, Long resourceGroupId, boolean allocatable) {
        Response response = validateRequest(servletRequest, apiVersion, UPDATE_PERMISSION);
        if (null != response)
            return response;
        // This comes after validateRequest, so a caller failing validation gets that response even
        // when no id was given.
        if (resourceGroupId == null) {
            return RestExceptionUtil
                    .createBadRequestResponse("Resource group id paramater is required");
        }
        try {
            ResourceGroup resourceGroup = getService().getResourceGroup(resourceGroupId);
            // Queuing is checked per resource type, using the system id of the type attached to
            // the group that was just loaded.
            if (getInternalResourceService().isResourceQueuingDisabled(resourceGroup.getResourceType().getSystemId())) {
                return RestExceptionUtil
                        .createForbiddenResponse("Operation not allowed since queuing is disabled for Resource Type associated with given Resource Group");
            }
            List<ResourceGroup> resourceGroupList = getService().setResourceGroupQueueAllocatability(resourceGroupId, allocatable);
            Writer writer = new StringWriter();
            // Only the first group in the returned list is written; an empty list would throw here
            // and be reported as a 500.
            writeObject(resourceGroupList.get(0), writer, RepresentationDetail.FULL);
            return ok(writer.toString());
        } catch (FinderException fe) {
            return RestExceptionUtil.createNotFoundResponse(fe.getMessage());
        } catch (Exception e) {
            logger.error(ERROR_OCCURRED_WHILE_PROCESSING_THE_REQUEST, e);
            return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
        }
    }

    private List<Resource> getResources(Long resourceGroupId) {
        return getService().getResourcesByGroup(resourceGroupId);
    }

    private List<ResourceGroup> getResourceGroups(String display) {
        List<ResourceGroup> list = null;
        // The constant is on the left so a null display falls through to all groups instead of
        // throwing.
        if ("ui".equals(display)) {
            list = getService().getVisibleResourceGroups();
        } else {
            list = getService().getAllResourceGroups();
        }
        // Sorts the service's list in place by lower-cased name, so "beta", "Alpha" becomes
        // "Alpha", "beta". A group with a null name would throw here, and the caller turns that
        // into a 500.
        Collections.sort(list, Comparator.comparing(o -> o.getName().toLowerCase()));
        return list;
    }

    private List<Resource> getResourcesByGroupName(String resourceGroupName) {
        // Plain delegation; the caller catches only Exception, so any failure here is reported as
        // a 500.
        return getService().getResourcesByGroupName(resourceGroupName);
    }
}
