/*
 * Reads a resource description from the request body and copies it onto an existing Resource
 * entity. deserialize maps the body to the given JSON class. getEntity then sets the plain fields,
 * the administration state, the group membership and the resource type. It looks up groups and
 * types through the ResourceManagement service from the default registry.
 */
package com.sysavio.workflow.rest.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class ResourceDeserializer extends AbstractDeserializer<JSONResource, Resource> {

    public ResourceDeserializer(HttpServletRequest servletRequest) {
        super(servletRequest);
    }

    @Override
    public Resource getEntity(JSONResource jsonResource, Resource resource) throws IOException {
        resource.setName(jsonResource.getName());
        resource.setConnectionString(jsonResource.getConnectionString());
        // A non-empty state is uppercased before valueOf, so "offline" matches OFFLINE; an unknown
        // name makes valueOf throw IllegalArgumentException. A null or empty state defaults to
        // ONLINE.
        if ( jsonResource.getAdminState() != null && ! jsonResource.getAdminState().isEmpty() ) {
            resource.setAdministrationState(ResourceState.valueOf(jsonResource.getAdminState().toUpperCase()));
        } else {
            resource.setAdministrationState(ResourceState.ONLINE);
        }
        resource.setFunctionalType(jsonResource.getFunctionalType());
        resource.setHeartbeatConnectionString(jsonResource.getHeartbeatConnectionString());
        resource.setHeartbeatFrequency(jsonResource.getHeartbeatFrequency());
        resource.setMaxConcurrentUsers(jsonResource.getMaxConcurrentUsage());
        resource.setIgnoreTimeout(jsonResource.isIgnoreTimeout());
        Set<Map<String, String>> groupNames = jsonResource.getresourceGroups();
        List<ResourceGroup>allGroups = getService().getAllResourceGroups();
        // Membership is rebuilt from scratch. Only groups that already exist and whose name
        // appears under a "name" key in the request are added back; names that match no existing
        // group are ignored.
        resource.removeAllResourceGroups();
        for (ResourceGroup group : allGroups) {
            for (Map<String, String> name : groupNames) {
                if (name.get("name").equals(group.getName())) {
                    resource.addResourceGroup(group);
                    // Stops at the first matching entry, so each existing group is added at most
                    // once even when its name is listed twice.
                    break;
                }
            }
        }

        List<ResourceType> resourceTypes = getService().getAllResourceTypes();
        // The first type whose name equals the requested name is assigned. If none matches, the
        // resource keeps its current type.
        for (ResourceType resourceType : resourceTypes) {
            if ( !resourceType.getName().equals(jsonResource.getResourceTypeName()) ) {
                continue;
            }
            resource.setResourceType(resourceType);
            // For a matched type whose system id is "04", the user name is set to the resource
            // name.
            if("04".equals(resourceType.getSystemId())) {
                resource.setUserName(jsonResource.getName());
            }
            break;
        }
        return resource;
    }

    @Override
    public JSONResource deserialize(Class<JSONResource> jsonResource) throws Exception {
        return new ObjectMapper().readValue(getRequestBody(), jsonResource);
    }

    /**
     * Protected, so a subclass can supply a different ResourceManagement.
     */
    protected ResourceManagement getService() {
        return ServiceRegistry.getDefault().lookup(ResourceManagement.class);
    }
}
