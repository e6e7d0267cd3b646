/*
 * Turns a JPDL XML process definition string into a WorkflowTemplate using the template reading
 * logic of AbstractTemplateReader. The string is stored in the processDefiniton field before the
 * inherited read() runs. That field is what the overridden getInputStream serves as a stream.
 * Because of this, the setter has to be called before read(), and the field stays set after
 * parsing.
 */
package com.sysavio.workflow.driver.template.coder;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.driver.template.IDTOProcessDefinitionParser;
import com.sysavio.workflow.driver.template.TemplateReaderException;
import com.sysavio.workflow.driver.template.watch.AbstractTemplateReader;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class JpdlXmlProcessDefinitionParser extends AbstractTemplateReader implements IDTOProcessDefinitionParser {
    private static final Logger LOGGER = Logger.getLogger(JpdlXmlProcessDefinitionParser.class);
    protected String processDefiniton;

    public JpdlXmlProcessDefinitionParser() {
    }

    @Override
    public WorkflowTemplate parseToTemplate(String processDefinition) {
       // A blank definition, meaning null, empty or only whitespace, is rejected here before any
       // reading starts.
       if(StringUtils.isBlank(processDefinition)) {
           throw new TemplateReaderException("Process defintion for parser should not be null.");
       }
        // This has to happen before super.read(), because getInputStream turns this field into the
        // stream.
        setProcessDefiniton(processDefinition);
        WorkflowTemplate template = super.read();
        LOGGER.debug("Completed Parsing JPDL XML Process Defintion to Workflow Template: " + template.toString());

        return template;
    }

    @Override
    protected InputStream getInputStream() throws IOException {
        return IOUtils.toInputStream(getProcessDefiniton());
    }

    public String getProcessDefiniton() {
        return processDefiniton;
    }

    public void setProcessDefiniton(String processDefiniton) {
        this.processDefiniton = processDefiniton;
    }

}
