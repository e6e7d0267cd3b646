package com.sysavio.workflow.pluginmanager.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.java.plugin.registry.Extension;
import org.java.plugin.registry.Extension.Parameter;
import org.java.plugin.registry.IntegrityCheckReport;
import org.java.plugin.registry.IntegrityCheckReport.ReportItem;

/**
 * The utility class used to validate {@link Extension Plugin Extensions} for
 * ResourceTypes.
 * 
 */
public final class ResourceTypeExtensionValidator {
	private ResourceTypeExtensionValidator() {
		/*
		 * The private default constructor hides the implicit default public
		 * no-arg constructor, prohibiting instantiation.
		 */
	}

	/**
	 * Validate the given {@link Extension Plugin Extension} has the required
	 * structure to be used by the Resource Manager.
	 * 
	 * @param extension
	 *            the extension to be validated
	 * @param report
	 *            the report from the framework plugin validation
	 * @return a list containing error messages occurred during the validation
	 */
	public static List<String> validate(Extension extension, IntegrityCheckReport report) {
		List<String> result = new ArrayList<String>();

		validateExtension(extension, report, result);
		// Communication checks run only when framework validation added no message, so an
		// extension that fails the framework checks reports only those errors.
		if (result.size() == 0) {
			validateCommunication(extension, result);
		}

		return result;
	}

	private static void validateExtension(Extension extension, IntegrityCheckReport report, List<String> result) {
		if (!extension.isValid()) {
			result.add("The Plugin Extension has failed framework validation.");
			// Only ERROR items are copied, and only those whose source id equals this extension's
			// id or its declaring plugin's id. An item without a source gives a null id, which
			// never matches.
			for (ReportItem item : report.getItems()) {
				if (item.getSeverity() != IntegrityCheckReport.Severity.ERROR) {
					continue;
				}

				String sourceId = item.getSource() != null ? item.getSource().getId() : null;
				String pluginId = extension.getDeclaringPluginDescriptor().getId();
				String extensionId = extension.getId();
				if (extensionId.equals(sourceId) || pluginId.equals(sourceId)) {
					result.add(item.getMessage());
				}
			}
		}
	}

	private static void validateCommunication(Extension extension, List<String> result) {
		Parameter param = extension.getParameter("communication");
		if (param != null) {
			// Expects the "adaptor" and "messages" subparameters whenever "communication" is
			// present; if either is absent, the check that follows throws NullPointerException.
			Parameter subparam = param.getSubParameter("adaptor");
			validateAdaptor(subparam, result);

			subparam = param.getSubParameter("messages");
			validateMessageUIDs(subparam, result);
		}
	}

	private static void validateAdaptor(Parameter parameter, List<String> result) {
		Parameter customParam = parameter.getSubParameter("custom");
		Parameter defaultParam = parameter.getSubParameter("default");

		boolean isCustom = customParam != null;
		boolean isDefault = defaultParam != null;
		// Exactly one of 'custom' and 'default' must be present. Equal flags mean both or neither
		// are present.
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

	private static void validateMessageUIDs(Parameter parameter, List<String> result) {
		Collection<Parameter> messageParams = parameter.getSubParameters("message");
		List<String> uidValues = new ArrayList<String>();
		List<String> duplicates = new ArrayList<String>();

		for (Parameter messageParam : messageParams) {
			Parameter uidParam = messageParam.getSubParameter("uid");
			String uid = uidParam.valueAsString();
			// Each repeated uid is reported once, however often it recurs. For example, uids a, b,
			// a, a give a single message for a.
			if (uidValues.contains(uid) && !duplicates.contains(uid)) {
				duplicates.add(uid);
			}
			uidValues.add(uid);
		}
		for (String uid : duplicates) {
			result.add(new StringBuilder("The Message UID: ").append(uid).append(" is not uniquely assigned to a message.").toString());
		}
	}
}
