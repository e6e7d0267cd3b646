package com.sysavio.neptune.widgettoolkit.client.i18n;

import com.google.gwt.i18n.client.Constants;

/**
 * Custom localizable constants class.
 * 
 * Object is retrieved using GWT.create(NeptuneWidgetConstants.class) in widgets.
 * 
 * Note that if you do not specify messages in the application, the default locale variant
 * NeptuneWidgetConstants will be used.
 * <p>
 * The application should provide translations according to the rules of GWT for its supported locales.
 * <p>
 * There should be a corresponding value for each method by adding
 * entries <method>=<value> to the properties file.
 * <p>
 * The name of the property file should be NeptuneWidgetConstants.properties and each locale
 * variant should have a corresponding file.
 * 
 */
public interface NeptuneWidgetConstants extends Constants {
  
  /**
   * Loading...
   */
  public String loading();
  
  /**
   * Invalid URL!
   */
  public String invalidURL();
  
  /**
   * Logged in as: {0}
   */
  public String loggedInAs();
}
