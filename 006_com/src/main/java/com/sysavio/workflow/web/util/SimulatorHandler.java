package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.pluginmanager.PluginManagement;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Switches the simulated mode of the resource types from the simulate-response page: a resource
 * type is simulated when the submitted parameters hold its name with the value "true" or "on",
 * and is not otherwise.
 */
public class SimulatorHandler {
    private static final Logger logger = Logger.getLogger(SimulatorHandler.class);

    public void handle(Map<?, ?> parameters) {
        PluginManagement pluginManagement = ServiceRegistry.getDefault().lookup(PluginManagement.class);
        for (ResourceTypeDescriptor descriptor : pluginManagement.getResourceTypeDescriptors()) {
            boolean simulated = isOn(parameters.get(descriptor.getName()));
            descriptor.setSimulated(simulated);
            logger.info("Resource type " + descriptor.getName() + " simulated: " + simulated);
        }
    }

    private boolean isOn(Object value) {
        String text = value instanceof String[] ? (((String[]) value).length > 0 ? ((String[]) value)[0] : null)
                : (String) value;
        return "true".equalsIgnoreCase(text) || "on".equalsIgnoreCase(text);
    }
}
