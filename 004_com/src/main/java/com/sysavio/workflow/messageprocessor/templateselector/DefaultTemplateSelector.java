package com.sysavio.workflow.messageprocessor.templateselector;

import com.sysavio.workflow.message.WorkflowMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Default TemplateSelector implementation. 
 * <p>
 * This implementation passes all of the message contents to the template,
 * keyed by the message UID.
 */
public class DefaultTemplateSelector extends AbstractTemplateSelector {



    /**
     * 
     * Selects all of the templates and values based on message and it's payload.
     * 
     * @param message
     *            message containing all of the information
     * @return a list holding a single selector output with the message payload
     * @throws TemplateSelectionException
     *             if the templates cannot be selected
     */
    @Override
    public List<SelectorOutput> selectTemplates(WorkflowMessage message) throws TemplateSelectionException {
        SelectorOutput so = new SelectorOutput();
        // The message UID is the selection key, so every message with the same UID selects the
        // same template.
        so.setSelectionKey(message.getMessageUID().getUID());
        so.setTemplateVariables(getAllParamsFromMessage(message));
        
        ArrayList<SelectorOutput> soList = new ArrayList<SelectorOutput>();
        // The result always holds exactly one output and is never empty.
        soList.add(so);
        return soList;
    }
}
