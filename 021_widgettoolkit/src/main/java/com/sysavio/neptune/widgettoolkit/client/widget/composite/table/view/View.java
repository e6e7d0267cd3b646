package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.view;

import com.google.gwt.user.client.ui.Widget;

/**
 * A View displays and collects user data for a model value.
 *
 */
public interface View<A> {

    /**
     * @return The widget that displays this view.
     */
    public abstract Widget getWidget();
    /**
     * @return The name of the style for the widget
     */
    public abstract String getStyleName();

    /**
     * Releases this view.
     */
    public abstract void release();

}
