package com.sysavio.workflow.messageprocessor.templateselector;

import com.sysavio.workflow.message.WorkflowMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The default implementation of a template selector.
 * This selector passes all key-value pairs from the message to the
 * selected process as template variables.
 *
 */
public class DefaultTemplateSelector extends AbstractTemplateSelector
{
    /**
     * Always returns a one-element list. The selection key is the message's UID, and every message
     * parameter is passed on as a template variable.
     */
    public List<SelectorOutput> selectTemplates(WorkflowMessage message)
	throws TemplateSelectionException
    {
	SelectorOutput so = new SelectorOutput();
	so.setSelectionKey(message.getMessageUID().getUID());
	so.setTemplateVariables(getAllParamsFromMessage(message));

	ArrayList<SelectorOutput> soList = new ArrayList<SelectorOutput>();
	soList.add(so);

	return soList;
    }
}
