/*
 * Resolves sub-process definitions by template name through the ITemplateService from the default
 * service registry. The name comes either from an element's name attribute or is passed directly.
 */
package com.sysavio.workflow.driver.template;

import com.sysavio.workflow.core.graph.IExtendedSubProcessResolver;
import com.sysavio.workflow.core.service.ServiceRegistry;

import org.dom4j.Element;
import org.jbpm.graph.def.ProcessDefinition;

public class ExtendedSubProcessResolver implements IExtendedSubProcessResolver
{
    private static final long serialVersionUID = -6039029653900909797L;

    public ProcessDefinition findSubProcess(Element element)
    {
        // The service is looked up again on every call rather than kept in a field.
        ITemplateService templateService = ServiceRegistry.getDefault().lookup(ITemplateService.class);

        // A missing name attribute passes null on as the template name.
        String name = element.attributeValue("name");
        return templateService.getTemplateByName(name);
    }

    public ProcessDefinition findSubProcess(String name)
    {
        ITemplateService templateService = ServiceRegistry.getDefault().lookup(ITemplateService.class);

        return templateService.getTemplateByName(name);
    }
}
