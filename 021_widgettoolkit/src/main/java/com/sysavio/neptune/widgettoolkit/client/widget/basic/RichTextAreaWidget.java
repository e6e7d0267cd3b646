package com.sysavio.neptune.widgettoolkit.client.widget.basic;

import com.google.gwt.user.client.ui.RichTextArea;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * <p>
 * The {@link RichTextAreaWidget} class is used to wrap the GWT
 * {@link com.google.gwt.user.client.ui.RichTextArea GWT RichTextArea}.
 * </p>
 */
public class RichTextAreaWidget extends RichTextArea implements INeptuneWidget {

    public RichTextAreaWidget() {
	super();
	// Setup runs after the rich text area is constructed.
	initializeWidget();
    }

    private void initializeWidget() {}
}
