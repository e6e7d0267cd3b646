package com.sysavio.workflow.web.page;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One field of a configured page: the attributes of its &lt;field&gt; element (name, label,
 * paramType, dataType, ...) and, for a field that offers a choice, its options by value.
 */
public class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> attributes = new LinkedHashMap<String, String>();
    private Map<String, String> options = new LinkedHashMap<String, String>();

    public String getName() {
        return getAttribute("name");
    }

    /**
     * @return the form column (1 or 2) the field is shown in, as its column attribute gives it
     */
    public String getColumn() {
        return getAttribute("column");
    }

    /**
     * @return the attribute's value, or null if the element does not have it
     */
    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public void setOptions(Map<String, String> options) {
        this.options = options;
    }
}
