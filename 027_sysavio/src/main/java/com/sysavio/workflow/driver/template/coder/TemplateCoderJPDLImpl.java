package com.sysavio.workflow.driver.template.coder;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.driver.template.ITemplateCoder;

/**
 * Jbpm Impl for Process Definition Encode/Decoder
 *
 */
public class TemplateCoderJPDLImpl implements ITemplateCoder {

    @Override
    public String encode(WorkflowTemplate template) {
        // encoding to JPDL is not supported
        return null;
    }

    @Override
    public WorkflowTemplate decode(String content) {
        JpdlXmlProcessDefinitionParser jpdlParser = new JpdlXmlProcessDefinitionParser();
        return jpdlParser.parseToTemplate(content);
    }

}
