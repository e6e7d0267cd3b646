package com.sysavio.neptune.widgettoolkit.client.widget.basic;

import com.google.gwt.user.client.ui.Image;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * <p>
 * The {@link ImageWidget} class will be used to expose the {@link Image} GWT class as a neptune widget.
 * </p>
 */
public class ImageWidget extends Image implements INeptuneWidget {
    /**
     * Create a {@link ImageWidget}.
     */
    public ImageWidget() {
	initializeWidget();
    }

    /**
     * Create a {@link ImageWidget} that shows the specified URL.
     */
    public ImageWidget(String url) {
	super(url);
	initializeWidget();
    }

    // --------------------------------------------------- Private Methods

    /**
     * This method will be used to initialize all instance variables and setup the widget.
     */
    private void initializeWidget() {}
}
