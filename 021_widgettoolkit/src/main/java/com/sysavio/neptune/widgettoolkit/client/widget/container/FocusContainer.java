package com.sysavio.neptune.widgettoolkit.client.widget.container;

import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.Widget;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * Implementation of the GWT FocusPanel as a Neptune widget.
 */
public class FocusContainer extends FocusPanel implements INeptuneWidget {

    public FocusContainer() {
        super();
        initializeWidget();
    }

    /**
     * The given widget becomes the single child and takes part in the panel's focus handling.
     */
    public FocusContainer(Widget widget) {
        super(widget);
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
