package com.sysavio.workflow.core.entity;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Persistent record that binds a selection key to a template name. The key and the template name
 * together identify the record, so a new instance with both set stands for the stored row.
 */
public class SelectorKey implements Serializable {

    private static final long serialVersionUID = -2338615040151927614L;
    private String key;
    private String templateName;

    public SelectorKey() {
    }

    public SelectorKey(String key, String templateName) {
        this.key = key;
        this.templateName = templateName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SelectorKey)) {
            return false;
        }
        SelectorKey other = (SelectorKey) obj;
        return new EqualsBuilder().append(key, other.key).append(templateName, other.templateName).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(key).append(templateName).toHashCode();
    }

    @Override
    public String toString() {
        return key + "->" + templateName;
    }
}
