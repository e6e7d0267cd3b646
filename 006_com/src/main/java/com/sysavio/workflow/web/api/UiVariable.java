package com.sysavio.workflow.web.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Variables order by name alone, so two with equal names compare equal even when their values
 * differ.
 */
public class UiVariable implements Comparable<UiVariable> {

    private String name;
    private Map<String, String> values;

    public UiVariable(String name) {
        this.name = name;
        // Insertion order is kept, so values come back in the order they were first added.
        values = new LinkedHashMap<String, String>();
    }

    public String getName() {
        return name;
    }

    /**
     * Add a new value without a URL.
     * If the value already exists, then its URL will be cleared.
     *
     * @param value The Variable value
     */
    public void addValue(String value) {
        this.addValue(value, null);
    }

    /**
     * Add a new value.
     * If the value already exists, then its URL will be set.
     *
     * @param value The Variable value
     * @param url The URL, if any.
     */
    public void addValue(String value, String url) {
        // Re-adding an existing value keeps its original position and replaces only its URL.
        values.put(value, url);
    }

    public Map<String, String> getValues() {
        // Returns the live map, so changes made through it alter this variable.
        return values;
    }

    @Override
    public int compareTo(UiVariable o) {
        // Throws NullPointerException if either name is null.
        return this.name.compareTo(o.getName());
    }

}
