package com.sysavio.neptune.widgettoolkit.client.application;

import com.google.gwt.user.client.ui.Widget;

/**
 * An implementation of the WidgetFactory interface that simply wraps a single unique instance 
 * of a widget. Calls to the getInstance method will always return the same instance, and the release method
 * does nothing.
 * 
 *
 */
public class SingletonWidgetFactory implements WidgetFactory {
  
  private final Widget widget;
  
  /**
   * The widget is stored as given. getInstance hands back exactly this reference, even if it is
   * null.
   */
  public SingletonWidgetFactory(Widget widget) {
    this.widget = widget;
  }
  
  @Override
  public Widget getInstance() {
    return widget;
  }
  
  /**
   * Nothing to free here, because every getInstance call shares the one widget and it must stay
   * usable.
   */
  @Override
  public void release(Widget widget) {}
  
}
