package com.sysavio.neptune.widgettoolkit.client.widget.container;

import com.google.gwt.user.client.ui.DeckPanel;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * Implementation of the GWT DeckPanel as a Neptune widget.
 */
public class DeckContainer extends DeckPanel implements INeptuneWidget {

    /**
     * Only one child is shown at a time, selected through DeckPanel.
     */
    public DeckContainer() {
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
