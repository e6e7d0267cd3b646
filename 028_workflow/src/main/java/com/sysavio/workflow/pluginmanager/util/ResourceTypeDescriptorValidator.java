package com.sysavio.workflow.pluginmanager.util;

import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Validates a parsed resource type descriptor: its system id and name, as the resource group
 * descriptors are validated.
 */
public final class ResourceTypeDescriptorValidator {

	/** Exactly two letters or digits, as for resource groups. */
	private static final String SYSTEM_ID_REGEX = "\\p{Alnum}{2}";

	private ResourceTypeDescriptorValidator() {
		// this class is a static utility class
	}

	/**
	 * @param descriptor the descriptor to validate
	 * @return the error messages, empty when the descriptor is valid
	 */
	public static List<String> validate(ResourceTypeDescriptor descriptor) {
		List<String> result = new ArrayList<String>();

		String systemId = descriptor.getSystemId();
		if (systemId == null || systemId.trim().length() == 0) {
			result.add("System ID cannot be blank or just spaces.");
		} else if (!systemId.matches(SYSTEM_ID_REGEX)) {
			result.add("System ID must be exactly 2 characters, and contain only alphanumeric values.");
		}

		String name = descriptor.getName();
		if (name == null || name.trim().length() == 0) {
			result.add("Name cannot be blank or just spaces.");
		}

		return result;
	}
}
