package com.sysavio.neptune.widgettoolkit.client.widget.basic;

import com.google.gwt.user.client.ui.MenuBar;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * <p>
 * A widget that wraps the GWT MenuBar class.
 * </p>
 */
public class MenuBarWidget extends MenuBar implements INeptuneWidget {
    /**
     * Create a {@link MenuBarWidget}.
     */
    public MenuBarWidget() {
	// Every constructor ends with initializeWidget(), so setup runs after the menu bar is built.
	initializeWidget();
    }

    /**
     * Create a {@link MenuBarWidget} with the specified orientation.
     * 
     * @param vertical
     *            whether or not this {@link MenuBarWidget} is oriented vertically
     */
    public MenuBarWidget(boolean vertical) {
	// The orientation is fixed at construction and passed straight to the superclass.
	super(vertical);
	initializeWidget();
    }

    /**
     * Create a {@link MenuBarWidget}.
     * 
     * @param images
     *            the {@link com.google.gwt.user.client.ui.MenuBar.MenuBarImages MenuBarImages}
     */
    public MenuBarWidget(MenuBarImages images) {
	super(images);
	initializeWidget();
    }

    /**
     * Create a {@link MenuBarWidget} with the specified orientation.
     * 
     * @param vertical
     *            whether or not this {@link MenuBarWidget} is oriented vertically
     * @param images
     *            the {@link com.google.gwt.user.client.ui.MenuBar.MenuBarImages MenuBarImages}
     */
    public MenuBarWidget(boolean vertical, MenuBarImages images) {
	// Both the orientation and the images go to the superclass before setup runs.
	super(vertical, images);
	initializeWidget();
    }

    // --- Private Methods

    private void initializeWidget() {}
}
