package com.sysavio.neptune.i18n.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Localized messages by group: the group is the base name of a resource bundle. A bundle file
 * (GROUP[_language[_COUNTRY]].properties, UTF-8) is read first from the bundle folders, in their
 * order, then from the classpath under "i18n/". The usual fallback applies (fr_CA, fr, base
 * bundle); a key found nowhere gives the caller's default value.
 */
public class MessageBundle {

  public static final String CLASSPATH_FOLDER = "i18n";

  private static final Logger LOGGER = Logger.getLogger(MessageBundle.class);

  private final FolderControl control;

  public MessageBundle(List<Path> bundleFolders) {
    this.control = new FolderControl(bundleFolders);
  }

  /**
   * @return the group's message for the key in the locale, else the default value
   */
  public String getMessageValue(String key, String group, String defaultValue, Locale locale) {
    ResourceBundle bundle = getBundle(group, locale);
    if (bundle == null || key == null || !bundle.containsKey(key)) {
      return defaultValue;
    }
    return bundle.getString(key);
  }

  /**
   * @return the group's message for the key in the locale formatted with the arguments, else the
   *     default value as given
   */
  public String getMessageValue(String key, String group, String defaultValue, Locale locale, Object... arguments) {
    if (arguments == null || arguments.length == 0) {
      return getMessageValue(key, group, defaultValue, locale);
    }
    ResourceBundle bundle = getBundle(group, locale);
    if (bundle == null || key == null || !bundle.containsKey(key)) {
      return defaultValue;
    }
    return new MessageFormat(bundle.getString(key), locale).format(arguments);
  }

  /**
   * @return the group's bundle in the locale, or null when the group has no bundle file
   */
  public ResourceBundle getBundle(String group, Locale locale) {
    try {
      return ResourceBundle.getBundle(group, locale == null ? Locale.ROOT : locale, control);
    } catch (MissingResourceException e) {
      LOGGER.debug("No resource bundle of group " + group + " for locale " + locale);
      return null;
    }
  }

  /**
   * Reads the bundle files from the folders first, then from the classpath. Cached bundles are
   * kept until ResourceBundle.clearCache is called, which the bundle folder watcher does on each
   * change.
   */
  private static final class FolderControl extends ResourceBundle.Control {

    private final List<Path> folders;

    FolderControl(List<Path> folders) {
      this.folders = folders == null ? Collections.<Path>emptyList() : folders;
    }

    @Override
    public List<String> getFormats(String baseName) {
      return ResourceBundle.Control.FORMAT_PROPERTIES;
    }

    @Override
    public Locale getFallbackLocale(String baseName, Locale locale) {
      return null;
    }

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
        throws IOException {
      String fileName = toBundleName(baseName, locale) + ".properties";
      for (Path folder : folders) {
        Path file = folder.resolve(fileName);
        if (Files.isRegularFile(file)) {
          try (InputStream in = Files.newInputStream(file)) {
            return read(in);
          }
        }
      }
      InputStream in = loader.getResourceAsStream(CLASSPATH_FOLDER + "/" + fileName);
      if (in == null) {
        return null;
      }
      try {
        return read(in);
      } finally {
        in.close();
      }
    }

    private static ResourceBundle read(InputStream in) throws IOException {
      try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
        return new PropertyResourceBundle(reader);
      }
    }
  }
}
