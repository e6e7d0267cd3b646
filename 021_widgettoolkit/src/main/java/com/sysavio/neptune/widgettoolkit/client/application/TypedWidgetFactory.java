package com.sysavio.neptune.widgettoolkit.client.application;

import com.google.gwt.user.client.ui.Widget;

/**
 * WidgetFactories simply produces widgets when needed. 
 * 
 * This interface can be used to support lazy instantiation of widgets, but the
 * {@link #release(Widget) release(Widget)} method does not necessarily free any resources. Implementations
 * can implement a caching mechanism for example and use the release method to mark the widget as not in use etc.
 * 
 */
public interface TypedWidgetFactory<T extends Widget> {
  
  /**
   * Returns a widget. Should never be null.
   * 
   * @return Widget
   */
  T getInstance();
  
  /**
   * Release a widget obtained from {@link #getInstance() getInstance()}. The widget should not
   * be used by the caller in any way after the call to this method.
   * 
   * The widget may be the same as the instance returned from a previous call to {@link #getInstance() getInstance()}.
   * <br/>
   * To support lazy instantiation, method calls to {@link #getInstance() getInstance()} and {@link #release(Widget) release(Widget)}
   * should be paired.
   * 
   * @param widget The widget to free. 
   */
  void release(T widget);
  
}
