package com.sysavio.neptune.widgettoolkit.client.widget.container;

import com.google.gwt.user.client.ui.DecoratedTabPanel;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * Implementation of the GWT DecoratedTabPanel as a Neptune widget.
 */
public class DecoratedTabContainer extends DecoratedTabPanel implements INeptuneWidget {

    /**
     * initializeWidget runs once DecoratedTabPanel has finished constructing.
     */
    public DecoratedTabContainer() {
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
