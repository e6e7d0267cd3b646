/*
 * Finds bundle files for the i18n service. The setting folders alone are given to the
 * MessageBundle that serves lookups, while group names and locales come from listing all folders,
 * the on-disk classpath folder included. Each listed name that the file name helper accepts is
 * split at its first underscore into group and locale. start clears the bundle cache of
 * MessageBundle's class loader and starts a FileResourceWatcher over all folder paths; stop stops
 * it. Folders are listed again on each call, so groups and locales follow files added while
 * running.
 */
package com.sysavio.neptune.i18n.service;

import com.ericsson.neptune.i18n.I18nLocaleUtil;
import com.sysavio.neptune.i18n.common.MessageBundle;
import com.sysavio.neptune.i18n.service.bundle.ResourceBundleFileNameHelper;
import com.sysavio.neptune.i18n.service.io.FileResourceWatcher;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * The i18n resources of an application: bundle files (GROUP[_locale].properties) in the folders
 * named by the setting neptune.i18n.bundlePath (system property, else environment variable
 * NEPTUNE_I18N_BUNDLE_PATH; folders separated by the path separator), then in the classpath
 * folder "i18n". While started, the folders are watched and changed files are read again.
 */
public class I18nResourceServiceDelegate implements I18nResourceService {

  public static final String BUNDLE_PATH_SETTING = "neptune.i18n.bundlePath";
  public static final String BUNDLE_PATH_ENV = "NEPTUNE_I18N_BUNDLE_PATH";

  private static final Logger LOGGER = Logger.getLogger(I18nResourceServiceDelegate.class);

  /**
   * Kept as given and shared with the MessageBundle, so lookups and
   * getNeptuneSettingMappingBundleNames see the same folders.
   */
  private final List<Path> settingFolders;
  private final MessageBundle messageBundle;
  /**
   * Set only between start and stop; both methods are synchronized on this instance.
   */
  private FileResourceWatcher watcher;

  public I18nResourceServiceDelegate() {
    // The setting is read once, at construction.
    this(settingFolders());
  }

  public I18nResourceServiceDelegate(List<Path> settingFolders) {
    this.settingFolders = settingFolders;
    this.messageBundle = new MessageBundle(settingFolders);
  }

  private static List<Path> settingFolders() {
    String value = System.getProperty(BUNDLE_PATH_SETTING);
    // A blank system property counts as unset, so the environment variable is used.
    if (value == null || value.trim().isEmpty()) {
      value = System.getenv(BUNDLE_PATH_ENV);
    }
    List<Path> folders = new ArrayList<Path>();
    if (value != null) {
      // Entries are split on the platform path separator, trimmed, and empty ones skipped. For
      // example, "/a::/b " on Unix gives [/a, /b].
      for (String folder : value.split(File.pathSeparator)) {
        if (!folder.trim().isEmpty()) {
          folders.add(Paths.get(folder.trim()));
        }
      }
    }
    return folders;
  }

  /** The setting's folders, then the classpath folder when it lies on disk. */
  private List<Path> allFolders() {
    List<Path> folders = new ArrayList<Path>(settingFolders);
    URL url = MessageBundle.class.getClassLoader().getResource(MessageBundle.CLASSPATH_FOLDER);
    // Only a "file" URL names a directory that can be listed and watched; a folder inside a jar is
    // left out.
    if (url != null && "file".equals(url.getProtocol())) {
      try {
        folders.add(Paths.get(url.toURI()));
      } catch (URISyntaxException e) {
        LOGGER.warn("Can't read the i18n folder " + url, e);
      }
    }
    return folders;
  }

  public synchronized void start() {
    // Clearing the cache makes the first lookups after start read the files again.
    ResourceBundle.clearCache(MessageBundle.class.getClassLoader());
    List<String> paths = new ArrayList<String>();
    for (Path folder : allFolders()) {
      paths.add(folder.toString());
    }
    watcher = new FileResourceWatcher(paths);
    watcher.start();
    LOGGER.info("I18n resources started, bundle folders " + paths);
  }

  public synchronized void stop() {
    if (watcher != null) {
      watcher.stop();
      // Clearing the field makes a second stop do nothing.
      watcher = null;
    }
  }

  @Override
  public Map<String, String> getAvailableLanguageMap() {
    // The TreeMap orders entries by locale string, and each name is displayed in its own language.
    Map<String, String> languages = new TreeMap<String, String>();
    for (Locale locale : getAvailableLocales()) {
      languages.put(locale.toString(), locale.getDisplayName(locale));
    }
    return languages;
  }

  @Override
  public MessageBundle getMessageBundleInstance() {
    return messageBundle;
  }

  @Override
  public List<ResourceBundle> getAvilableBundles() {
    return getAvilableBundles(I18nLocaleUtil.getThreadScopeLocale());
  }

  @Override
  public List<ResourceBundle> getAvilableBundles(Locale pLocale) {
    List<ResourceBundle> bundles = new ArrayList<ResourceBundle>();
    // A group listed on disk whose bundle cannot be loaded in the locale is skipped.
    for (String group : baseNames(allFolders())) {
      ResourceBundle bundle = messageBundle.getBundle(group, pLocale);
      if (bundle != null) {
        bundles.add(bundle);
      }
    }
    return bundles;
  }

  @Override
  public Set<Locale> getAvailableLocales() {
    Set<Locale> locales = new LinkedHashSet<Locale>();
    // The default locale comes first; the LinkedHashSet keeps insertion order and drops repeated
    // locales.
    locales.add(I18nLocaleUtil.getDefaultLocale());
    for (Path file : bundleFiles(allFolders())) {
      String suffix = nameParts(file)[1];
      // An empty suffix is a base bundle, which names no locale.
      if (!suffix.isEmpty()) {
        locales.add(I18nLocaleUtil.toLocale(suffix));
      }
    }
    return locales;
  }

  @Override
  public Set<String> getNeptuneSettingMappingBundleNames() {
    // Only the setting folders are listed here, not the classpath folder.
    return baseNames(settingFolders);
  }

  private static Set<String> baseNames(List<Path> folders) {
    Set<String> names = new TreeSet<String>();
    for (Path file : bundleFiles(folders)) {
      names.add(nameParts(file)[0]);
    }
    return names;
  }

  private static List<Path> bundleFiles(List<Path> folders) {
    List<Path> files = new ArrayList<Path>();
    for (Path folder : folders) {
      File[] list = folder.toFile().listFiles();
      // listFiles gives null for a missing folder or one that is not a directory, so that folder
      // adds nothing.
      if (list == null) {
        continue;
      }
      for (File f : list) {
        if (f.isFile() && ResourceBundleFileNameHelper.validateFileName(f.getName())) {
          files.add(f.toPath());
        }
      }
    }
    return files;
  }

  /** "workflow_fr_FR.properties" to {"workflow", "fr_FR"}; "workflow.properties" to {"workflow", ""}. */
  private static String[] nameParts(Path file) {
    String name = file.getFileName().toString();
    // The helper accepted only names ending in ".properties", so cutting that length is always in
    // range.
    name = name.substring(0, name.length() - ".properties".length());
    // The helper's base-name pattern has no underscore, so the first one starts the locale. For
    // example, "messages_fr_CA" gives "messages" and "fr_CA".
    int i = name.indexOf('_');
    return i < 0 ? new String[] {name, ""} : new String[] {name.substring(0, i), name.substring(i + 1)};
  }
}
