/*
 * Checks resource-group plugin data in two separate ways and turns any problems into a
 * FailureDescriptor, or returns null when there are none. validateDescriptor runs every field
 * check on a ResourceGroupDescriptor that is already built and gathers all the messages instead of
 * stopping at the first. validateExtension instead reads the plugin framework's integrity report
 * and keeps only the error items whose source is the extension or its declaring plugin. Both paths
 * tag the failure with the plugin and extension ids, and where available the system id and name.
 * All members are static.
 */
package com.sysavio.workflow.pluginmanager.util;

import com.sysavio.workflow.pluginmanager.entities.FailureDescriptor;
import com.sysavio.workflow.pluginmanager.entities.ResourceGroupDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.Extension.Parameter;
import org.java.plugin.registry.IntegrityCheckReport;
import org.java.plugin.registry.IntegrityCheckReport.ReportItem;
import org.java.plugin.registry.IntegrityCheckReport.Severity;

public class ResourceGroupPluginValidator {
	
	private static final Logger LOGGER = Logger.getLogger(ResourceGroupPluginValidator.class);
	/**
	 * String.matches must match the whole string, so this allows exactly two alphanumeric
	 * characters: "A7" passes, while "A", "A7B" and "A-" fail.
	 */
	private static final String SYSTEM_ID_REGEX = "\\p{Alnum}{2}";
	
	private ResourceGroupPluginValidator() {
		// this class is a static utility class
	}
	
		
	/**
	 * Messages keep the order of the checks below, with the duplicate-name message first when
	 * alreadyExists is true. For example, a descriptor with system id "ABC" and a null name yields
	 * two messages.
	 */
	public static FailureDescriptor validateDescriptor(ResourceGroupDescriptor descriptor, boolean alreadyExists)
	{
		LOGGER.debug("Entering method...");
		String message = null;
		List<String> errorMessages = new ArrayList<String>();
		
		if (alreadyExists)
		{
			errorMessages.add("Resource Group with name: " + descriptor.getName() + " is already defined.");
		}
		
		if ((message = validateSystemId(descriptor.getSystemId())) != null)
		{
			errorMessages.add(message);
		}
		
		message = null;
		if ((message = validateName(descriptor.getName())) != null)
		{
			errorMessages.add(message);
		}
		
		message = null;
		if ((message = validateAccessLevel(descriptor.getAccessLevel())) != null)
		{
			errorMessages.add(message);
		}
		
		message = null;
		if ((message = validateInternallyAcquired(descriptor.getIsInternallyAcquired())) != null)
		{
			errorMessages.add(message);
		}
		
		// An empty list means every check passed, and the caller receives null instead of a
		// descriptor.
		if (errorMessages.size() > 0) {
			return createFailureDescriptor(descriptor, errorMessages);
		}
		
		return null;
	}
	
	/**
	 * Gives a single-message failure worded the same as the alreadyExists check in
	 * validateDescriptor.
	 */
	public static FailureDescriptor createDuplicateKeyFailureDescriptor(ResourceGroupDescriptor descriptor)
	{
		List<String> messages = new ArrayList<String>();
		messages.add("Resource Group with name: " + descriptor.getName() + " is already defined.");
		return createFailureDescriptor(descriptor, messages);
	}
	
	/**
	 * The descriptor's system id goes into the failure's id field, so failures from both paths
	 * carry the same kinds of identifiers.
	 */
	private static FailureDescriptor createFailureDescriptor(ResourceGroupDescriptor descriptor, List<String> messages)
	{
		FailureDescriptor fd = new FailureDescriptor(messages);
		fd.setId(descriptor.getSystemId());
		fd.setPluginId(descriptor.getPluginId());
		fd.setExtensionId(descriptor.getExtensionId());
		fd.setName(descriptor.getName());
		return fd;
	}

