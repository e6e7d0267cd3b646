/*
 * Static check that a workflow message has a Command section; Spring's Assert throws
 * IllegalArgumentException when it is missing.
 */
package com.sysavio.workflow.driver.message.queue;

import com.sysavio.workflow.message.WorkflowMessage;

import org.springframework.util.Assert;

public class WorkflowMessageValidator {
	private WorkflowMessageValidator(){
	}

	public static void validate(WorkflowMessage document) {
		Assert.notNull(document.getCommand(), "Cannot find Command section in xml");
	}
}
