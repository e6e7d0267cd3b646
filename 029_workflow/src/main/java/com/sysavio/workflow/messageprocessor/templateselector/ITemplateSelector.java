package com.sysavio.workflow.messageprocessor.templateselector;

import com.sysavio.workflow.message.WorkflowMessage;

import java.util.List;

/**
 * One message can yield several selections, each with its own key and variables.
 */
public interface ITemplateSelector {

	/**
	 * Selects templates for given message and returns the selection.
	 * Selection can also include template variables in {@link SelectorOutput}
	 * 
	 * @throws TemplateSelectionException
	 */
	List<SelectorOutput> selectTemplates(WorkflowMessage message) throws TemplateSelectionException;

}
