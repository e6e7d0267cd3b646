// Stand-in for com.gwtext.client.widgets.Tool (gwt-ext, not on Maven Central; plain GWT here): a small button in a
// panel's header (close, refresh, gear, ...) that runs its handler when clicked.
package com.gwtext.client.widgets;

import com.gwtext.client.core.Function;

public class Tool {

    public static final String CLOSE = "close";
    public static final String GEAR = "gear";
    public static final String HELP = "help";
    public static final String MAXIMIZE = "maximize";
    public static final String MINIMIZE = "minimize";
    public static final String REFRESH = "refresh";
    public static final String TOGGLE = "toggle";

    private final String id;
    private final Function handler;
    private final String qtip;

    public Tool(String id, Function handler) {
        this(id, handler, null);
    }

    /**
     * @param id      the tool's kind, e.g. Tool.REFRESH (also its CSS class x-tool-ID)
     * @param handler run on click
     * @param qtip    the tooltip; null for none
     */
    public Tool(String id, Function handler, String qtip) {
        this.id = id;
        this.handler = handler;
        this.qtip = qtip;
    }

    public String getId() {
        return id;
    }

    public Function getHandler() {
        return handler;
    }

    public String getQtip() {
        return qtip;
    }
}
