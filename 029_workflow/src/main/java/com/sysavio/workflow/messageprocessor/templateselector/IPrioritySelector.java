package com.sysavio.workflow.messageprocessor.templateselector;

import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.message.WorkflowMessage;

/**
 * Picks a process priority for one selection, given the message it came from.
 */
public interface IPrioritySelector {

	/**
	 * Returns the priority for given selector output
	 */
	ProcessPriority getPriority(SelectorOutput selectorOutput, WorkflowMessage message);
}
