package com.sysavio.neptune.i18n.service.bundle;

import java.util.regex.Pattern;

/**
 * Recognizes the file names of resource bundles: base name, optional language, country and variant,
 * and the ".properties" extension, such as "messages.properties" or "messages_fr_CA.properties".
 */
public final class ResourceBundleFileNameHelper {

  private static final Pattern BUNDLE_FILE_NAME =
      Pattern.compile("[A-Za-z0-9.\\-]+(_[a-z]{2,3}(_[A-Z]{2}(_\\w+)?)?)?\\.properties");

  private ResourceBundleFileNameHelper() {
  }

  public static boolean validateFileName(String fileName) {
    return fileName != null && BUNDLE_FILE_NAME.matcher(fileName).matches();
  }
}
