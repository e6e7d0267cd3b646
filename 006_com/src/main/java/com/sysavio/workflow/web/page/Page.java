/*
 * Holds a configured page's fields twice: in a list that keeps the order they were added, and in a
 * map keyed by each field's name attribute for lookup.
 */
package com.sysavio.workflow.web.page;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A configured page: its fields in the order the configuration lists them, also found by name.
 */
public class Page implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private List<Field> fields = new ArrayList<Field>();
    private Map<String, Field> fieldsMap = new LinkedHashMap<String, Field>();

    public Page(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void addField(Field field) {
        fields.add(field);
        // A later field with a name already present replaces the earlier one in the map, but both
        // stay in the list. A field with no name attribute goes under the null key.
        fieldsMap.put(field.getName(), field);
    }

    public List<Field> getFields() {
        return fields;
    }

    public Map<String, Field> getFieldsMap() {
        return fieldsMap;
    }
}
