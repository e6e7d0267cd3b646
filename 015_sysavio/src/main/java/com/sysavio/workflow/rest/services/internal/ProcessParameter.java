package com.sysavio.workflow.rest.services.internal;

import java.util.Map;

/**
 * Request body of a work order creation: the template's name, the priority (P1 to P20) and the
 * values of the template's variables.
 */
public class ProcessParameter {

    private String templateName;

    private String priority;

    private Map<String, Object> parameters;

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    @Override
    public String toString() {
        return "ProcessParameter[templateName=" + templateName + ", priority=" + priority + ", parameters=" + parameters + "]";
    }
}
