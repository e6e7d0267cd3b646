package com.sysavio.watchpoint.communication;

import com.sysavio.workflow.message.WorkflowMessage;

/**
 * Checks of the parameters that a device request must carry.
 */
public class Util {

	private Util() {
	}

	/**
	 * Throws IllegalArgumentException naming the first parameter of the message that is absent or
	 * an empty string.
	 */
	public static void validateRequired(WorkflowMessage message, String[] names) {
		for (String name : names) {
			Object value = message.getParameterValue(name);
			if (value == null || value.toString().trim().isEmpty()) {
				throw new IllegalArgumentException("Parameter " + name + " is required");
			}
		}
	}
}
