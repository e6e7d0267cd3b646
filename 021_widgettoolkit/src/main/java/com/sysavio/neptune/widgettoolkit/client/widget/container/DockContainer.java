package com.sysavio.neptune.widgettoolkit.client.widget.container;

import com.google.gwt.user.client.ui.DockPanel;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * Implementation of the GWT DockPanel as a Neptune widget.
 */
public class DockContainer extends DockPanel implements INeptuneWidget {

    /**
     * initializeWidget runs once DockPanel has finished constructing.
     */
    public DockContainer() {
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