	/**
	 * Only null is rejected, so any non-null value passes.
	 */
	private static String validateInternallyAcquired(Boolean isInternallyAcquired)
	{
		if (isInternallyAcquired == null)
		{
			return "IsInternallyAcquired cannot be blank or just spaces.";
		}
		
		return null;
	}

	/**
	 * Only null is rejected, so any non-null string passes, including an empty one.
	 */
	private static String validateAccessLevel(String accessLevel)
	{
		if (accessLevel == null)
		{
			return "Access Level cannot be blank or just spaces.";
		}
		
		return null;
	}

	private static String validateSystemId(String systemId)
	{
		// The null check comes before matches so that a missing id gets its own message instead of
		// throwing.
		if (systemId == null)
		{
			return "System ID cannot be blank or just spaces.";
		}
		else if (!systemId.matches(SYSTEM_ID_REGEX))
		{
			return "System ID must be exactly 2 characters, and contain only alphanumeric values.";
		}
		
		return null;
	}

	/**
	 * Only null is rejected, so any non-null string passes.
	 */
	private static String validateName(String name)
	{
		if (name == null)
		{
			return "Name cannot be blank or just spaces.";
		}
		
		return null;
	}

	/**
	 * Perform validation specific to the plugin manager, reporting the framework validation errors
	 * that relate directly to the extension or its plugin.
	 * 
	 * @param extension - the extension that will be validated
	 * @param report - the framework integrity check report
	 * @return the failure descriptor that will represent the validation failures
	 */
	public static FailureDescriptor validateExtension(Extension extension, IntegrityCheckReport report) {
		// A valid extension yields an empty message list, so this returns null.
		LOGGER.debug("Entering method...");
		
		List<String> messages = getFrameworkValidationFailureMessages(extension, report);

		return prepareFailureDescriptor(extension, messages);
	}

	
// friendly helper methods
	
	private static List<String> getFrameworkValidationFailureMessages(Extension extension, IntegrityCheckReport report) 
	{
		List<String> validationFailureMessages = new ArrayList<String>();
		
		// When the framework marks the extension valid, the report is not read at all.
		if (!extension.isValid())
		{			
			// This generic message makes the list non-empty for every invalid extension, so a
			// failure descriptor is produced even when no report item matches.
			validationFailureMessages.add("The Plugin Extension has failed framework validation.");
			
			for (ReportItem item : report.getItems()) {
				
				// we are going to exclude all non-error items
				if (item.getSeverity() != Severity.ERROR) {
					continue;
				}

				String sourceId = null;
				// An item with no source keeps sourceId null. Neither id equals null, so the check
				// below drops that item.
				if (item.getSource() != null) {
					sourceId = item.getSource().getId();
				}

				// we are only interested in validation failures that are directly related to the extension, or its plugin
				String pluginId = extension.getDeclaringPluginDescriptor().getId();
				String extensionId = extension.getId();
				// An item is kept only when its source id equals the extension id or the declaring
				// plugin id.
				if (!extensionId.equals(sourceId) && !pluginId.equals(sourceId)) {
					continue;
				}
				
				validationFailureMessages.add(item.getMessage());
			}
		}
		
		return validationFailureMessages;
	}
	
	private static FailureDescriptor prepareFailureDescriptor(Extension extension, List<String> messages) {
		FailureDescriptor result = null;

		if (messages.size() > 0) {
			result = new FailureDescriptor();
			result.setPluginId(extension.getDeclaringPluginDescriptor().getId());
			result.setExtensionId(extension.getId());
			
			Parameter param = extension.getParameter("systemId");
			// A raw value that is missing, empty or only whitespace leaves the id unset instead of
			// storing a blank one.
			if (param != null && param.rawValue().trim().length() > 0) {
				result.setId(param.valueAsString());
			}
			
			param = extension.getParameter("name");
			if (param != null && param.rawValue().trim().length() > 0) {
				result.setName(param.valueAsString());
			}

			result.setErrorMessages(messages);
			result.setSummaryMessage("The Plugin Extension has failed basic validation.");
		}
		return result;
	}
}
