// Stand-in for com.gwtext.client.widgets.Component (gwt-ext, not on Maven Central; gwt-ext wraps Ext JS, this is
// plain GWT): the base of the gwt-ext widgets: a GWT Composite with CSS class handling and a disabled state.
package com.gwtext.client.widgets;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;

public class Component extends Composite {

    private static int nextId = 1;

    private final String id;
    private boolean disabled;

    public Component() {
        this(new FlowPanel());
    }

    protected Component(Widget root) {
        initWidget(root);
        id = "ext-comp-" + (nextId++);
        getElement().setId(id);
    }

    public String getId() {
        return id;
    }

    /** Adds CSS class name(s) (space-separated) to the element. */
    public void addClass(String cls) {
        for (String c : cls.trim().split("\\s+")) {
            if (c.length() > 0) {
                addStyleName(c);
            }
        }
    }

    /** Removes CSS class name(s) (space-separated) from the element. */
    public void removeClass(String cls) {
        for (String c : cls.trim().split("\\s+")) {
            if (c.length() > 0) {
                removeStyleName(c);
            }
        }
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        if (disabled) {
            addStyleName("x-item-disabled");
        } else {
            removeStyleName("x-item-disabled");
        }
        onDisabledChanged(disabled);
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void enable() {
        setDisabled(false);
    }

    public void disable() {
        setDisabled(true);
    }

    /** Hook for subclasses whose inner widgets must follow the disabled state. */
    protected void onDisabledChanged(boolean disabled) {
    }
}
