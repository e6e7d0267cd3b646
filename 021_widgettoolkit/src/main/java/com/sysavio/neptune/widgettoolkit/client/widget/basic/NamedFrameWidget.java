package com.sysavio.neptune.widgettoolkit.client.widget.basic;

import com.google.gwt.user.client.ui.NamedFrame;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * <p>
 * The {@link NamedFrameWidget} class will be used to expose the {@link NamedFrame} GWT class as a
 * neptune widget.
 * </p>
 */
public class NamedFrameWidget extends NamedFrame implements INeptuneWidget {
    /**
     * Create a {@link NamedFrameWidget}.
     * 
     * @param name
     *            the name of this iframe
     */
    public NamedFrameWidget(String name) {
	// The name identifies the frame, so links and forms can target it by that name.
	super(name);

	// Setup runs after the frame exists.
	initializeWidget();
    }

    // --------------------------------------------------- Private Methods

    /**
     * This method will be used to initialize all instance variables and setup the widget.
     */
    private void initializeWidget() {}
}
