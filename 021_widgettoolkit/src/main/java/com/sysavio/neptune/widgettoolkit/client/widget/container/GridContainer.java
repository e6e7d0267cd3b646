package com.sysavio.neptune.widgettoolkit.client.widget.container;

import com.google.gwt.user.client.ui.Grid;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * Implementation of the GWT Grid as a Neptune widget.
 */
public class GridContainer extends Grid implements INeptuneWidget {

    public GridContainer() {
        super();
        initializeWidget();
    }

    /**
     * Fixes the starting size. For example, 3 rows and 2 columns give six cells.
     */
    public GridContainer(int rows, int columns) {
        super(rows, columns);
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
