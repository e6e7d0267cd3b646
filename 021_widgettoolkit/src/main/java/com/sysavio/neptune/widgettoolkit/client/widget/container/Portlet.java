package com.sysavio.neptune.widgettoolkit.client.widget.container;

import com.gwtext.client.widgets.Tool;

/**
 * Implementation of the GWT-Ext Portlet for the Neptune toolkit.
 */
public class Portlet extends com.gwtext.client.widgets.portal.Portlet {

    /**
     * This class has the same simple name as its GWT-Ext superclass, which is therefore referenced
     * fully qualified.
     */
    public Portlet() {
        super();
    }

    public Portlet(String title, String html) {
        super(title, html);
    }

    /**
     * All arguments are passed unchanged to the GWT-Ext Portlet.
     */
    public Portlet(String title, String html, Tool[] tools) {
        super(title, html, tools);
    }
    
}
