/*
 * Encodes a WorkflowTemplate as Base64 text of FST-serialized bytes, and decodes that text back
 * into a usable template. On encode, it wraps the template with its named nodes, its transitions
 * and a resource group id-to-name map. It strips node references from the transitions before
 * serializing and puts them back afterwards. On decode, it reattaches the transition endpoints by
 * node name and remaps resource group ids by name against the current database. It then swaps
 * sub-process definitions for templates loaded from the template service and marks the template
 * active. Problems found along the way collect in the shared TemplateNodeResourceBinder.
 */
package com.sysavio.workflow.driver.template.coder;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.util.Watch;
import com.sysavio.workflow.driver.template.ITemplateCoder;
import com.sysavio.workflow.driver.template.ITemplateService;

import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.node.ProcessState;
import org.nustaq.serialization.FSTConfiguration;
import org.springframework.util.Assert;

/**
 * The Coder Implement for Template Encode/Decoder
 *
 */
public class TemplateCoderBinaryImpl implements ITemplateCoder {
    private static final Logger LOGGER = Logger.getLogger(TemplateCoderBinaryImpl.class);

    /**
     * One FST configuration shared by all instances. The static block registers the version
     * serializer, so TemplateSerializerVersion values are written as a string and checked against
     * the current version when read back.
     */
    private static FSTConfiguration fstConf = FSTConfiguration.createDefaultConfiguration();

    /**
     * This is the process-wide singleton, so its error set is shared with every other user of the
     * binder.
     */
    private TemplateNodeResourceBinder nodeResourceBinder = TemplateNodeResourceBinder.get();
    private ITemplateService templateService;
    static {
        fstConf.registerSerializer(TemplateSerializerVersion.class, new TemplateVersionSerializer(), true);
    }

    public TemplateCoderBinaryImpl() {

    }

    @Override
    public String encode(WorkflowTemplate template) {
        // Errors are cleared first, so getErrors reports only what this encode finds.
        nodeResourceBinder.cleanError();

        Stopwatch stopwatch = Stopwatch.createStarted();
        WorkflowTemplateWrapper templateWrapper = new WorkflowTemplateWrapper(template);
        templateWrapper.setResouceGroupNameInfo(loadResourceGroup());
        // The map is keyed by node name and keeps node order. Nodes with blank names are left out
        // because rebinding works only by name, and a duplicate name keeps the last node.
        Map<String, Node> nodeMap = Maps.newLinkedHashMap();
        for (Node node : template.getAllNodes()) {
            if(StringUtils.isNotBlank(node.getName())) {
                nodeMap.put(node.getName(), node);
            }
        }
        templateWrapper.setNodes(nodeMap);

        templateWrapper.setTransitions(template.getAllTransition());
        // Transitions lose their from/to node objects here and keep only the node names. This
        // means the node graph is not serialized through the transitions.
        nodeResourceBinder.removeTransitionNodeRefere(templateWrapper);

        byte[] data = fstConf.asByteArray(templateWrapper);
        String content = Base64.getEncoder().encodeToString(data);

        // Puts back the from/to nodes that were removed above, using the wrapper's name map.
        nodeResourceBinder.rebindTransitionNodeRefere(templateWrapper);

        LOGGER.debug("Encode a Template object:[" + template + "] data size:" + data.length + " string size:"+content.length()+" in " + Watch.cost(stopwatch));
        return content;
    }

    /**
     * Reads every resource group from the database. The ids stored in the encoded data can later
     * be matched by name.
     */
    protected Map<Long, String> loadResourceGroup() {
        return TemplateNodeResourceBinder.get().loadResourceGroupKeyToName();
    }

    @Override
    public WorkflowTemplate decode(String content) {
        nodeResourceBinder.cleanError();
        Stopwatch stopwatch = Stopwatch.createStarted();

        // Text that is not valid Base64 makes the decoder throw IllegalArgumentException.
        byte[] data = Base64.getDecoder().decode(content);
        WorkflowTemplateWrapper templateWrapper = (WorkflowTemplateWrapper) fstConf.asObject(data);

        WorkflowTemplate template = templateWrapper.getTemplate();
        //only for debug
        debugVariableInfo(template);
        // Transitions must point at the decoded nodes again before the template's nodes are walked
        // in the steps below.
        nodeResourceBinder.rebindTransitionNodeRefere(templateWrapper);

        // Resource group ids were saved with the encoding database's ids. Each one is mapped to
        // its name through the stored map and then to the current id for that name.
        nodeResourceBinder.rebuildNodeResource(template, templateWrapper.getResouceGroupNameInfo());

        template.getAllNodes();
        rebindSubProcess(template);

        template.setActive(true);

        stopwatch.stop();
        LOGGER.debug("Decode a Template object:[" + template + "] in " + Watch.cost(stopwatch));

        return template;
    }

    private void debugVariableInfo(WorkflowTemplate template) {
        Collection<TaskVariable> taskVariables = template.getStartTaskVariables();
        if(taskVariables != null) {
            for (TaskVariable taskVariable : taskVariables) {
                LOGGER.debug("Variable:" + taskVariable.toString());
            }
        }
    }

    /**
     * getSubProcessRefers must not return null. For each reference that has a definition, the
     * definition is replaced by the template of the same name from the template service. If no
     * such template exists, Assert.notNull throws IllegalArgumentException.
     */
    private void rebindSubProcess(WorkflowTemplate template) {
        List<ProcessState> subProcesses = template.getSubProcessRefers();
        if(subProcesses.isEmpty()) {
            return;
        }
        for (ProcessState sub : subProcesses) {
            if(sub.getSubProcessDefinition() != null) {
                String subProcessName = sub.getSubProcessDefinition().getName();
                // find the sub process and reset for current sub definition
                WorkflowTemplate subTemplate = findTemplateService().getTemplateByName(subProcessName);
                Assert.notNull(subTemplate, "Cannot load sub process by "+subProcessName+" for Template["+template.getFullName()+"]");
                sub.setSubProcessDefinition(subTemplate);
            }
        }
    }

    /**
     * The errors are returned as a copy, so a later cleanError does not empty the caller's list.
     */
    public List<String> getErrors() {
        return Lists.newArrayList(nodeResourceBinder.getErrors());
    }

    public void setTemplateService(ITemplateService templateService) {
        this.templateService = templateService;
    }

    /**
     * When no service was injected through setTemplateService, it is looked up once from the
     * default ServiceRegistry and then reused.
     */
    private ITemplateService findTemplateService() {
        if(templateService == null) {
            templateService = ServiceRegistry.getDefault().lookup(ITemplateService.class);
        }
        return templateService;
    }
}
