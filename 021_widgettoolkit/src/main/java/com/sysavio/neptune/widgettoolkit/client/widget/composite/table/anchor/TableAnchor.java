package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.anchor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The state of a table that can be bookmarked: the name of the view shown and the tokens of its
 * features (page, sort, record id, ...).
 */
public class TableAnchor {

    private String viewName;
    private final Map<String, String> tokens = new LinkedHashMap<String, String>();

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    /**
     * The live token map; features add and read their tokens here.
     */
    public Map<String, String> getTokens() {
        return tokens;
    }
}
