package com.sysavio.neptune.i18n.service;

import com.sysavio.neptune.i18n.common.MessageBundle;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * I18n resources of the platform: the message bundles of each group (a bundle base name such as
 * "workflow"), the locales and languages that they are provided in.
 */
public interface I18nResourceService {

  /**
   * @return the languages provided, locale ("fr_FR") to its display name in that language
   */
  Map<String, String> getAvailableLanguageMap();

  /**
   * @return the message lookup over the bundles of every group
   */
  MessageBundle getMessageBundleInstance();

  /**
   * @return a bundle of every group in the locale of the current thread
   */
  List<ResourceBundle> getAvilableBundles();

  /**
   * @return a bundle of every group in the given locale
   */
  List<ResourceBundle> getAvilableBundles(Locale pLocale);

  /**
   * @return the locales that bundle files are provided in, the default locale included
   */
  Set<Locale> getAvailableLocales();

  /**
   * @return the base names of the bundles found in the folders named by the setting
   */
  Set<String> getNeptuneSettingMappingBundleNames();
}
