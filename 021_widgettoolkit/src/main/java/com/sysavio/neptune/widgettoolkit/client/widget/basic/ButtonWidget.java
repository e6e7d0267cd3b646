package com.sysavio.neptune.widgettoolkit.client.widget.basic;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * <p>
 * The {@link ButtonWidget} class will be used to expose the {@link Button} GWT class as a neptune widget.
 * </p>
 */
public class ButtonWidget extends Button implements INeptuneWidget {
    /**
     * Create a {@link ButtonWidget} with the specified caption and a method to call when it is clicked.
     */
    public ButtonWidget(String html, ClickHandler handler) {
	super(html, handler);
	initializeWidget();
    }

    // --------------------------------------------------- Private Methods

    /**
     * This method will be used to initialize all instance variables and setup the widget.
     */
    private void initializeWidget() {}
}
