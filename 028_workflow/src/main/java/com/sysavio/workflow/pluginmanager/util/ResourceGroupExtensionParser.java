/*
 * Turns a plugin framework Extension into a ResourceGroupDescriptor by copying its extension and
 * plugin ids, then each optional parameter that has non-blank text, and attaching the caller's
 * class loader. Parameters that are absent or blank leave the matching descriptor field as the
 * constructor set it.
 */
package com.sysavio.workflow.pluginmanager.util;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.pluginmanager.entities.ResourceGroupDescriptor;

import org.apache.log4j.Logger;
import org.java.plugin.registry.Extension;

public class ResourceGroupExtensionParser
{
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(ResourceGroupExtensionParser.class));

    /**
     * Private so the class is used only through its static method.
     */
    private ResourceGroupExtensionParser()
    {
    }

    /**
     * Reads each parameter by its fixed name, so a parameter spelled differently in the plugin
     * manifest is ignored.
     */
    public static ResourceGroupDescriptor parse(Extension extension, ClassLoader classLoader)
    {
        LOGGER.debug("Entering method...");

        ResourceGroupDescriptor descriptor = new ResourceGroupDescriptor();
        // Both ids are set unconditionally, even for an extension with no parameters.
        descriptor.setExtensionId(extension.getId());
        descriptor.setPluginId(extension.getDeclaringPluginDescriptor().getId());

        Extension.Parameter param = extension.getParameter("systemId");
        // The blank test uses the raw text, while the stored value comes from valueAsString; for
        // example, a systemId of "   " trims to length 0 and is skipped.
        if (param != null && param.rawValue().trim().length() > 0)
        {
            descriptor.setSystemId(param.valueAsString());
        }

        param = extension.getParameter("name");
        if (param != null && param.rawValue().trim().length() > 0)
        {
            descriptor.setName(param.valueAsString());
        }

        param = extension.getParameter("description");
        if (param != null && param.rawValue().trim().length() > 0)
        {
            descriptor.setDescription(param.valueAsString());
        }

        param = extension.getParameter("isInternallyAcquired");
        if (param != null && param.rawValue().trim().length() > 0)
        {
            // Stored as a parsed boolean rather than text.
            descriptor.setIsInternallyAcquired(param.valueAsBoolean());
        }

        param = extension.getParameter("allocationStrategyClass");
        if (param != null && param.rawValue().trim().length() > 0)
        {
            descriptor.setAllocationStrategyClass(param.valueAsString());
        }

        param = extension.getParameter("accessLevel");
        if (param != null && param.rawValue().trim().length() > 0)
        {
            descriptor.setAccessLevel(param.valueAsString());
        }

        param = extension.getParameter("functionalType");
        if (param != null && param.rawValue().trim().length() > 0)
        {
            descriptor.setFunctionalType(param.valueAsString());
        }

        param = extension.getParameter("imagePath");
        if (param != null && param.rawValue().trim().length() > 0)
        {
            descriptor.setImagePath(param.valueAsString());
        }

        // Set last and regardless of parameters; the loader is kept exactly as passed in.
        descriptor.setClassLoader(classLoader);

        return descriptor;
    }
}
