package com.sysavio.workflow.util.resource;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.IInternalResourceService;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Internal resource service
 * 
 */
public class InternalResourceService  implements IInternalResourceService {
    /**
     * Built by start(). needsResource must not be called before start, because this is still null.
     */
    private Set<Long> resourceGroupIds;
    private Collection<String> systemIds;
    private static final Logger LOGGER = Logger.getLogger(InternalResourceService.class);
    
    
    public InternalResourceService(Collection<String> systemIds) {
        this.systemIds = systemIds;
    }
    
    /**
     * Check whether the resource group needs a resource, i.e. is not one of the internal resource groups
     * 
     * @param resourceGroupId long Group ID associated with the request
     */
    public boolean needsResource(long resourceGroupId) {
        // True for any group not collected at start, including groups created afterwards.
        return !resourceGroupIds.contains(resourceGroupId);
    }

    /**
     * Initialize all resource groups based on resource types that support internal resources
     */
    public void start() {
        // A fresh set is used on each start, so restarting rebuilds the list from current data.
        resourceGroupIds = new HashSet<Long>();
        
        for (String systemId : systemIds) {
            buildResourceGroupList(systemId);
        }
    }

    /**
     * stop service and clear out all the resource group id's
     */
    public void stop() {
        // After stop the set is empty, so needsResource returns true for every group.
        resourceGroupIds.clear();
    }
    
    /**
     * Gets the bean name of the service
     * 
     * @return String Bean name of this type
     */
    public String getServiceName() {
        return "resource-internal-service";
    }
    
    /**
     * Get resource groups associated with the system id and then add the ids to the list of resource group based on the system ids.
     * 
     * @param systemID String Specifies the resource type by system id
     */
    private void buildResourceGroupList(String systemID) {
        // ResourceManagement must be registered before this service starts.
        ResourceManagement service = (ResourceManagement) ServiceRegistry.getDefault().lookup(ResourceManagement.class);
        // Find the resource type for the system id
        ResourceType resourceType = service.getResourceTypeBySystemId(systemID);
        if (resourceType == null) {
            // Unknown system ids are skipped silently.
            return;
        }
        // Get all resource groups based on the resource type
        long resourceTypeId = resourceType.getId();
        List<ResourceGroup> resourceGroups = service.getResourceGroupsByResourceType(resourceTypeId);

        for (ResourceGroup g : resourceGroups) {
            LOGGER.debug("for " + systemID + " added " + g.getName());
            // The set drops ids already added for another system id.
            resourceGroupIds.add(g.getId());
        }
    }
}
