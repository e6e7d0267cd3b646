// Stand-in for com.gwtext.client.widgets.BoxComponent (gwt-ext, not on Maven Central; plain GWT here): a Component
// with a size, set in pixels or CSS units and read back in pixels.
package com.gwtext.client.widgets;

import com.google.gwt.user.client.ui.Widget;

public class BoxComponent extends Component {

    public BoxComponent() {
        super();
    }

    protected BoxComponent(Widget root) {
        super(root);
    }

    /** The rendered width in pixels (0 before the widget is attached). */
    public int getWidth() {
        return getOffsetWidth();
    }

    /** The rendered height in pixels (0 before the widget is attached). */
    public int getHeight() {
        return getOffsetHeight();
    }

    public void setWidth(int width) {
        setWidth(width + "px");
    }

    public void setHeight(int height) {
        setHeight(height + "px");
    }

    public void setSize(int width, int height) {
        setSize(width + "px", height + "px");
    }
}
