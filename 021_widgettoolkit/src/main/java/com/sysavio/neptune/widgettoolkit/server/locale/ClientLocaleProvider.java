/*
 * A singleton holding one Locale per thread. Code sets it through the static setLocale and reads
 * it through the IClientLocaleProvider interface.
 */
package com.sysavio.neptune.widgettoolkit.server.locale;

import java.util.Locale;

public final class ClientLocaleProvider implements IClientLocaleProvider {

  private static final ClientLocaleProvider instance = new ClientLocaleProvider();
  
  private ThreadLocal<Locale> locale = new ThreadLocal<Locale>();
  
  private ClientLocaleProvider() {
  }
  
  public static IClientLocaleProvider getClientLocaleProvider() {
    return instance;
  }
  
  @Override
  public Locale getLocale() {
    // This returns null on any thread where setLocale has not been called.
    return instance.locale.get();
  }
  
  public static void setLocale(Locale locale) {
    instance.locale.set(locale);
  }

}
