/*
 * Static helpers that read templates from the "template-cache" entry in the default
 * ServiceRegistry, plus a check of whether a process's template is still known to the template
 * service.
 */
package com.sysavio.workflow.driver.process;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.driver.template.TemplateCache;

import org.jbpm.graph.def.Node;

public class TemplateCacheUtil {

    public static TemplateCache getTemplateCache() {
        return (TemplateCache) ServiceRegistry.getDefault().lookup("template-cache");
    }

    public static WorkflowTemplate findTemplate(long key) {
        return getTemplateCache().get(key);
    }

    /**
     * Finds the template by its cache key and then the node by name within it.
     */
    public static Node findNode(long templateKey, String nodeName) {
        WorkflowTemplate template = getTemplateCache().get(templateKey);
        return (template.getNode(nodeName));
    }

    /**
     * A template counts as active when the template service still returns a template for its full
     * name; a null result makes the callables fail the token as TEMPLATE_INACTIVE.
     */
    public static boolean isProcessTemplateActive(WorkflowProcess process) {
        WorkflowTemplate template = process.getProcessDefinition();
        ServiceRegistry registry = ServiceRegistry.getDefault();
        WorkflowTemplate activeTemplate = registry.lookup(ITemplateService.class).getTemplateByFullName(template.getFullName());
        return activeTemplate != null;
    }
}
