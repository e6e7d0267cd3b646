package com.sysavio.neptune.widgettoolkit.client.widget;

import com.google.gwt.i18n.client.Constants;

/**
 * Constants used widgets.
 * 
 */
public interface WidgetConstants extends Constants {
  
  /**
   * Text presented to the user while busy indication widget like the {@link BusyIndicator} is active
   */
  @DefaultStringValue("Loading...")
  public String busyIndicatorMessage();
  
}
