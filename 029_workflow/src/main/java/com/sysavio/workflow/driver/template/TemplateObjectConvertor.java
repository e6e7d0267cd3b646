/*
 * Converts between WorkflowTemplate and its stored WorkflowTemplateDTO form. toTemplateDTO writes
 * the process content, with the start variables and node timeouts as JSON strings. toTemplate
 * decodes the content through a coder chosen by content type, sets the stored fields, validates
 * the nodes, and restores variables, timeouts and selector keys. The coder factory is looked up
 * from ServiceRegistry on first use unless setCoderFactory has supplied one.
 */
package com.sysavio.workflow.driver.template;

import com.sysavio.workflow.core.Selector;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.TypeConversionException;
import com.sysavio.workflow.core.VariableHashMap;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.entity.SelectorKey;
import com.sysavio.workflow.core.entity.TemplateContentTypeEnum;
import com.sysavio.workflow.core.entity.WorkflowTemplateDTO;
import com.sysavio.workflow.core.entity.WorkflowTemplateTypeId;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.util.JsonObjectMapper;
import com.sysavio.workflow.core.util.TemplateValidator;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.log4j.Logger;
import org.springframework.util.Assert;

/**
 * Convertor between WorkflowTemplate and WorkflowTemplateDTO
 */
public class TemplateObjectConvertor {
    private static final Logger logger = Logger.getLogger(TemplateObjectConvertor.class);
    private volatile ITemplateCoderFactory coderFactory;

    /**
     * DTO includes JPDL template content, start variables and node timeouts config
     * 
     * @param template
     * @param jpdlContent
     * @param contentType
     * @return DTO
     */
    public WorkflowTemplateDTO toTemplateDTO(WorkflowTemplate template, String jpdlContent, TemplateContentTypeEnum contentType) {
        WorkflowTemplateDTO templateDto = new WorkflowTemplateDTO();

        long templateId = template.getId();
        // Spring's Assert throws IllegalArgumentException for a template that has not been stored
        // yet, so only stored templates get a DTO.
        Assert.isTrue(!template.isNew(), "No Id assignment for current template Object");
        templateDto.setId(templateId);
        templateDto.setName(template.getName());
        templateDto.setVersion(template.getVersion());
        // Every DTO built here is marked ACTIVE, and its create date is the time of conversion.
        templateDto.setTypeId(WorkflowTemplateTypeId.ACTIVE);
        templateDto.setContentType(contentType);
        templateDto.setProcessDefinition(jpdlContent);
        templateDto.setNodeTimeouts(getTemplateNodeTimeouts(template));
        templateDto.setVariables(getTempalateVariables(template));
        templateDto.setCreateDate(new Date());
        return templateDto;
    }

    private static String getTempalateVariables(WorkflowTemplate template) {
        Collection<TaskVariable> taskVars = template.getStartTaskVariables();
        VariableHashMap dtoVars = new VariableHashMap();
        // Each start variable's name is mapped to its initial value, and the map is then written
        // as JSON.
        for (TaskVariable taskVar : taskVars) {
            dtoVars.put(taskVar.getVariableName(), taskVar.getInitialValue());
        }
        return JsonObjectMapper.toJsonString(dtoVars);
    }

    /**
     * Convert template timeout information into json format
     * 
     * @param template
     * @return Convert template timeout information into json format
     */
    private static String getTemplateNodeTimeouts(WorkflowTemplate template) {
        VariableHashMap dtoNodeTimeouts = new VariableHashMap();
        // NodeTimeoutGetter collects each node's timeout into the map as the traversal visits the
        // nodes.
        template.greedyBreadthFirstTraversal(new NodeTimeoutGetter(dtoNodeTimeouts));
        return JsonObjectMapper.toJsonString(dtoNodeTimeouts);
    }

    /**
     * Convert template data in DB into an object
     * 
     * @param templateDto
     * @return the decoded WorkflowTemplate, or null if templateDto is null
     */
    public WorkflowTemplate toTemplate(WorkflowTemplateDTO templateDto) {
        if (templateDto == null) {
            return null;
        }
        logger.debug("Parsing Template DTO content to WorkflowTemplate: " + ObjectUtils.toString(templateDto, " null"));
        // The process content is decoded first; the stored id, name, version, create date and
        // active flag are then set on the decoded object.
        WorkflowTemplate template = decodeTemplate(templateDto);
        template.setId(templateDto.getId());
        template.setName(templateDto.getName());
        template.setVersion(templateDto.getVersion());
        template.setCreateDate(templateDto.getCreateDate());
        template.setActive(templateDto.isActive());

        // Broken nodes throw IllegalArgumentException out of this method. Bad start variables
        // below are different: they are only logged, and the template is still returned.
        TemplateValidator.noBrokenNodes(template);

        try {
            Map<String, Object> variables = JsonObjectMapper.toMap(templateDto.getVariables());
            template.setStartTaskVariables(variables);
        } catch (TypeConversionException e) {
            logger.error(
                    "Error in parsing Template<" + templateDto.getFullName() + "> 's start task variables. " + e.getCombinedMessage());
        }

        String nodeTimeouts = templateDto.getNodeTimeouts();
        // The JSON string is only logged; the timeouts are applied from the DTO's map form.
        logger.debug("Node Time out Info :" + nodeTimeouts);
        template.greedyBreadthFirstTraversal(new NodeTimeoutSetter(templateDto.getNodeTimeoutsMap()));

        for (SelectorKey selectorKey : templateDto.getSelectorKeys()) {
            // Each stored selector key is converted into a Selector and added to the template.
            Selector selector = new SelectorKeyConvertor().toSelector(selectorKey);
            template.addSelectorKey(selector);
        }
        return template;
    }

    private WorkflowTemplate decodeTemplate(WorkflowTemplateDTO dto) {
        // Both asserts fail with an IllegalArgumentException naming the template before any
        // decoding starts.
        Assert.notNull(dto.getContentType(), dto.getFullName() + " Template ContentType should not be null.");
        Assert.notNull(dto.getProcessDefinition(), dto.getFullName() + " Template Definition should not be null.");

        return getTemplateCoderFactory().create(dto.getContentType()).decode(dto.getProcessDefinition());
    }

    private ITemplateCoderFactory getTemplateCoderFactory() {
        // The factory is looked up once and kept in the volatile field. A factory given to
        // setCoderFactory is used without any lookup.
        if (coderFactory == null) {
            coderFactory = ServiceRegistry.getDefault().lookup(ITemplateCoderFactory.class);
        }

        return coderFactory;
    }

    public void setCoderFactory(ITemplateCoderFactory coderFactory) {
        this.coderFactory = coderFactory;
    }

}
