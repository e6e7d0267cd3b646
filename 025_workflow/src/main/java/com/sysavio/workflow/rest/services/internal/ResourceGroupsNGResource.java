/*
 * Updates a resource group through REST; for now only its queue allocatable flag can be changed.
 * updateResourceGroup runs the base request check with the modify permission, requires idOrName,
 * and delegates to getResponse. getResponse parses the body, resolves the group through
 * getResourceGroup, and refuses the change when queuing is disabled for the group's resource type.
 * Otherwise it applies the flag through ResourceManagement. Input problems come back as responses
 * from getResponse; lookup problems are thrown and mapped to 404 or 400 by the caller.
 */
package com.sysavio.workflow.rest.services.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.rest.services.IResourceGroupsNGResource;
import com.sysavio.workflow.rest.util.JSONResourceGroup;
import com.sysavio.workflow.rest.util.ResourceGroupDeserializer;
import com.sysavio.workflow.rest.util.RestExceptionUtil;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ResourceGroupsNGResource extends AbstractResourceGroupResource implements IResourceGroupsNGResource {

    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(ResourceGroupsNGResource.class));
    /**
     * This is the permission name passed to the base class's request validation for every update.
     */
    private static final String UPDATE_PERMISSION = "ResourceManagement_Modify";

    @Override
    public Response updateResourceGroup(HttpServletRequest servletRequest, Request request, String idOrName) {
        // A non-null result from validation is returned unchanged, before the path parameter or
        // body is examined.
        Response response = validateRequest(servletRequest, 1, UPDATE_PERMISSION);
        if (null != response) {
            return response;
        }

        // Only null or empty is rejected here; a blank string such as " " goes on and is looked up
        // as a name.
        if (Strings.isNullOrEmpty(idOrName)) {
            return RestExceptionUtil.createBadRequestResponse("Resource group idOrName paramater is required");
        }

        ResourceGroupDeserializer resourceGroupDeserializer = new ResourceGroupDeserializer(servletRequest);
        // FinderException, from an unknown id or name, gives 404. IllegalArgumentException,
        // including an ambiguous name or an id too large for a long, gives 400. Anything else is
        // logged and gives 500.
        try {
            return getResponse(idOrName, resourceGroupDeserializer);
        } catch (FinderException e) {
            return RestExceptionUtil.createNotFoundResponse(e.getMessage());
        } catch (IllegalArgumentException e) {
            return RestExceptionUtil.createBadRequestResponse(e.getMessage());
        } catch (Exception e) {
            logger.error("Error occurred while processing the request.", e);
            return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
        }
    }

    @VisibleForTesting
    Response getResponse(String idOrName, ResourceGroupDeserializer resourceGroupDeserializer) throws Exception {
        JSONResourceGroup jsonResourceGroup;
        try {
            // A body that isn't valid JSON is answered with 400 here rather than thrown, so it
            // never reaches the generic 500 handler.
            jsonResourceGroup = resourceGroupDeserializer.deserialize(JSONResourceGroup.class);
        } catch (JsonProcessingException jsonProcessingException) {
            return RestExceptionUtil.createBadRequestResponse("Parse request body failed: " + jsonProcessingException.getMessage());
        }

        // The body must carry allocatable. A body with only other fields is rejected with 400
        // before any lookup.
        if (Objects.isNull(jsonResourceGroup.getAllocatable())) {
            return RestExceptionUtil.createBadRequestResponse("only support update allocatable for now");
        }

        ResourceGroup resourceGroup = getResourceGroup(idOrName);

        // The check is done per resource type, using the group's type system id; when queuing is
        // disabled the answer is 403.
        if (getInternalResourceService().isResourceQueuingDisabled(resourceGroup.getResourceType().getSystemId())) {
            return RestExceptionUtil.createForbiddenResponse("Operation not allowed since queuing is disabled for Resource Type associated with given Resource Group");
        }

        // The flag is applied by the group's numeric id, even when the caller addressed the group
        // by name.
        getService().setResourceGroupQueueAllocatability(resourceGroup.getId(), jsonResourceGroup.getAllocatable());

        return ok("");
    }

    @VisibleForTesting
    ResourceGroup getResourceGroup(String idOrName) throws FinderException {
        if (StringUtils.isNumeric(idOrName)) {
            ResourceGroup resourceGroup = getService().getResourceGroup(Long.parseLong(idOrName));
            if (resourceGroup == null) {
                throw new FinderException(
                        String.format("Can not find resource group by group id %s", idOrName));
            }
            return resourceGroup;
        } else {
            // The name match scans every group and is exact and case-sensitive.
            List<ResourceGroup> resourceGroups = getService()
                    .getAllResourceGroups()
                    .stream()
                    .filter(r -> r.getName().equals(idOrName))
                    .collect(Collectors.toList());
            if (resourceGroups.isEmpty()) {
                throw new FinderException(
                        String.format("Can not find resource group by group name %s", idOrName));
            }
            // Duplicate names can't be resolved, so the caller is told to use the id instead.
            if (resourceGroups.size() > 1) {
                throw new IllegalArgumentException(
                        String.format(
                                "Found more than one resource group by name %s, please use id instead",
                                idOrName));
            }
            return resourceGroups.get(0);
        }
    }
}
