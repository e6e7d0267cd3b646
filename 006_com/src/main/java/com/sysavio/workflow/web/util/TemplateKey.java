package com.sysavio.workflow.web.util;

import java.io.Serializable;

/**
 * A template's full name and its selector keys, joined with commas, for the selector key page.
 */
public class TemplateKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String templateName;
    private final String keys;

    public TemplateKey(String templateName, String keys) {
        this.templateName = templateName;
        this.keys = keys;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getKeys() {
        return keys;
    }
}
