package com.sysavio.neptune.i18n.common;

import com.ericsson.neptune.i18n.I18nLocaleUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sysavio.neptune.i18n.service.I18nResourceService;

import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * Writes the messages of a group, in the locale of the current thread, as JavaScript: the
 * variable named after the group gets each key of the group's bundle, for example
 * {@code var workflow = workflow || {}; ... ({"title":"Titre"})}.
 */
public class I18nVariableJavascriptGenerator {

  private final I18nResourceService i18nResourceService;

  public I18nVariableJavascriptGenerator(I18nResourceService i18nResourceService) {
    this.i18nResourceService = i18nResourceService;
  }

  /**
   * @return the script that sets the group's messages on the group's variable; only the
   *     declaration when the group has no bundle
   */
  public String getResourceBundleJsonByGroup(String group) {
    ObjectNode messages = new ObjectMapper().createObjectNode();
    ResourceBundle bundle = i18nResourceService.getMessageBundleInstance()
        .getBundle(group, I18nLocaleUtil.getThreadScopeLocale());
    if (bundle != null) {
      Enumeration<String> keys = bundle.getKeys();
      while (keys.hasMoreElements()) {
        String key = keys.nextElement();
        messages.put(key, bundle.getString(key));
      }
    }
    return "var " + group + " = " + group + " || {};\n"
        + "(function (target, messages) { for (var key in messages) { target[key] = messages[key]; } })("
        + group + ", " + messages.toString() + ");";
  }
}
