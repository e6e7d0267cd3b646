package com.sysavio.workflow.driver.message.selector;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.messageprocessor.templateselector.AbstractTemplateSelector;
import com.sysavio.workflow.messageprocessor.templateselector.SelectorOutput;
import com.sysavio.workflow.messageprocessor.templateselector.TemplateSelectionException;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class DefaultTemplateSelector is used when no client template selector class has been configured.
 * It selects by the message UID and passes all message parameters as template variables.
 */
public class DefaultTemplateSelector extends AbstractTemplateSelector {

    /* (non-Javadoc)
     * @see com.sysavio.workflow.messageprocessor.templateselector.ITemplateSelector#selectTemplates(com.sysavio.workflow.message.WorkflowMessage)
     */
    @Override
    public List<SelectorOutput> selectTemplates(WorkflowMessage workflowMessage) throws TemplateSelectionException {
        // Always returns exactly one output, keyed by the message UID, so the template must be
        // matched by that UID.
        SelectorOutput so = new SelectorOutput();
        so.setSelectionKey(workflowMessage.getMessageUID().getUID());
        // Every message parameter becomes a template variable, with no filtering.
        so.setTemplateVariables(getAllParamsFromMessage(workflowMessage));
        List<SelectorOutput> soList = new ArrayList<SelectorOutput>();
        soList.add(so);
        return soList;
    }

}
