package com.sysavio.neptune.widgettoolkit.client.widget.container;

import com.google.gwt.user.client.ui.DecoratedPopupPanel;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * Implementation of the GWT DecoratedPopupPanel as a Neptune widget.
 */
public class DecoratedPopupContainer extends DecoratedPopupPanel implements INeptuneWidget {

    public DecoratedPopupContainer() {
        super();
        initializeWidget();
    }

    /**
     * With autoHide, a click outside the popup hides it.
     */
    public DecoratedPopupContainer(boolean autoHide) {
        super(autoHide);
        initializeWidget();
    }

    /**
     * With modal set, events aimed at widgets outside the popup are ignored while it is showing.
     */
    public DecoratedPopupContainer(boolean autoHide, boolean modal) {
        super(autoHide, modal);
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
