package com.sysavio.neptune.widgettoolkit.client.menu;

import com.google.gwt.user.client.ui.Widget;

/**
 * A menu item that shows a widget. The listener is told the part of the anchor below the item
 * each time the item is activated.
 */
public class WidgetMenuItem extends MenuItemBase {

  /**
   * Receives the anchor below the menu item, e.g. "Status=ACTIVE" or an empty string.
   */
  public static interface AnchorChangeListener {
    public void anchorChanged(String anchor);
  }

  private final Widget widget;
  private final AnchorChangeListener listener;

  public WidgetMenuItem(String name, Widget widget, AnchorChangeListener listener) {
    super(name);
    this.widget = widget;
    this.listener = listener;
  }

  public Widget getWidget() {
    return widget;
  }

  public AnchorChangeListener getAnchorChangeListener() {
    return listener;
  }

  @Override
  public void accept(Visitor visitor) {
    visitor.visit(this);
  }
}
