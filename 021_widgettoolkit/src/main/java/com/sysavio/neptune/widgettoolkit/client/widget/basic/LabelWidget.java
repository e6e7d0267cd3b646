package com.sysavio.neptune.widgettoolkit.client.widget.basic;

import com.google.gwt.user.client.ui.Label;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * <p>
 * The {@link LabelWidget} class will be used to expose the {@link Label} GWT class as a neptune widget.
 * </p>
 */
public class LabelWidget extends Label implements INeptuneWidget {
    /**
     * Create a {@link LabelWidget}.
     */
    public LabelWidget() {
	initializeWidget();
    }

    /**
     * Create a {@link LabelWidget} with the specified text.
     */
    public LabelWidget(String text) {
	super(text);
	initializeWidget();
    }

    // --------------------------------------------------- Private Methods

    /**
     * This method will be used to initialize all instance variables and setup the widget.
     */
    private void initializeWidget() {}
}
