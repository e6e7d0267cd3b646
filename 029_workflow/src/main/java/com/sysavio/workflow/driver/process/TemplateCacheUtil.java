/*
 * Static helpers that look up the template cache in the service registry on each call and fetch a
 * template by key, or one of its nodes by name.
 */
package com.sysavio.workflow.driver.process;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.template.TemplateCache;

import org.jbpm.graph.def.Node;

public class TemplateCacheUtil {

    public static TemplateCache getTemplateCache() {
        return (TemplateCache)ServiceRegistry.getDefault().lookup("template-cache");
    }

    public static WorkflowTemplate findTemplate(long key) {
        return getTemplateCache().get(key);
    }

    /**
     * The template key must be present in the cache, because the template it returns is
     * dereferenced without a null check.
     */
    public static Node findNode(long templateKey, String nodeName) {
        WorkflowTemplate template = getTemplateCache().get(templateKey);
        return template.getNode(nodeName);
    }

}
