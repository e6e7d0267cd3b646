package com.sysavio.neptune.widgettoolkit.client.widget.container;

import com.google.gwt.user.client.ui.LazyPanel;

/**
 * Implementation of the GWT LazyPanel for the Neptune toolkit.
 */
public abstract class LazyContainer extends LazyPanel {

    /**
     * Subclasses supply createWidget. The widget is built only when the panel is first made
     * visible.
     */
    public LazyContainer() {
        super();
        initialize();
    }
    
    /**
     * Setup hook called after construction; it currently does nothing.
     */
    private void initialize() {
        // Any event handling or other widget specifics should be
        // accomplished here.
    }

}
