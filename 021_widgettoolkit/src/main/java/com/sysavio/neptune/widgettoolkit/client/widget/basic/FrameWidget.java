package com.sysavio.neptune.widgettoolkit.client.widget.basic;

import com.google.gwt.user.client.ui.Frame;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * <p>
 * The {@link FrameWidget} class will be used to expose the {@link Frame} GWT class as a neptune widget.
 * </p>
 */
public class FrameWidget extends Frame implements INeptuneWidget {
    /**
     * Create a {@link FrameWidget}.
     */
    public FrameWidget() {
	initializeWidget();
    }

    // --------------------------------------------------- Private Methods

    /**
     * This method will be used to initialize all instance variables and setup the widget.
     */
    private void initializeWidget() {}
}
