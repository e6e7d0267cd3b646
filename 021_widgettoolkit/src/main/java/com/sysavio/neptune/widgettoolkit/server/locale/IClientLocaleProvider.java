/*
 * Gives read-only access to the locale of the client currently being served.
 */
package com.sysavio.neptune.widgettoolkit.server.locale;

import java.util.Locale;

public interface IClientLocaleProvider {

  Locale getLocale();

}
