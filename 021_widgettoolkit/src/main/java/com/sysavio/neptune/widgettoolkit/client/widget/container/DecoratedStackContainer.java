package com.sysavio.neptune.widgettoolkit.client.widget.container;

import com.google.gwt.user.client.ui.DecoratedStackPanel;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * Implementation of the GWT DecoratedStackPanel as a Neptune widget.
 */
public class DecoratedStackContainer extends DecoratedStackPanel implements INeptuneWidget {

    /**
     * initializeWidget runs once DecoratedStackPanel has finished constructing.
     */
    public DecoratedStackContainer() {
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
