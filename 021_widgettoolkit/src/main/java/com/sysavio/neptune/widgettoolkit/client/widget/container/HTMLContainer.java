package com.sysavio.neptune.widgettoolkit.client.widget.container;

import com.google.gwt.user.client.ui.HTMLPanel;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * Implementation of the GWT HTMLPanel as a Neptune widget.
 */
public class HTMLContainer extends HTMLPanel implements INeptuneWidget {

    /**
     * The html string becomes the panel's initial markup; widgets can later be added into its
     * elements.
     */
    public HTMLContainer(String html) {
        super(html);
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
