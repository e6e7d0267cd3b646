package com.sysavio.workflow.pluginmanager.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.java.plugin.registry.Extension;
import org.java.plugin.registry.IntegrityCheckReport;

/**
 * Static class used to validate the Extensions that contribute to the 
 * Resource Type Extension Point.
 */
public final class ResourceTypeExtensionValidator {

    /**
     * Private Constructor to prevent instantiation.
     */
    private ResourceTypeExtensionValidator() { }

    /**
     * Validate the Extension that contributes to the Resource Type Extension Point.
     * @param extension The Extension that extends the Resource Type Extesion Point
     * @param report the {@link IntegrityCheckReport} provided during Plugin Framework startup.
     * @return a List of Error Strings; an empty list indicates
     *          that there were no errors found.
     */
    public static List<String> validate(final Extension extension, final IntegrityCheckReport report) {
        List<String> result = new ArrayList<String>();
        validateExtension(extension, report, result);
        // The communication checks run only when framework validation added nothing. An invalid
        // extension is never checked further, so the caller sees framework errors alone.
        if (result.size() == 0) {
            validateCommunication(extension, result);
        }
        return result;
    }

    /**
     * Basic sanity validation of the Extension that extends the Resource Type Extension Point.
     * Verifies a priori that the Extension itself is valid.
     * @param extension The Extension at hand.
     * @param report The Integrity Check Report that was provided during Plugin Framework Startup.
     * @param result Output parameter that receives any errors found during validation.
     */
    private static void validateExtension(final Extension extension, 
                                            final IntegrityCheckReport report, 
                                            final List<String> result) {
        // Report items are collected only for an invalid extension. A valid extension adds no
        // errors, even when the report holds errors raised by other sources.
        if (!extension.isValid()) {
            result.add("The Plugin Extension has failed framework validation.");

            for (IntegrityCheckReport.ReportItem item : report.getItems()) {
                // Only ERROR items are copied into the result. Warnings and informational items
                // are skipped.
                if (item.getSeverity() != IntegrityCheckReport.Severity.ERROR) continue;

                // An item with no source yields a null id. That never equals either id below, so
                // the item is skipped.
                String sourceId = ((item.getSource() != null) ? item.getSource().getId() : null);
                String pluginId = extension.getDeclaringPluginDescriptor().getId();
                String extensionId = extension.getId();

                // An item belongs to this extension when its source is the extension itself or the
                // plugin that declares it.
                if (extensionId.equals(sourceId) || pluginId.equals(sourceId)) {
                    result.add(item.getMessage());

                }
            }
        }
    }

    /**
     * Sanity validation of the Communication section of the Resource Type Extension Point Extension.
     * The following aspects are validated:
     *  1. The Adaptor configuration must have either a default or custom adaptor declared (not both).
     *  2. The Message UID's must be unique.
     * @param extension The Extension that is contributing to the Resource Type Extension Point.
     * @param result Output parameter that receives any errors found during validation.
     */
    private static void validateCommunication(final Extension extension, final List<String> result) {
        Extension.Parameter param = extension.getParameter("communication");

        // An extension without a "communication" parameter passes with no further checks.
        if (param != null) {
            //-- Validate the adaptor configuration
            validateAdaptor(param.getSubParameter("adaptor"), result);

            //-- Validate the messages defined
            validateMessageUIDs(param.getSubParameter("messages"), result);
        }
    }

    /**
     * Ensure that the adaptor configuration is valid. 
     * i.e. We have one of "custom" or "default" adaptors specified and not both.
     * @param parameter Sub-Parameter for the adaptor of the Extension
     * @param result Output parameter that receives any errors found during validation.
     */
    private static void validateAdaptor(final Extension.Parameter parameter, final List<String> result) {
        Extension.Parameter customParam = parameter.getSubParameter("custom");
        Extension.Parameter defaultParam = parameter.getSubParameter("default");

        boolean isCustom = customParam != null;
        boolean isDefault = defaultParam != null;

        // Equal flags mean both are present or neither is. Exactly one of "custom" or "default" is
        // the only passing case.
        if (isCustom == isDefault) {
            if (isCustom) {
                String msg = "The Adaptor configuration cannot contain both 'default' and 'custom' parameters.";
                result.add(msg);
            } else {
                String msg = "The Adaptor configuration must contain one of 'default' or 'custom' parameters.";
                result.add(msg);
            }
        }
    }

    /**
     * Ensure that the MessageUID's specified do not overlap.
     * @param parameter Sub-Parameter for the messages of the Extension
     * @param result Output parameter that receives any errors found during validation.
     */
    private static void validateMessageUIDs(final Extension.Parameter parameter, final List<String> result) {
        Collection<Extension.Parameter> messageParams = parameter.getSubParameters("message");

        List<String> uidValues = new ArrayList<String>();
        List<String> duplicates = new ArrayList<String>();

        for (Extension.Parameter messageParam : messageParams) {
            Extension.Parameter uidParam = messageParam.getSubParameter("uid");

            String uid = uidParam.valueAsString();
            // Each repeated uid is reported once, however often it appears. For uids a, b, a, a,
            // duplicates is [a] and one message is added.
            if (uidValues.contains(uid) && !duplicates.contains(uid)) {
                duplicates.add(uid);
            }

            uidValues.add(uid);
        }

        for (String uid : duplicates) {
            result.add("The Message UID: " + uid + " is not uniquely assigned to a message.");
        }
    }
}
