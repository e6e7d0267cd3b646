/*
 * Resolves workflow messages by combining a local resource bundle with the shared i18n
 * MessageBundle service, always under the "workflow" group. Both static service fields are set
 * when the class loads, in declaration order, so messageBundle depends on i18nResourceService
 * already being looked up. Locales come from the current thread or from a locale string the caller
 * passes in.
 */
package com.sysavio.workflow.core.util;

import com.ericsson.neptune.i18n.I18nLocaleUtil;
import com.sysavio.neptune.i18n.common.MessageBundle;
import com.sysavio.neptune.i18n.service.I18nResourceService;
import com.sysavio.workflow.core.service.ServiceRegistry;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.lang.LocaleUtils;
import org.apache.log4j.Logger;

public class WorkflowMessageBundleHelper {

  public static final String WORKFLOW_MESSAGE_BASENAME = "WorkflowProcessMessage";

  private static final String WORKFLOW_GROUP           = "workflow";

  private static I18nResourceService i18nResourceService = ServiceRegistry.getDefault().lookup(I18nResourceService.class);

  private static MessageBundle messageBundle = i18nResourceService.getMessageBundleInstance();

  private static Logger logger = Logger.getLogger(WorkflowMessageBundleHelper.class);

  private WorkflowMessageBundleHelper(){}

  /**
   * The local WorkflowProcessMessage bundle supplies the default text. If the key is missing
   * there, the method logs at debug level and returns "" without asking the MessageBundle.
   * Otherwise the MessageBundle value for the thread's locale is returned, with the local text as
   * fallback.
   */
  public static String getWorkflowMessage(String localeKey) {
    String defaultValue = "";
    try {
      defaultValue = ResourceBundle.getBundle(WORKFLOW_MESSAGE_BASENAME).getString(localeKey);
    }catch (MissingResourceException ex){
      logger.debug(new StringBuilder().append("Can not find the resource in workflow properties, key: ")
          .append(localeKey)
          .append(" file: ")
          .append(WORKFLOW_MESSAGE_BASENAME).toString(), ex);
      return defaultValue;
    }
    return messageBundle.getMessageValue(localeKey, WORKFLOW_GROUP, defaultValue, getCurrentLocale());
  }

  /**
   * The locale string is parsed by LocaleUtils, for example "en_US". A badly formed string makes
   * LocaleUtils throw IllegalArgumentException.
   */
  public static String getWorkflowMessage(String localeKey, String defaultValue, String locale) {
    return messageBundle.getMessageValue(localeKey, WORKFLOW_GROUP, defaultValue, LocaleUtils.toLocale(locale));
  }

  /**
   * Without arguments this calls the plain lookup. With arguments, the default is formatted first,
   * so "Task {0} failed" with "A" becomes "Task A failed" before being passed as the fallback
   * along with the raw arguments.
   */
  public static String getWorkflowMessageWithArguments(String localeKey, String defaultValue, String locale, Object... arguments) {
    if(arguments == null || arguments.length < 1) {
        return getWorkflowMessage(localeKey, defaultValue, locale);
    }else{
     return messageBundle.getMessageValue(localeKey, WORKFLOW_GROUP, MessageFormat.format(defaultValue, arguments), LocaleUtils.toLocale(locale), arguments);
    }
  }

  public static Set<Locale> getAvailableLocales() {
    return i18nResourceService.getAvailableLocales();

  }

  private static Locale getCurrentLocale() {
    return I18nLocaleUtil.getThreadScopeLocale();
  }

}
