/*
 * Base for template selectors, giving subclasses the incoming message's parameter map to select
 * templates from.
 */
package com.sysavio.workflow.messageprocessor.templateselector;

import com.sysavio.workflow.message.WorkflowMessage;

import java.util.Map;

public abstract class AbstractTemplateSelector implements ITemplateSelector {

	
	protected Map<String, Object> getAllParamsFromMessage(WorkflowMessage message)
	{
		return message.getParameters();
	}

}
