package com.sysavio.workflow.util.resource;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.settings.ISettingsProvider;
import com.sysavio.workflow.core.settings.SettingsPluginLoader;
import com.sysavio.workflow.resourcemanager.IInternalResourceService;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.internal.allocation.ResourceAllocationService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Tracks the resource groups of the configured internal resource types.
 */
public class InternalResourceService implements IInternalResourceService {

    /**
     * Stores resource group ids.
     */
    private Set<Long> resourceGroupIds;
    /**
     * The configured resource type system ids.
     */
    private Collection<String> systemIds = Collections.emptySet();
    /**
     * Logs under the ResourceAllocationService category, not this class's name.
     */
    private static final Logger logger = Logger.getLogger(ResourceAllocationService.class);
    /**
     * Holds a comma-separated list of resource type system ids.
     */
    private static final String RECOURCE_TYPE_IDS = "com.sysavio.workflow.resource.systemids";
    public static final String PLUGIN_SETTINGS_PATH = "com.sysavio.workflow.application";

    /**
     * Returns the service name.
     *
     * @return the service name
     */
    @Override
    public String getServiceName() {
        return ("resource-internal-service");
    }

    /**
     * Collects the resource group ids of the configured resource types.
     */
    @Override
    public void start() {
        // A fresh set is built on each start, so ids from an earlier run are dropped.
        resourceGroupIds = new HashSet<Long>();
        systemIds = getResourceTypes();
        for (String systemId : systemIds) {
            buildResourceGroupList(systemId);
        }
    }

    /**
     * Takes a new comma-separated list of resource type system ids and collects their resource
     * group ids again.
     */
    public synchronized void resetResourceTypes(String resourceTypeIds) {
        resourceGroupIds = new HashSet<Long>();
        systemIds = Arrays.asList(resourceTypeIds.split(","));
        for (String systemId : systemIds) {
            buildResourceGroupList(systemId);
        }
    }

    /**
     * ResourceManagement must already be registered. A system id with no matching resource type is
     * skipped silently.
     */
    private void buildResourceGroupList(String systemID) {
        ResourceManagement service = ServiceRegistry.getDefault().
                lookup(ResourceManagement.class);
        ResourceType resourceType = service.getResourceTypeBySystemId(systemID);
        if (resourceType == null) {
            return;
        }
        long resourceTypeId = resourceType.getId();
        List<ResourceGroup> resourceGroups = service.getResourceGroupsByResourceType(resourceTypeId);
        for (ResourceGroup g : resourceGroups) {
            logger.debug("for " + systemID + " added " + g.getName());
            resourceGroupIds.add(g.getId());
        }
    }

    private Collection<String> getResourceTypes() {
        SettingsPluginLoader settingsPluginLoader = new SettingsPluginLoader();
        ISettingsProvider provider = settingsPluginLoader.createSettingsProvider();
        if (provider == null) {
            return Collections.emptySet();
        }
        String property = loadPropertyFromPlugin(provider);
        if (property == null) {
            return Collections.emptySet();
        }
        // Splits on "," only, with no trimming, so "a, b" yields "a" and " b", and the second is
        // looked up with its leading space.
        return Arrays.asList(property.split(","));
    }

    /**
     * Clears the collected resource group ids.
     */
    @Override
    public void stop() {
        // Requires start to have run first, since the set is created there.
        resourceGroupIds.clear();
    }

    /**
     * Returns false only for groups of the configured internal types; any other id needs a
     * resource.
     */
    @Override
    public boolean needsResource(long resourceGroupId) {
        return !resourceGroupIds.contains(resourceGroupId);
    }

    /**
     * Queuing is disabled for the resource types whose groups need no resource.
     */
    @Override
    public boolean isResourceQueuingDisabled(String systemId) {
        return systemIds.contains(systemId);
    }

    /**
     * The group no longer needs a resource (it was made not allocatable).
     */
    @Override
    public void add(long resourceGroupId) {
        resourceGroupIds.add(resourceGroupId);
    }

    /**
     * The group needs a resource again (it was made allocatable).
     */
    @Override
    public void remove(long resourceGroupId) {
        resourceGroupIds.remove(resourceGroupId);
    }

    private String loadPropertyFromPlugin(ISettingsProvider provider) {
        // The value is cast to String, so a non-string entry fails here.
        return provider.getProperties(PLUGIN_SETTINGS_PATH).get(RECOURCE_TYPE_IDS);
    }

}
