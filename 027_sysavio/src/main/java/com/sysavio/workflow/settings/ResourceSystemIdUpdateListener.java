/*
 * When the workflow application settings change, passes the string under
 * com.sysavio.workflow.resource.systemids to the internal resource service, which resets its
 * resource types.
 */
package com.sysavio.workflow.settings;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.util.resource.InternalResourceService;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Update the resource system Id name to system ID map when edit the domain system id.
 *
 */
public class ResourceSystemIdUpdateListener implements ISettingUpdateListenter {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceSystemIdUpdateListener.class);
    private static final String WORKFLOW_APPLICATION_PATH = "com.sysavio.workflow.application";
    private static final String RESOURCE_TYPE_IDS = "com.sysavio.workflow.resource.systemids";

    @Override
    public String getPath() {

        return WORKFLOW_APPLICATION_PATH;
    }

    @Override
    public void changed(Map<String, String> setting) {
        // The service is looked up on every notification, before the value is checked, including
        // notifications that end at the empty check.
        InternalResourceService service = ServiceRegistry.getDefault().lookup(InternalResourceService.class);
        String resourceTypeIds = setting.get(RESOURCE_TYPE_IDS);

        // A null or empty value leaves the current resource types in place and only logs a
        // warning. changed still returns normally, so the notification service keeps the cached
        // setting and does not re-notify on the next run.
        if (StringUtils.isEmpty(resourceTypeIds) ) {
            LOGGER.warn("Get resource type ids config failed, the RESOURCE_TYPE_IDS = {}", resourceTypeIds);
            return;
        }
        LOGGER.debug("Update RESOURCE_TYPE_IDS config {}", resourceTypeIds);
        service.resetResourceTypes(resourceTypeIds);
    }
}
