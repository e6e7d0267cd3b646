package com.sysavio.neptune.widgettoolkit.client.widget.container;

import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

import org.cobogw.gwt.user.client.ui.RoundedPanel;

/**
 * Implementation of the cobogw RoundedPanel as a Neptune widget.
 */
public class RoundedCornerContainer extends RoundedPanel implements INeptuneWidget {

    /**
     * Rounding defaults come from RoundedPanel's no-argument constructor.
     */
    public RoundedCornerContainer() {
        super();
        initializeWidget();
    }

    /**
     * The corner mask and radius are passed unchanged to RoundedPanel.
     */
    public RoundedCornerContainer(int cornerMask, int radius) {
        super(cornerMask, radius);
    }
    
    /**
     * Setup hook called after construction; it currently does nothing.
     */
    private void initializeWidget() {
        // Any event handling or other widget specifics should be
        // accomplished here.
    }
}
