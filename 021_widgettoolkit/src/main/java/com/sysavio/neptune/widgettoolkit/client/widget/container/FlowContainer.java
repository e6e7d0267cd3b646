package com.sysavio.neptune.widgettoolkit.client.widget.container;

import com.google.gwt.user.client.ui.FlowPanel;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * Implementation of the GWT FlowPanel as a Neptune widget.
 */
public class FlowContainer extends FlowPanel implements INeptuneWidget {

    /**
     * Children are laid out in normal document flow.
     */
    public FlowContainer() {
        super();
        initializeWidget();
    }

    /**
     * Setup hook called after construction; it currently does nothing.
     */
    private void initializeWidget() {
        // Any event handling or other widget specifics should be
        // accomplished here.
    }

}
