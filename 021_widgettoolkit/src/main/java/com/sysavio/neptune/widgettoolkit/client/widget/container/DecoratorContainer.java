package com.sysavio.neptune.widgettoolkit.client.widget.container;

import com.google.gwt.user.client.ui.DecoratorPanel;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * Implementation of the GWT DecoratorPanel as a Neptune widget.
 */
public class DecoratorContainer extends DecoratorPanel implements INeptuneWidget {

    /**
     * initializeWidget runs once DecoratorPanel has finished constructing.
     */
    public DecoratorContainer() {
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
