package com.sysavio.neptune.widgettoolkit.client.widget.basic;

import com.google.gwt.user.client.ui.TextBox;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * <p>
 * The {@link TextBoxWidget} class will be used to expose the {@link TextBox} GWT class as a neptune widget.
 * </p>
 */
public class TextBoxWidget extends TextBox implements INeptuneWidget {
    /**
     * Create a {@link TextBoxWidget}.
     */
    public TextBoxWidget() {
	initializeWidget();
    }

    // --------------------------------------------------- Private Methods

    /**
     * This method will be used to initialize all instance variables and setup the widget.
     */
    private void initializeWidget() {}
}
