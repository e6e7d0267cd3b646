/*
 * Holds a template's full name together with its variable and node timeout maps; the constructor
 * stores the passed maps directly and the getters return those same instances.
 */
package com.sysavio.workflow.core.entity;

import java.util.Map;

public class WorkflowTemplateAttribute {
    private String templateFullName;
    private Map<String, Object> variables;
    private Map<String, Object> nodeTimeouts;

    public WorkflowTemplateAttribute(String fullName, Map<String, Object> vars,
            Map<String, Object> ntmo) {
        templateFullName = fullName;
        variables = vars;
        nodeTimeouts = ntmo;
    }

    public String getTemplateFullName() {
        return templateFullName;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public Map<String, Object> getNodeTimeouts() {
        return nodeTimeouts;
    }
}
