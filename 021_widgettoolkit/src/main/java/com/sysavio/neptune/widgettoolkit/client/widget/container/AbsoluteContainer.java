package com.sysavio.neptune.widgettoolkit.client.widget.container;

import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * Implementation of the GWT AbsolutePanel as a Neptune widget.
 */
public class AbsoluteContainer extends AbsolutePanel implements INeptuneWidget {

    /**
     * initializeWidget runs last, after AbsolutePanel has finished constructing.
     */
    public AbsoluteContainer() {
        super();
        initializeWidget();
    }

    /**
     * Wraps an existing element instead of creating a new div.
     */
    protected AbsoluteContainer(Element elem) {
        super(elem);
        initializeWidget();
    }

    /**
     * Setup hook shared by every constructor; it currently does nothing.
     */
    private void initializeWidget() {
        // Any event handling or other widget specifics should be
        // accomplished here.
    }

}
