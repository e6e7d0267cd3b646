package com.sysavio.neptune.widgettoolkit.client.widget.container;

import com.google.gwt.user.client.ui.HorizontalPanel;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * Implementation of the GWT HorizontalPanel as a Neptune widget.
 */
public class HorizontalContainer extends HorizontalPanel implements INeptuneWidget {

    /**
     * Children are laid out in a single row, left to right.
     */
    public HorizontalContainer() {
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
